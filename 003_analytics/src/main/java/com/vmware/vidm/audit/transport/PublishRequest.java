package com.vmware.vidm.audit.transport;

import java.util.Map;

/**
 * An audit request to publish: its properties and its body.
 */
public class PublishRequest {

    private final Map<String, String> properties;
    private final String body;

    public PublishRequest(Map<String, String> properties, String body) {
        this.properties = properties;
        this.body = body;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }

    public String getBody() {
        return this.body;
    }
}
