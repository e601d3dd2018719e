/*
 * Stand-in for the image loader's builder, under the short name the code uses (f_2), written for
 * this project: it holds the decode format (field g) that a module sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
