package com.belratix.dolphin.model;

/** A part of a board beside its cells, such as its walls. */
public interface BoardFeature {
    enum FeatureType {
        WALL_FEATURE_TYPE
    }

    void prepare();

    void refreshView();

    void clearAssociatedView();
}
