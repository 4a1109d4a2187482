/*
 * Shared mutable static bounds, 2048 by 2048 until something overwrites them.
 */
package com.ixtabex.khalid_aljalil;

/**
 * Largest bitmap size the GPU takes, read by MaxTextureSizeLinearLayout on a hardware canvas.
 */
public final class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private TextureLimits() {
    }
}
