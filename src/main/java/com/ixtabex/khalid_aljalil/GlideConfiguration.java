package com.ixtabex.khalid_aljalil;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer full 32-bit ARGB_8888 decoding for images Glide loads.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
