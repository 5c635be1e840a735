package com.vmware.horizon.random;

import com.google.common.primitives.Chars;
import com.vmware.horizon.internal.LoggerHelper;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.idm.common.constants.Const;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.fips.FipsDRBG;
import org.bouncycastle.crypto.fips.FipsSecureRandom;
import org.bouncycastle.crypto.fips.FipsUnapprovedOperationError;
import org.bouncycastle.crypto.util.BasicEntropySourceProvider;

/**
 * Utility methods for generating secure random values.
 *
 * A limited set of values can be generated in a
 * FIPS 140-2-compliant manner by:
 *    generateRandomString() --Generates a specified length randomly with no specified characters
 *    generateRandomInRange(int low, int high) -- generates a random integer between 2 boundaries
 *    generate128BitRandom() --Generates a random 128 bit value
 *    createPassword() -- creates a password with required characters (lowercase letter, uppercase letter,
 *                         digit, special character)
 *    generateSecurityToken(int tokenSize) -- creates a security token with alphanumeric characters only
 *
 * This class generates a BouncyCastle FIPS secure random instance which uses an SHA512 DRBG (HMAC)
 * instance with the system SecureRandom instance used as the entropy source.
 *
 */
public class SecureRandomUtils {

    private static Logger log = LoggerHelper.getLogger(SecureRandomUtils.class);

    /**
     * Every value produced by this class comes from this HMAC SHA-512 DRBG once the static block
     * below has registered it.
     */
    private static final FipsDRBG.Base DRBG = FipsDRBG.SHA512_HMAC;

    public static final String SPECIAL_CHARS = "!@#$%^&*(){}[]-+?<>,.";
    public static final String UPPER_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String LOWER_CHARS = "abcdefghijklmnopqrstuvwxyz";
    public static final String DIGIT_CHARS = "0123456789";
    public static final String ALL_CHARS = SPECIAL_CHARS + UPPER_CHARS + LOWER_CHARS + DIGIT_CHARS;

    private static final String DEFAULT_HASH_ALG = "SHA-256";

    private static String ALGORITHM;

    // Whether the DRBG is built with prediction resistance.
    private static final boolean PREDICTION_RESISTANT = false;

    static {
        // The entropy source is picked by OS. On any non-Windows host the native PRNG is used.
        if (Const.isWindowsDeployment) {
            ALGORITHM = "Windows-PRNG";
        }
        else {
            ALGORITHM = "NativePRNG";
        }
        // Runs before the DRBG is built so the BCFIPS provider and the FIPS-mode checks are in
        // place first. It throws IllegalStateException if FIPS mode is required but not active.
        SecurityProviderHelper.initializeSecurityProvider();
        try {
            // A null personalization string is passed. The system SecureRandom feeds the DRBG's
            // seed and reseed entropy.
            FipsSecureRandom rand = DRBG.fromEntropySource(new BasicEntropySourceProvider(SecureRandom.getInstance(ALGORITHM), true))
                    .build(null, PREDICTION_RESISTANT);
            // The strength in this line is what the built DRBG reports, not a configured value.
            log.info("Using DRBG " + DRBG.getAlgorithm().getName() +
                    " from " + rand.getProvider() + " with strength: " + rand.getSecurityStrength());

            //Immediately generate a base seed
            rand.nextBytes(new byte[rand.getBlockSize()]);
            // If this line is reached, the blocking read from the entropy source has already
            // succeeded during class loading.
            log.log(Level.FINE, "PRNG seeding complete");

            // Register our configured SecureRandom instance (DRBG + system entropy source).
            CryptoServicesRegistrar.setSecureRandom(rand);
        } catch (FipsUnapprovedOperationError | Exception e) {
            // Rethrowing from a static initializer makes class loading fail with
            // ExceptionInInitializerError. Later uses of this class then get NoClassDefFoundError.
            log.log(Level.SEVERE, "Failed to create SecureRandom instance.", e);
            throw new IllegalStateException("Failed to create SecureRandom instance.", e);
        }
    }

