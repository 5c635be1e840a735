/*
 * Checks SecureRandomUtils by sampling. Random outputs are drawn many times, and each draw is
 * tested against its length, alphabet, minimum-count and range rules; the hash is compared with
 * one fixed lowercase hex digest.
 */
package com.vmware.horizon.random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SecureRandomUtilsTest {

    private static long count(String s, String chars) {
        return s.chars().filter(c -> chars.indexOf(c) >= 0).count();
    }

    @Test
    void uniquePasswordMeetsMinimumsWithoutRepeats() {
        // The minimums add up to 3 + 4 + 2 + 5 = 14, which leaves 6 free characters of the 20; the
        // last argument asks for no repeated character, which is checked by counting distinct
        // chars.
        for (int i = 0; i < 50; i++) {
            String password = SecureRandomUtils.createPassword(20, 3, 4, 2, 5, true);
            assertEquals(20, password.length());
            assertEquals(20, password.chars().distinct().count(), password);
            assertTrue(count(password, SecureRandomUtils.LOWER_CHARS) >= 3, password);
            assertTrue(count(password, SecureRandomUtils.UPPER_CHARS) >= 4, password);
            assertTrue(count(password, SecureRandomUtils.DIGIT_CHARS) >= 2, password);
            assertTrue(count(password, SecureRandomUtils.SPECIAL_CHARS) >= 5, password);
        }
    }

    @Test
    void rangeStaysWithinInclusiveBounds() {
        boolean low = false;
        boolean high = false;
        // There are four possible values, so missing either end in 500 draws has a chance of
        // (3/4)^500, and both flags are expected to be set.
        for (int i = 0; i < 500; i++) {
            int value = SecureRandomUtils.generateRandomInRange(3, 6);
            assertTrue(value >= 3 && value <= 6, String.valueOf(value));
            low |= value == 3;
            high |= value == 6;
        }
        assertTrue(low && high);
    }

    @Test
    void hashIsSha256Hex() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                SecureRandomUtils.generateHash("abc"));
    }

    @Test
    void securityTokenIsAlphanumericOfAskedLength() {
        String token = SecureRandomUtils.generateSecurityToken(40);
        assertTrue(token.matches("[A-Za-z0-9]{40}"), token);
    }

    @Test
    void tmpPasswordHasLongRandomPart() {
        String password = SecureRandomUtils.createTmpPassword();
        // The fixed prefix is matched literally, with its $ signs escaped, and must be followed by
        // exactly 20 letters or digits.
        assertTrue(password.matches("XUIS\\$\\$puvq\\$\\$[A-Za-z0-9]{20}"), password);
    }
}
