// Stand-in for the Play licensing library's com.google.android.vending.licensing.Obfuscator.
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
