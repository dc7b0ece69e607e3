package com.belratix.base;

/**
 * Base of the model classes that the JSON parser builds from a "type" tag: it needs a public
 * no-argument constructor and public fields or setters.
 */
public class ModelObject {

    /**
     * Subclasses that declare other constructors must also keep a public no-argument one.
     */
    public ModelObject() {
    }
}
