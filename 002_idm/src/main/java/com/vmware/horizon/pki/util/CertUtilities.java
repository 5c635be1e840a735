package com.vmware.horizon.pki.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Converts X.509 certificates from and to PEM text.
 */
public final class CertUtilities {

    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";

    private CertUtilities() {}

    /**
     * @param pem one certificate in PEM form
     * @return the certificate
     * @throws CertificateException if the text holds no valid certificate
     */
    @Nonnull
    public static X509Certificate parsePemCertificate(@Nonnull String pem) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * @param certificate the certificate
     * @return its PEM form, in lines of 64 characters
     */
    @Nonnull
    public static String convertCertToPemFormat(@Nonnull X509Certificate certificate) {
        try {
            String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(certificate.getEncoded());
            return BEGIN_CERT + "\n" + body + "\n" + END_CERT + "\n";
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Certificate can't be encoded", e);
        }
    }
}
