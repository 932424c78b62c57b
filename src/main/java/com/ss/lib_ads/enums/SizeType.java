package com.ss.lib_ads.enums;

/**
 * Whether a size value is a percentage or a pixel count.
 */
public enum SizeType {
    Percent,
    Pixel
}
