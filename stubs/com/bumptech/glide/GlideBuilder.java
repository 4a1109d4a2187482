// Stand-in for Glide's shrunk GlideBuilder: g is the decode format that modules set.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
