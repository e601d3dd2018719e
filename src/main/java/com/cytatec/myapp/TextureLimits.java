package com.cytatec.myapp;

/**
 * The largest bitmap a canvas can draw, as MaxTextureSizeLinearLayout records it; until then the
 * smallest size every GPU supports.
 */
public class TextureLimits {
    /**
     * Mutable statics, shared by every caller in the process.
     */
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;
}