    /**
     * Generates a FIPS-compliant random value between two values inclusively.
     *
     * @param low the lower bound
     * @param high the upper bound
     * @return the random value
     */
    @Nonnull
    public static int generateRandomInRange(int low, int high) {
        // Requires high >= low and high - low + 1 to be positive, or nextInt throws
        // IllegalArgumentException. A span of Integer.MAX_VALUE or more overflows to a
        // non-positive bound. Both ends are inclusive.
        return low + getSecureRandomInstance().nextInt(high - low + 1);
    }

    /**
     * Generates a FIPS-compliant random value.
     *
     * @return the random value (base-64 encoded)
     */
    @Nonnull
    public static String generate128BitRandom() {
        byte[] r = new byte[16];
        getSecureRandomInstance().nextBytes(r);
        // 16 bytes always encode to 24 Base64 characters, the last two being "=" padding.
        return Base64.encodeBase64String(r);
    }

    /**
     * Generates a FIPS-compliant random string.
     * Does NOT guarantee that every character is a different value.
     *
     * @param len length to generate
     * @return the random string
     */
    @Nonnull
    public static String generateRandomString(int len) {
        StringBuilder result = new StringBuilder(len);
        while (result.length() < len) {
            // Each chunk adds 24 characters, including its "==" padding. For example, len 30 takes
            // two chunks (48 chars) and is cut to 30, so the output can contain '=' as well as '+'
            // and '/'. Negative len throws from the StringBuilder constructor.
            result.append(generate128BitRandom());
        }
        return result.substring(0, len);
    }

    /**
     * Get a FIPS compliant SecureRandom.
     *
     * @return SecureRandom
     */
    @Nonnull
    public static SecureRandom getSecureRandomInstance() {
        // Returns the single instance registered in the static block, shared by every caller. It
        // is not a new instance per call.
        return CryptoServicesRegistrar.getSecureRandom();
    }

