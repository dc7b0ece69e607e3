package com.belratix.dolphin.view;

/**
 * Marks the object that a catalog screen reports the picked item to (FactoryActionsView hands its
 * caller over as CatalogActivity.itemSelectedDelegate). No code in the tree calls it.
 */
public interface ItemSelectedProtocol {
}
