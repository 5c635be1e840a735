package com.vmware.idm.analytics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;

import java.net.URI;

/**
 * The root media representation. Contains the top-level URI links for the analytics service.
 *
 */
public class RootMedia extends AbstractMediaType {

    /**
     * The media type. 
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.analytics.root+json";
    
    /**
     * The relation name used for the health link.
     */
    private static final String HEALTH_RELATION = "vidm-health";

    /**
     * The relation name used for the reports.
     */
    private static final String REPORTS_RELATION = "vidm-reports";
    
    /**
     * Sets the 'health' URI.
     */
    public RootMedia withHealthUri(URI healthUri) {
    	// Returns this so calls chain. The relation name must stay the one getHealthUri reads.
    	addUri(HEALTH_RELATION, healthUri);
    	return this;
    }
    
    /**
     * Set the 'reports' URI.
     */
    public RootMedia withReportsUri(URI reportsUri) {
    	addUri(REPORTS_RELATION, reportsUri);
    	return this;
    }
    
    /**
     * Get the 'health' URI, or null if it hasn't been set.
     */
    @JsonIgnore
    public URI getHealthUri() {
    	// Null when no health link was added. @JsonIgnore keeps the href out of the JSON beside
    	// its link.
    	return getUri(HEALTH_RELATION) == null ? null : getUri(HEALTH_RELATION).getHref();
    }
    
    /**
     * Get the 'reports' URI, or null if it hasn't been set.
     */
    @JsonIgnore
    public URI getReportsUri() {
    	return getUri(REPORTS_RELATION) == null ? null : getUri(REPORTS_RELATION).getHref();
    }
    
}
