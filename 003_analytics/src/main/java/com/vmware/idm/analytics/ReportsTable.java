package com.vmware.idm.analytics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a generated report table.
 * 
 */
@Schema(name = "ReportsTable", description = "Represents a report")
public class ReportsTable extends AbstractMediaType {

    /**
     * The media type associated with this type. 
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.reports.table+json";

    /**
     * The headers for each column, as i18n properties keys.
     */
    private String[] header;
    
    /**
     * The list of positional parameter values for each header (max one entry per header).
     */
    private String[] headerArg;

    /**
     * The data table. Each list entry represents a row and the inner list is the separate columns for that row.
     */
    private List<List<String>> data;
    
    /**
     * Default constructor.
     */
    private ReportsTable() {
    }

    /**
     * Keeps the given arrays and list by reference, so later caller changes show through.
     * headerArg is matched to header by position, at most one value each.
     */
    public ReportsTable(@Nonnull String[] header, @Nonnull String[] headerArg, @Nonnull List<List<String>> data) {
        this();
        this.header = header;
        this.headerArg = headerArg;
        this.data = data;
    }

    @Schema(description = "The headers for each column, as i18n message keys")
    @Nonnull
    public String[] getHeader() {
        return this.header;
    }

    public void setHeader(@Nonnull String[] header) {
        this.header = header;
    }

    @Schema(description = "The values of any positional arguments for the header messages (max one per header)")
    @Nonnull
    public String[] getHeaderArg() {
        return this.headerArg;
    }

    public void setHeaderArg(@Nullable String[] headerArg) {
        this.headerArg = headerArg;
    }

    @Schema(description = "The table rows. Each list entry represents a row and the inner list is the separate columns for that row")
    @Nonnull
    public List<List<String>> getData() {
        return this.data;
    }

    public void setData(@Nonnull List<List<String>> data) {
        this.data = data;
    }
    
    /**
     * Sets the next URI for pagination.
     */
    public void setNextURI(URI nextHref) {
    	// Stored as the "next" link; getNextURI reads it back under the same relation name.
    	addUri("next", nextHref);
    }
    
    /**
     * Sets the previous URI for pagination.
     */
    public void setPreviousURI(URI prevHref) {
    	addUri("prev", prevHref);

    }
    
    /**
     * Return the URI for the 'next' page, or null if not set.
     */
    @JsonIgnore
    public URI getNextURI() {
    	// Null when no "next" link was added. @JsonIgnore keeps this out of the JSON, where the
    	// value already appears as a link.
    	return getUri("next") == null ? null : getUri("next").getHref();
    }
    
    /**
     * Return the URI for the 'previous' page, or null if not set.
     */
    @JsonIgnore
    public URI getPreviousURI() {
    	// Same rule as getNextURI, read under the "prev" relation name set by setPreviousURI.
    	return getUri("prev") == null ? null : getUri("prev").getHref();
    }
}
