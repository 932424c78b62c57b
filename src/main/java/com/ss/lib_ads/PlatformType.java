/*
 * Lists the supported ad platforms with their string codes; getType returns Xiaomi whatever code
 * it receives.
 */
package com.ss.lib_ads;

public enum  PlatformType
{
    Xiaomi("xiaomi");
    private final String value;

    private PlatformType(String value)
    {
        this.value = value;
    }

    public String value()
    {
        return this.value;
    }

    public static PlatformType getType(String code)
    {
        return Xiaomi;
    }
}
