package com.belratix.dolphin.drive.images;

// Stand-in: the pixels of a decoded texture; textures are never decoded, so it holds none.
public class RawPixelData {
}
