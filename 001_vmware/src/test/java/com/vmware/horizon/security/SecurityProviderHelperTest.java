/*
 * Checks that the helper's provider is registered with java.security.Security under the name
 * BCFIPS, and that it is the same object the helper returns.
 */
package com.vmware.horizon.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.Security;

import org.junit.jupiter.api.Test;

class SecurityProviderHelperTest {

    @Test
    void installsBcFipsProvider() {
        assertEquals("BCFIPS", SecurityProviderHelper.getJceProviderName());
        assertSame(SecurityProviderHelper.getJceProvider(), Security.getProvider("BCFIPS"));
    }
}
