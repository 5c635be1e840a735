/*
 * Encrypts strings with AES-GCM under one in-memory 256-bit key. encrypt draws a fresh 12-byte IV,
 * encrypts the UTF-8 bytes and returns Base64 of the IV followed by the ciphertext and its 16-byte
 * tag; decrypt splits that form apart again. The key is made per instance, so text encrypted by
 * one instance can be decrypted only by that same instance.
 */
package com.vmware.horizon.common.utils.config;

import com.vmware.horizon.api.ConfigEncrypter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM encrypter. The text form is Base64 of the IV followed by the ciphertext.
 */
public class ConfigEncrypterImpl implements ConfigEncrypter {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;
    /**
     * Shared by all encrypt calls; it supplies only the IVs.
     */
    private final SecureRandom random = new SecureRandom();

    private ConfigEncrypterImpl(SecretKey key) {
        this.key = key;
    }

    /**
     * @return an encrypter with a new random key that lives only in this process's memory
     */
    public static ConfigEncrypter getRandomKeyInstance() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            return new ConfigEncrypterImpl(generator.generateKey());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    @Override
    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            // A new IV on each call keeps an IV from being reused under this key, which GCM
            // forbids, and makes equal values encrypt to different text.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Example: "abc" gives 3 bytes plus 16 tag bytes; adding the 12 IV bytes makes 31,
            // which Base64 writes as 44 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_SIZE + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    @Override
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE));
            // A wrong key or altered text fails the tag check in doFinal, and the catch below
            // reports that as IllegalArgumentException.
            return new String(cipher.doFinal(bytes, IV_SIZE, bytes.length - IV_SIZE), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Decryption failed", e);
        }
    }
}
