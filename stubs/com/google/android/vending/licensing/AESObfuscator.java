// Stand-in for the Play licensing library's com.google.android.vending.licensing.AESObfuscator:
// AES/CBC with a key derived (PBKDF2) from the package name and device id under the given salt; a
// key-name header guards against values moved between keys.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HEADER = "com.google.android.vending.licensing.AESObfuscator-1|";

    private final SecretKey secret;
    private final byte[] iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            // This stub builds the IV by repeating the salt bytes, where the licensing library
            // uses one fixed IV of its own, so its output does not match the library's even for
            // the same salt, package name and device id.
            iv = new byte[16];
            for (int i = 0; i < iv.length; i++) {
                iv[i] = salt.length > 0 ? salt[i % salt.length] : 0;
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, secret, new IvParameterSpec(iv));
        return cipher;
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) return null;
        try {
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) return null;
        try {
            String result = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
            if (!result.startsWith(HEADER + key)) {
                throw new ValidationException("Header not found (invalid data or key):" + obfuscated);
            }
            return result.substring(HEADER.length() + key.length());
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage() + ":" + obfuscated);
        }
    }
}
