package com.belratix.base.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Saves and loads objects with Java serialization. */
public class SerializationHelper {

    /** The object in the file, or null when the file is missing or unreadable. */
    public static Object deserializeObjectFromFile(String path) {
        // Any failure gives null, so a missing file, a bad stream and a stored null look the same
        // to callers.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the object to the stream and closes it. */
    public static void serializeObject(Object object, OutputStream output) throws IOException {
        // Closing the object stream also closes the caller's stream.
        try (ObjectOutputStream out = new ObjectOutputStream(output)) {
            out.writeObject(object);
        }
    }
}
