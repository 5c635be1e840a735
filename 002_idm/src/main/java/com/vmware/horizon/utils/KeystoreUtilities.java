/*
 * Wraps KeyStore file reads and writes behind one shared, stateless instance. Every IOException or
 * GeneralSecurityException is turned into KeystoreException, so callers handle a single checked
 * type.
 */
package com.vmware.horizon.utils;

import com.vmware.horizon.utils.exceptions.KeystoreException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.annotation.Nonnull;

/**
 * Loads and saves keystore files.
 */
public final class KeystoreUtilities {

    /**
     * Keystore types.
     */
    public enum Type {
        JKS
    }

    private static final KeystoreUtilities INSTANCE = new KeystoreUtilities();

    private KeystoreUtilities() {}

    public static KeystoreUtilities getInstance() {
        return INSTANCE;
    }

    public KeyStore loadKeystore(@Nonnull String path, @Nonnull String password, @Nonnull Type type)
            throws KeystoreException {
        // The enum constant's name is the type string that KeyStore.getInstance expects, so JKS is
        // passed as "JKS".
        return loadKeystore(path, password, type.name());
    }

    /**
     * @throws KeystoreException if the file is missing or unreadable, the type unknown or the
     *                           password wrong
     */
    public KeyStore loadKeystore(@Nonnull String path, @Nonnull String password, @Nonnull String type)
            throws KeystoreException {
        // A missing file fails here with FileNotFoundException, an IOException, before any type
        // lookup; the stream is closed on every path.
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance(type);
            keyStore.load(in, password.toCharArray());
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new KeystoreException(e);
        }
    }

    public void saveKeystore(@Nonnull KeyStore keyStore, @Nonnull String path, @Nonnull String password)
            throws KeystoreException {
        try (OutputStream out = new FileOutputStream(path)) {
            // The target file is already open for writing when store runs, and the password given
            // here is the one a later loadKeystore must be passed.
            keyStore.store(out, password.toCharArray());
        } catch (IOException | GeneralSecurityException e) {
            throw new KeystoreException(e);
        }
    }
}
