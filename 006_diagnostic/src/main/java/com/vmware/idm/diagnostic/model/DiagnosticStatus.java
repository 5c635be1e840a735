package com.vmware.idm.diagnostic.model;

/**
 * Specifies states for various states to show to end-users.
 */
public enum DiagnosticStatus {
    /**
     * Order is severity: earlier constants win in comparisons, so reordering changes every rollup.
     */
    CRITICAL,
    WARNING,
    OK,
    INFO,
    UNKNOWN;

    public static DiagnosticStatus resolveStatus(DiagnosticStatus oldStatus, DiagnosticStatus newStatus) {
        if (oldStatus.ordinal() < newStatus.ordinal()) {
            return oldStatus;
        } else {
            return newStatus;
        }
    }

};
