package com.vmware.idm.analytics;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a scrollable page of results.
 * 
 */
@Schema(name = "ScrollResultsMedia", description = "Represents a scrollable page of results")
public class ScrollResultsMedia extends AbstractMediaType {

    /**
     * The media type associated with this type. 
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.reports.scroll+json";

    /**
     * The ID to be provided to get the next page of results. If null there are no more results to scroll.
     */
    private String scrollId;
    
    /**
     * Expire time of the scroll in ms since the epoch.
     */
    private Long expireTime;
    
    /**
     * JSON-serialized page of documents.
     */
    private String documents;
    
    /**
     * Default constructor.
     */
    private ScrollResultsMedia() {
    }

    /**
     * A null scrollId means no further page, and expireTime then has nothing to describe.
     * expireTime is epoch milliseconds: a scroll kept 60 s from now expires at now + 60000.
     */
    public ScrollResultsMedia(@Nullable String scrollId, @Nullable Long expireTime, @Nonnull String documents) {
        this();
        this.scrollId = scrollId;
        this.expireTime = expireTime;
        // documents is already-serialized JSON held as text, so Jackson writes it as one escaped
        // string, not nested objects.
        this.documents = documents;
    }

    @Schema(description = "The id to be used to get the next page of results, will be null if there are no more results")
    @Nullable
    public String getScrollId() {
        return this.scrollId;
    }

    public void setScrollId(@Nonnull String scrollId) {
        this.scrollId = scrollId;
    }
    
    @Schema(description = "If there is a scrollId, when that scrollId will expire, in milliseconds since the epoch.")
    @Nullable
    public Long getExpireTime() {
    	return this.expireTime;
    }

    public void setExpireTime(@Nonnull Long expireTime) {
    	this.expireTime = expireTime;
    }
    
    @Schema(description = "JSON-serialized page of documents")
    @Nonnull
    public String getDocuments() {
        return this.documents;
    }

    public void setDocuments(@Nullable String documents) {
        this.documents = documents;
    }
}