    /**
     * Generates the SHA-256 hash of a given string.
     *
     * @param key the string to hash
     * @return the hash, hex encoded
     */
    @Nonnull
    public static String generateHash(@Nonnull String key) {
        try {
            MessageDigest md = MessageDigest.getInstance(DEFAULT_HASH_ALG);
            // The key is encoded as UTF-8, so the result is always 64 lowercase hex characters.
            return new String(Hex.encodeHex(md.digest(key.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Secure hash-generation requires SHA1 to be available.", e);
        }
    }

    /**
     * Generates a temporary password made of a fixed prefix and a random 20-character alphanumeric part.
     * @return the password
     */
    @Nonnull
    public static String createTmpPassword(){
        log.log(Level.FINE, "createTmpPassword() called -- if this function hangs, your /dev/random isn't properly configured. Edit "
                + "$JAVA_HOME/jre/lib/security/java.security and change the property securerandom.source");
        // 20 alphanumeric characters carry about 119 random bits, too many to guess.
        return "XUIS$$puvq$$" + generateSecurityToken(20);
    }

    /**
     * Creates a random password that MUST include at minimum the given number of lowercase, uppercase, digit and special characters and
     * possibly not have a character be repeated.
     *
     * @param len the password length
     * @param minLower minimum number of lowercase characters in password
     * @param minUpper minimum number of uppercase characters in password
     * @param minDigit minimum number of digits in password
     * @param minSpecial minimum number of special characters in password
     * @param useUnique true if password MUST not repeat characters
     * @return the new password
     */
    public static String createPassword(int len, int minLower, int minUpper, int minDigit, int minSpecial, boolean useUnique) {
        List<Character> password = new ArrayList<>(len);

        // In this branch the four minimums plus the fill can total at most 83, the size of
        // ALL_CHARS. Beyond that, nextInt(0) throws IllegalArgumentException.
        if (useUnique) {
            password.addAll(getUniqueRandomChars(DIGIT_CHARS, minDigit));
            password.addAll(getUniqueRandomChars(LOWER_CHARS, minLower));
            password.addAll(getUniqueRandomChars(UPPER_CHARS, minUpper));
            password.addAll(getUniqueRandomChars(SPECIAL_CHARS, minSpecial));
            List<Character> validCharacters = new ArrayList<>(Chars.asList(ALL_CHARS.toCharArray()));
            // Removes the characters already drawn, so the fill cannot repeat any of them.
            validCharacters.removeAll(password);
            // A minimum total larger than len makes the count negative, and new ArrayList throws
            // IllegalArgumentException.
            password.addAll(getUniqueRandomChars(StringUtils.join(validCharacters, null), len - password.size()));
        } else {
            // Add sufficient number of required characters
            password.addAll(getRandomChars(DIGIT_CHARS, minDigit));
            password.addAll(getRandomChars(LOWER_CHARS, minLower));
            password.addAll(getRandomChars(UPPER_CHARS, minUpper));
            // The fill draws from ALL_CHARS, so characters from any class may repeat here.
            password.addAll(getRandomChars(SPECIAL_CHARS, minSpecial));

            // Fill out remaining characters with any valid character using 'len'
            // as the maximum length.
            password.addAll(getRandomChars(ALL_CHARS, len - password.size()));
        }

        // Shuffle the password characters
        Collections.shuffle(password, getSecureRandomInstance());
        // Without the shuffle the required characters would appear grouped by class, digits first.
        return StringUtils.join(password, "");
    }

    /**
     * gets a list of characters from the given set
     * @param chars set of valid characters to choose from
     * @param count number of required characters
     * @return the new list
     */
    private static List<Character> getRandomChars(String chars, int count) {
        List<Character> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each pick is independent, so duplicates are possible. A negative count throws from
            // the ArrayList constructor.
            result.add(chars.charAt(nextInt(chars.length())));
        }
        return result;
    }

    /**
     * gets a list of characters from the given set without allowing the same character to be used more than once
     * @param chars set of valid characters to choose from
     * @param count number of required characters
     * @return the new list
     */
    private static List<Character> getUniqueRandomChars(String chars, int count) {
        List<Character> result = new ArrayList<>(count);

        Character[] charObjectArray = ArrayUtils.toObject(chars.toCharArray());
        List<Character> validCharacters = new ArrayList<>(Arrays.asList(charObjectArray));
        for (int i = 0; i < count; i++) {
            // Removing each pick shrinks the pool. A count larger than chars.length() ends in
            // nextInt(0) and throws.
            int randomIndex = nextInt(validCharacters.size());
            Character newCharacter = validCharacters.get(randomIndex);
            validCharacters.remove(randomIndex);
            result.add(newCharacter);
        }
        return result;
    }

    /**
     * Generates a FIPS-compliant security token using alphanumerical chars only.
     *
     * @param tokenSize security token length to generate
     * @return the security token string
     */
    @Nonnull
    public static String generateSecurityToken(int tokenSize) {

        byte[] keyBytes = new byte[tokenSize];
        StringBuilder encrKey = new StringBuilder();
        while(encrKey.length() < tokenSize){
            getSecureRandomInstance().nextBytes(keyBytes);

            // Convert the byte array to a String.
            for (byte keyByte : keyBytes) {
                final char c = (char) keyByte;
                if (CharUtils.isAsciiAlphanumeric(c)) {
                    encrKey.append(c);
                }
            }
        }
        // Each round may append up to tokenSize characters, so the extra is trimmed. tokenSize 0
        // returns an empty string.
        return encrKey.substring(0, tokenSize);
    }

    /**
     * Generates a FIPS-compliant activation code.
     * @return the activation code
     */
    @Nonnull
    public static String generateActivationCode() {
        // The inclusive range 99999..999999 yields 5- or 6-digit codes.
        return String.valueOf(generateRandomInRange(99999, 999999));
    }

    /**
	 * Semantically identical to {@link SecureRandom#nextInt()}.
	 */
	public static int nextInt() {
		return getSecureRandomInstance().nextInt();
	}
	
	/**
	 * Semantically identical to {@link SecureRandom#nextInt(int n)}.
	 */
	public static int nextInt(int n) {
		return getSecureRandomInstance().nextInt(n);
	}
	
	/**
	 * Semantically identical to {@link SecureRandom#nextLong()}.
	 */
	public static long nextLong() {
		return getSecureRandomInstance().nextLong();
	}

}
