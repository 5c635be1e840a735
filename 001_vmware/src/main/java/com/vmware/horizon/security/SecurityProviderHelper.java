package com.vmware.horizon.security;

import com.vmware.horizon.internal.LoggerHelper;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Performs the following:
 * 1)  Ensures the unlimited strength policy files are properly installed.
 * 2)  Installs the proper JCE provider.
 *
 */
public class SecurityProviderHelper {
    private static Logger logger = LoggerHelper.getLogger(SecurityProviderHelper.class);

    private static final Object lock = new Object();

    private static boolean initialized = false ;
    
    /**
     * Ensures the success line is logged once, even though verification runs on every first
     * initialization attempt.
     */
    private static AtomicBoolean policyStrengthLogged = new AtomicBoolean();

    private static final String FIPS_MODE_REQUIRED_PROPERTY = "idm.fips.mode.required";

    private static final String jceProviderName = "BCFIPS";
    private static Provider provider ;

    /**
     * Read once at class load. Changing the system property afterwards has no effect.
     */
    private static final boolean FIPS_MODE_REQUIRED = readFipsModeProperty();

    private SecurityProviderHelper() {}

    /**
     * Return the name of the JCE provider, initializing the provider first.
     * @return the provider name
     */
    public static String getJceProviderName() {
        initializeSecurityProvider();
        return jceProviderName;
    }

    public static Provider getJceProvider() {
        initializeSecurityProvider();
        return provider;
    }

    /**
     * Determine if running in FIPS mode or not
     *
     * @return true if in FIPS mode
     */
    public static boolean isFipsMode() {
        return currentFipsMode();
    }

    /**
     * Verify that the US Java unlimited strength policy files are installed
     */
    private static void verifyUnlimitedStrengthPolicyFilesInstalled() {
        try {
            // Cipher reports Integer.MAX_VALUE only when the AES key length is unrestricted.
            if (Integer.MAX_VALUE != Cipher.getMaxAllowedKeyLength("AES")) {
                logger.severe("Java unlimited strength policy files are NOT installed");
                throw new IllegalStateException("Java unlimited strength policy files required but are NOT installed");
            }

            if (!policyStrengthLogged.getAndSet(true)) {
                logger.info("Verified Java unlimited strength policy files are properly installed");
            }
        } catch (NoSuchAlgorithmException e) {
            logger.severe("Failed to determine if unlimited strength policy files are installed: " + e.getMessage());
            throw new IllegalStateException("Failed to determine if unlimited strength policy files are installed", e);
        }
    }

    /**
     * Installs the necessary security provider for common cryptographic functions.
     */
    public static void initializeSecurityProvider() {
        // This check runs on every call, outside the lock. A process that leaves approved-only
        // mode later fails here.
        if (FIPS_MODE_REQUIRED) {
            if (FIPS_MODE_REQUIRED != currentFipsMode()) {
                //If FIPS Mode is desired, but currentFipsMode indicates otherwise, error out
                logger.severe("FIPS mode required, but not set.  Verify correct policy file is in place.");
                throw new IllegalStateException("FIPS mode required, but not set.");
            }
        }

        synchronized(lock) {
            // Guarded by lock, so the provider is looked up or registered only once per class
            // loader.
            if (!initialized) {
                verifyUnlimitedStrengthPolicyFilesInstalled();

                //Use FIPS
                provider = Security.getProvider(jceProviderName);
                // An already-registered BCFIPS provider is reused rather than added a second time.
                if (provider == null) {
                    provider = new BouncyCastleFipsProvider();
                    Security.addProvider(provider);
                }
                System.setProperty("org.bouncycastle.rsa.allow_multi_use", "true");
                initialized = true;

                // May throw IllegalStateException, through currentFipsMode, when FIPS mode is
                // required.
                if (isFipsMode()) {
                    logger.info("Operating in FIPS Approved Mode.");
                } else {
                    logger.info("Not Operating in FIPS Approved Mode.");                    
                }
            }
        }
    }

    /**
     * Never returns false while FIPS mode is required; in that case it throws instead.
     */
    private static boolean currentFipsMode() {
        if (CryptoServicesRegistrar.isInApprovedOnlyMode()) {
            return true;
        } else {
            if (FIPS_MODE_REQUIRED) {
                //If FIPS Mode is desired, but currentFipsMode indicates otherwise, error out
                logger.severe("FIPS mode required, but not set.");
                throw new IllegalStateException("FIPS mode required, but not set.");
            }
            return false;
        }
    }

    private static boolean readFipsModeProperty() {
        return Boolean.parseBoolean(System.getProperty(FIPS_MODE_REQUIRED_PROPERTY, Boolean.FALSE.toString()));
    }
}
