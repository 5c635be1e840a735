/*
 * RSA key length bounds in bits: a FIPS minimum, a lower non-FIPS minimum, and a FIPS maximum.
 */
package com.vmware.idm.common.constants.security;

public class FipsConstants {
    public static final int FIPS_RSA_MIN_KEYLENGTH = 2048;
    public static final int NON_FIPS_RSA_MIN_KEYLENGTH = 1024;
    public static final int FIPS_RSA_MAX_KEYLENGTH = 4096;

    private FipsConstants(){
        // no instances of this class
    }
}
