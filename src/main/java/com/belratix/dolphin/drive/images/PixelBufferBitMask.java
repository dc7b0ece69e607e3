package com.belratix.dolphin.drive.images;

// Stand-in: the hit mask of a decoded texture; textures are never decoded, so it stays empty.
public class PixelBufferBitMask {
}
