package com.vmware.vidm.common.media;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the media types. It holds the links of a resource by relation name, written to JSON as
 * one "_links" property that maps each relation to {"href": ...}.
 */
public abstract class AbstractMediaType {

    @JsonProperty("_links")
    private Map<String, Link> links = new LinkedHashMap<>();

    /**
     * Adds the link under the given relation, replacing any link already there.
     */
    public void addUri(@Nonnull String rel, URI href) {
        links.put(rel, new Link(href));
    }

    /**
     * Returns the link under the given relation, or null when there is none.
     */
    @Nullable
    public Link getUri(@Nonnull String rel) {
        return links.get(rel);
    }
}
