// Stand-in for the shrunk Glide name com.bumptech.glide.f_2: the options a module sets on Glide's
// builder; com.bumptech.glide.d.a hands them on to GlideBuilder.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class f_2 {
    public DecodeFormat g;
}
