package com.belratix.dolphin.drive;

// Stand-in: textures are named by the billboards but never decoded or loaded onto a GPU.
public class TextureManager {
    /**
     * One shared manager.
     */
    public static TextureManager instance = new TextureManager();

    private int textureGPUCacheTimeout;

    /**
     * Only stored.
     */
    public void setTextureGPUCacheTimeout(int seconds) {
        textureGPUCacheTimeout = seconds;
    }

    /** Bytes held by loaded textures: none are loaded. */
    public long memoryUsed() {
        return 0;
    }
}
