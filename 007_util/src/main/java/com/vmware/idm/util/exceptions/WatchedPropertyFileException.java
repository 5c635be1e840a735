/*
 * Checked exception for a failed property-file write-back; because it extends IOException, callers
 * that already catch IOException also handle it without change.
 */
package com.vmware.idm.util.exceptions;

import java.io.IOException;

public class WatchedPropertyFileException extends IOException{

    /**
     * Leaves both message and cause null.
     */
    public WatchedPropertyFileException() {}

    public WatchedPropertyFileException(String message) {
        super(message);
    }

    public WatchedPropertyFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public WatchedPropertyFileException(Throwable cause) {
        super(cause);
    }
}
