package com.vmware.horizon.utils.exceptions;

import java.io.IOException;

/**
 * A keystore could not be loaded, changed or saved.
 */
public class KeystoreException extends IOException {

    public KeystoreException(String message) {
        super(message);
    }

    public KeystoreException(Throwable cause) {
        super(cause);
    }
}
