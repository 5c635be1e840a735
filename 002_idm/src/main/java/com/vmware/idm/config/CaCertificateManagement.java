/*
 * Keeps a JKS trust store of CA certificates in the config directory, opened with a password read
 * from a sibling file. Adding a certificate parses the PEM, stores it under a timestamped alias,
 * saves the store, and on non-Windows deployments runs a publish script through the shell with a
 * temporary copy of the PEM. Root CA lookups reload the store and match trust anchors by subject
 * name. The store password is read when the bean is built, held only encrypted, and re-read on
 * demand if that first read failed.
 */
package com.vmware.idm.config;

import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.horizon.common.utils.CommandUtils;
import com.vmware.horizon.common.utils.config.ConfigEncrypterImpl;
import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.utils.KeystoreUtilities;
import com.vmware.horizon.utils.exceptions.KeystoreException;
import com.vmware.idm.common.constants.Const;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class CaCertificateManagement {

    private static final Logger logger = LogManager.getLogger(CaCertificateManagement.class);
    private static final Path CACERTS_FILE = Paths.get(Const.confDirectory, "idm-cacerts");
    private static final Path CACERTS_PASSWORD_FILE = Paths.get(Const.confDirectory, "cakeystore.pass");
    private static final KeystoreUtilities.Type CA_KEYSTORE_TYPE = KeystoreUtilities.Type.JKS;
    /**
     * The command is null on Windows deployments; publishCaCert uses it only inside its
     * isWindowsDeployment check.
     */
    private static final String PUBLISH_ROOT_CERTIFICATE_CMD = (Const.isWindowsDeployment) ? null :
            "sudo /usr/local/horizon/scripts/publishCaCert.hzn";

    /**
     * The alias suffix has millisecond precision. Additions run one at a time, so each gets its
     * own alias.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
    private final KeystoreUtilities keystoreUtilities =  KeystoreUtilities.getInstance();
    private final ConfigEncrypter configEncrypter = ConfigEncrypterImpl.getRandomKeyInstance();
    /**
     * Stays null when the password file cannot be read at construction, which makes
     * getCaKeystorePwd try the read again.
     */
    private String encryptedCaKeystorePwd = null;

    /**
     * A failed password read is logged, not thrown, so the bean is still created; the failure
     * surfaces later as a KeystoreException on first store access.
     */
    public CaCertificateManagement()  { loadCaKeystorePwd();  }

    /**
     * The PEM is parsed first, so malformed input throws before anything is stored. The keystore
     * is saved before publishing, so a failed publish leaves the certificate in the store.
     * Synchronized, as the date format is not thread-safe and each addition rewrites the store.
     */
    public synchronized void addCert(@Nonnull String rootCa) throws IOException, CertificateException {

        // The alias is "hznext-rootca-" followed by the timestamp in the pattern above, so entries
        // sort by time of addition.
        String suffix = dateFormat.format(new Date());
        String alias = "hznext-rootca-"+suffix;

        X509Certificate cert = CertUtilities.parsePemCertificate(rootCa);
        addCert(alias, cert);
        publishCaCert(rootCa, alias);
    }

    /**
     * The canonical path is taken so the absolute path passed to the shell is fully resolved. The
     * file is created in the default temporary directory and written in the platform default
     * charset.
     */
    private File writeToTempFile(@Nonnull String prefix, @Nonnull String content, String suffix) throws IOException {
        File file = File.createTempFile(prefix, suffix).getCanonicalFile();
        FileUtils.write(file, content);
        return file;
    }


    private void publishCaCert(@Nonnull String rootCa, @Nonnull String alias) throws IOException{

        if (!com.tricipher.tacsag.common.Const.isWindowsDeployment) {
            File rootCAFile = writeToTempFile("rootca-", rootCa, ".pem");
            // The whole command goes to "/bin/sh -c" as one string: script, temp PEM path, and
            // "<alias>.pem" as the name to publish under.
            String[] publishRootCACmd = new String[] {
                    "/bin/sh",
                    "-c",
                    String.format("%s %s %s.pem", PUBLISH_ROOT_CERTIFICATE_CMD, rootCAFile.getAbsolutePath(), alias)
            };
            logger.info("Executing command {}", Arrays.toString(publishRootCACmd));
            try {
                CommandUtils.executeCommand(publishRootCACmd);
                logger.info("Command {} succeeded", Arrays.toString(publishRootCACmd));
            } catch (IOException e) {
                logger.error("Command {} failed: {}", Arrays.toString(publishRootCACmd), e.getMessage());
                throw e;
            } finally {
                // Runs after both success and failure, so the temporary PEM never outlives the
                // call; a failed delete is only logged at debug.
                if (!rootCAFile.delete()) {
                    logger.debug("Failed to cleanup root ca file: " + rootCAFile);
                }
            }
        }
    }

    /**
     * Loads the whole store, adds the entry and rewrites the file. KeyStore.setCertificateEntry
     * replaces an existing trusted-certificate entry with the same alias and throws if the alias
     * holds a key entry.
     */
    private void addCert(@Nonnull String alias, @Nonnull X509Certificate certificate) throws KeystoreException {
        KeyStore keyStore = loadCaCertStore();
        try {
            keyStore.setCertificateEntry(alias, certificate);
        }
        catch (KeyStoreException e) {
            throw new KeystoreException(e);
        }
        keystoreUtilities.saveKeystore(keyStore, CACERTS_FILE.toString(), getCaKeystorePwd());
    }

    @Nullable
    X509Certificate loadRootCa(@Nonnull String issuerX500Principal)
            throws KeystoreException, KeyStoreException {
        try {
            KeyStore caCertStore = loadCaCertStore();
            // PKIXParameters throws InvalidAlgorithmParameterException when the store has no
            // trusted certificate entries, so an empty store ends in the catch below and returns
            // null.
            PKIXParameters params = new PKIXParameters(caCertStore);
            Iterator<TrustAnchor> it = params.getTrustAnchors().iterator();
            while(it.hasNext()) {
                TrustAnchor ta = it.next();
                X509Certificate cert = ta.getTrustedCert();
                // Compares against getName(), the RFC 2253 form, as an exact string. Trust anchors
                // come from a Set, so if two certificates share a subject, which one is returned
                // is not fixed.
                if (StringUtils.equals(issuerX500Principal, cert.getSubjectX500Principal().getName())) {
                    return cert;
                }
            }
            return null;
        }
        catch (InvalidAlgorithmParameterException e) {
            logger.error("Unable to load the cacert store.", e);
            return null;
        }
    }

    // The password is held in memory only in encrypted form.
    private void loadCaKeystorePwd()  {
        try {
            // The file content is trimmed, so a trailing newline in the password file is not part
            // of the password.
            encryptedCaKeystorePwd = configEncrypter
                    .encrypt(StringUtils.trimToNull(FileUtils.readFileToString(CACERTS_PASSWORD_FILE.toFile())));

        } catch (IOException e) {
            logger.error("Error while reading CA Keystore password file: " + e.getMessage());
        }
    }

    /**
     * Synchronized so a reload and the read of the field cannot interleave. Each call retries the
     * file once if no password is held, throws if still blank, and otherwise returns the decrypted
     * plain text.
     */
    private synchronized String getCaKeystorePwd() throws KeystoreException {
        if (StringUtils.isBlank(encryptedCaKeystorePwd)) {
            loadCaKeystorePwd();
        }
        if (StringUtils.isBlank(encryptedCaKeystorePwd)) {
            logger.error("Failed to read CA Keystore password file: " + CACERTS_PASSWORD_FILE);
            throw new KeystoreException("Failed to read CA Keystore password");
        }
        return configEncrypter.decrypt(encryptedCaKeystorePwd);
    }

    /**
     * Reads the file on each call with no cached copy, so an entry saved by addCert is seen by the
     * next load.
     */
    public KeyStore loadCaCertStore() throws KeystoreException {
        return keystoreUtilities.loadKeystore(CACERTS_FILE.toString(), getCaKeystorePwd(), CA_KEYSTORE_TYPE);
    }


}
