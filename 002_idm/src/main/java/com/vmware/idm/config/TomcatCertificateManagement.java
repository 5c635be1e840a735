/*
 * Manages the Tomcat TLS keystore whose location, password and type come from TomcatConfiguration.
 * addCert stores a private key and its chain under an alias and saves the store. loadPEMCertChain
 * returns the chain for an alias as concatenated PEM, appending a root CA from
 * CaCertificateManagement when the stored chain does not end in a self-signed certificate. Every
 * operation reloads the keystore from disk.
 */
package com.vmware.idm.config;

import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.utils.KeystoreUtilities;
import com.vmware.horizon.utils.exceptions.KeystoreException;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TomcatCertificateManagement {

    private static final Logger logger = LogManager.getLogger(TomcatCertificateManagement.class);
    private final KeystoreUtilities keystoreUtilities = KeystoreUtilities.getInstance();
    private final TomcatConfiguration tomcatConfiguration;
    private final CaCertificateManagement caCertificateManagement;

    @Autowired
    public TomcatCertificateManagement(TomcatConfiguration tomcatConfiguration,
                                       CaCertificateManagement caCertificateManagement) {
        this.tomcatConfiguration = tomcatConfiguration;
        this.caCertificateManagement = caCertificateManagement;
    }

    /**
     * Location, password and type are fetched from the configuration on every call rather than
     * kept here.
     */
    private KeyStore loadKeystore() throws KeystoreException {
        return keystoreUtilities.loadKeystore(tomcatConfiguration.getKeystoreLocation(),
                tomcatConfiguration.getKeystorePwd(), tomcatConfiguration.getKeystoreType());
    }

    public void addCert(@Nonnull String alias, @Nonnull List<X509Certificate> certificates, @Nonnull PrivateKey pKey)
            throws KeystoreException {
        KeyStore keyStore = loadKeystore();
        // The keystore password also protects the key entry, so one password opens both.
        String password = tomcatConfiguration.getKeystorePwd();
        try {
            // Certificates keep the list order; KeyStore expects the certificate for pKey first.
            // An existing entry under the alias is replaced.
            keyStore.setKeyEntry(alias, pKey, password.toCharArray(), certificates.toArray(new X509Certificate[certificates.size()]));
        }
        catch (KeyStoreException e) {
            throw new KeystoreException(e);
        }
        keystoreUtilities.saveKeystore(keyStore, tomcatConfiguration.getKeystoreLocation(), password);
    }

    @Nonnull
    public String loadPEMCertChain(@Nonnull String alias) throws KeyStoreException {
        // A null chain, meaning the keystore could not be loaded, yields an empty string, so the
        // result is never null.
        X509Certificate[] chain = loadCertChain(alias);
        StringBuilder certificateChain = new StringBuilder();
        if (chain != null) {
            for (X509Certificate certificate : chain) {
                // Each PEM block is trimmed and ended with exactly one newline; a two-certificate
                // chain gives "cert1-PEM\ncert2-PEM\n".
                certificateChain.append(CertUtilities.convertCertToPemFormat(certificate).trim()).append("\n");
            }
        }
        return certificateChain.toString();
    }

    @Nullable
    private X509Certificate[] loadCertChain(@Nonnull String alias) throws KeyStoreException {
        try {
            // getCertificateChain returns null for an absent alias or a non-key entry; that case
            // returns an empty array, not null.
            Certificate[] certChain = loadKeystore().getCertificateChain(alias);
            List<X509Certificate> x509CertChainList = new ArrayList<>();
            if (certChain != null) {
                for (Certificate cert : certChain) {
                    x509CertChainList.add((X509Certificate) cert);
                }
                X509Certificate lastCertComponent = (X509Certificate)certChain[certChain.length - 1];
                // If the last certificate is not self-signed, append its issuer from the CA store.
                try {
                    // Verifying with its own public key succeeds only for a self-signed
                    // certificate; any exception is taken to mean it is not self-signed.
                    lastCertComponent.verify(lastCertComponent.getPublicKey());
                }
                catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | NoSuchProviderException e) {
                    // A KeystoreException from loading the CA store is caught by the outer catch,
                    // so it also makes the whole chain null. No match leaves the chain without a
                    // root.
                    X509Certificate rootCa = caCertificateManagement.loadRootCa(lastCertComponent.getIssuerX500Principal().getName());
                    if (rootCa != null) {
                        x509CertChainList.add(rootCa);
                    }
                }
            }

            return x509CertChainList.toArray(new X509Certificate[x509CertChainList.size()]);

        } catch (KeystoreException e) {
            logger.info("File not found to initialize Java keystore");
            return null;
        }
    }

}
