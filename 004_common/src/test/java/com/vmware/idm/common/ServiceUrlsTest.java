/*
 * Pins down how ServiceUrls splits and rebuilds hosts made of a tenant, an optional service label
 * and a domain. Derived base URLs keep scheme and port, lose path and query, and get a new service
 * or tenant label, while hosts of other shapes are refused.
 */
package com.vmware.idm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ServiceUrlsTest {

    @Test
    void deriveBaseUrlKeepsSchemeAndPortAndSwapsService() {
        // The auth label becomes mail, :8443 stays, and /path?q=1 is dropped.
        assertEquals("https://t1.mail.example.com:8443",
                ServiceUrls.deriveBaseUrl("https://t1.auth.example.com:8443/path?q=1", "mail"));
        // With no service label present, mail is put between the tenant t1 and the domain.
        assertEquals("http://t1.mail.example.com",
                ServiceUrls.deriveBaseUrl("http://t1.example.com/x", "mail"));
    }

    @Test
    void newTenantAndIdmService() {
        // Asking for IDM gives a host with no service label, while t1 is swapped for t2.
        assertEquals("https://t2.example.com",
                ServiceUrls.deriveBaseUrlWithNewTenant("https://t1.auth.example.com", "IDM", Optional.of("t2")));
        assertEquals("t1.reports.example.com", ServiceUrls.deriveHost("t1.example.com", "reports"));
    }

    @Test
    void hostsOfWrongShapeAreRefused() {
        // A bare domain and a five-label host are both the wrong shape.
        assertThrows(IllegalArgumentException.class, () -> ServiceUrls.deriveHost("example.com", "mail"));
        assertThrows(IllegalArgumentException.class, () -> ServiceUrls.deriveHost("a.b.c.example.com", "mail"));
        assertThrows(IllegalArgumentException.class, () -> ServiceUrls.getServiceFromHost("t1.example.com"));
    }

    @Test
    void serviceFromHost() {
        assertEquals("auth", ServiceUrls.getServiceFromHost("t1.auth.example.com"));
        assertEquals("t1", ServiceUrls.getTenantFromHost("t1.auth.example.com"));
        assertEquals("example.com", ServiceUrls.getDomainFromHost("t1.auth.example.com"));
        assertTrue(ServiceUrls.isServiceInHost("t1.auth.example.com"));
        assertFalse(ServiceUrls.isServiceInHost("t1.example.com"));
    }
}
