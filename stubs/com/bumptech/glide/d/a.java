/*
 * Stand-in for the image loader's module hook, under the short name the code implements (d.a),
 * written for this project: a module gets the loader's builder to set its options on.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
