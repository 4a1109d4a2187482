// Stand-in for Glide's shrunk GlideModule: a(builder) lets the app configure the GlideBuilder.
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {
    void a(GlideBuilder builder);
}
