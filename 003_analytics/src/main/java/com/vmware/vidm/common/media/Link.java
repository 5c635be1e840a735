package com.vmware.vidm.common.media;

import java.net.URI;

/**
 * A link of a media type: the target of one relation.
 */
public class Link {

    private URI href;

    /**
     * Default constructor, for JSON.
     */
    private Link() {
    }

    public Link(URI href) {
        this.href = href;
    }

    public URI getHref() {
        return this.href;
    }
}
