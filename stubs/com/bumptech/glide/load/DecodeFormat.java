/*
 * Stand-in for the image loader's DecodeFormat, written for this project: the bitmap format to
 * decode into.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
