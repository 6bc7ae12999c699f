/*
 * Holds a fixed table of countries, each pairing a dial code with a lowercase region code and a
 * phone length value, for example dial code 65 with region sg and length 8.
 */
package com.privirix.qcsdk.core;

public class CountryCode {
    public static final CountryCode[] COUNTRIES = {
            new CountryCode("886", "tw", 10),
            new CountryCode("86", "cn", 11),
            new CountryCode("853", "mo", 7),
            new CountryCode("852", "hk", 8),
            new CountryCode("65", "sg", 8),
            new CountryCode("60", "my", 10)
    };

    public final String dialCode;
    public final String regionCode;
    public final int phoneLength;

    public CountryCode(String dialCode, String regionCode, int phoneLength) {
        this.dialCode = dialCode;
        this.regionCode = regionCode;
        this.phoneLength = phoneLength;
    }
}
