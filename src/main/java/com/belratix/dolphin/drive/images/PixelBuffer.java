package com.belratix.dolphin.drive.images;

// Stand-in: .s8i textures are not decoded; every read reports failure (null).
public class PixelBuffer {

    /** The size and format of a decoded texture. */
    public static class Header {
    }

    /**
     * Always returns null, and header is not filled; callers must handle the null.
     */
    public static RawPixelData readS8iFromResource(String fileName, PixelBufferBitMask mask, Header header) {
        return null;
    }

    public static RawPixelData readS8iFromFile(String fileName, PixelBufferBitMask mask, Header header) {
        return null;
    }
}
