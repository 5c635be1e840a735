package com.vmware.horizon.com.vmware.idm.crypto;

import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.horizon.security.SecurityProviderHelper;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password-based AES cipher: the cipher mode and the way the key is derived from the password.
 * The IV and salt lengths are fixed, since files record only their bytes.
 */
public class PBECipher {

    /**
     * The AEAD mode of the AES cipher.
     */
    public enum CipherAlg {
        AES_CCM("AES/CCM/NoPadding"),
        AES_GCM("AES/GCM/NoPadding");

        private final String transformation;

        CipherAlg(String transformation) {
            this.transformation = transformation;
        }
    }

    /**
     * The key factory that derives the AES key from the password.
     */
    public enum PBE {
        AES("PBEWITHSHA256AND256BITAES-BC"),
        PBKDF2("PBKDF2WITHHMACSHA256");

        private final String keyFactory;

        PBE(String keyFactory) {
            this.keyFactory = keyFactory;
        }
    }

    // 12 bytes is a valid nonce for both CCM (7 to 13) and GCM.
    private static final int IV_SIZE = 12;
    private static final int SALT_SIZE = 16;
    private static final int KEY_SIZE = 256;
    private static final String KEY_ALGORITHM = "AES";

    private final CipherAlg cipherAlg;
    private final PBE pbe;

    public PBECipher(@Nonnull CipherAlg cipherAlg, @Nonnull PBE pbe) {
        this.cipherAlg = cipherAlg;
        this.pbe = pbe;
    }

    /**
     * @return a new, uninitialized cipher from the FIPS provider
     * @throws NoSuchAlgorithmException if the provider lacks the transformation
     */
    public Cipher getCipher() throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(cipherAlg.transformation, SecurityProviderHelper.getJceProvider());
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e.getMessage(), e);
        }
    }

    public byte[] generateIv() {
        return randomBytes(IV_SIZE);
    }

    public byte[] generateSalt() {
        return randomBytes(SALT_SIZE);
    }

    /**
     * @return an empty array of the IV length, to read an IV into
     */
    public byte[] getIvArray() {
        return new byte[IV_SIZE];
    }

    /**
     * @return an empty array of the salt length, to read a salt into
     */
    public byte[] getSaltArray() {
        return new byte[SALT_SIZE];
    }

    /**
     * Derives a 256-bit AES key from the password.
     *
     * @param passphrase     the password
     * @param iterationCount the iteration count of the derivation
     * @param salt           the salt
     * @return the AES key
     */
    public SecretKey generateKey(@Nonnull String passphrase, int iterationCount, @Nonnull byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(pbe.keyFactory, SecurityProviderHelper.getJceProvider());
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, iterationCount, KEY_SIZE);
        try {
            return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), KEY_ALGORITHM);
        } finally {
            spec.clearPassword();
        }
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        SecureRandomUtils.getSecureRandomInstance().nextBytes(bytes);
        return bytes;
    }
}
