/*
 * Re-exposes the audit transport publish request in the analytics package without adding any
 * behavior.
 */
package com.vmware.idm.analytics;

import java.util.Map;

public class PublishRequest extends com.vmware.vidm.audit.transport.PublishRequest {

    public PublishRequest(Map<String, String> properties, String body) {
        super(properties, body);
    }
}
