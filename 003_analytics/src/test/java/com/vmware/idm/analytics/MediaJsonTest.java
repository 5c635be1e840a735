/*
 * Round-trips the analytics media types through a plain Jackson ObjectMapper. Each test checks
 * what the JSON holds and what survives reading it back.
 */
package com.vmware.idm.analytics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MediaJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void rootMediaKeepsLinks() throws Exception {
        RootMedia root = new RootMedia().withHealthUri(URI.create("https://h/health")).withReportsUri(URI.create("/reports"));
        String json = mapper.writeValueAsString(root);
        // Links appear under _links in the order they were added, with each relation mapped to an
        // object holding href.
        assertEquals("{\"_links\":{\"vidm-health\":{\"href\":\"https://h/health\"},\"vidm-reports\":{\"href\":\"/reports\"}}}", json);

        RootMedia read = mapper.readValue(json, RootMedia.class);
        assertEquals(URI.create("https://h/health"), read.getHealthUri());
        assertEquals(URI.create("/reports"), read.getReportsUri());
        // A media with no link for a relation returns null rather than failing.
        assertNull(new RootMedia().getHealthUri());
    }

    @Test
    void reportsTableKeepsDataAndPaging() throws Exception {
        ReportsTable table = new ReportsTable(new String[] {"h.user", "h.count"}, new String[] {"x"},
                List.of(List.of("ann", "3"), List.of("bob", "5")));
        table.setNextURI(URI.create("/reports?page=3"));
        table.setPreviousURI(URI.create("/reports?page=1"));
        String json = mapper.writeValueAsString(table);
        // The paging URIs aren't written under their own property names, yet they are read back
        // below, so they travel in another property.
        assertFalse(json.contains("nextURI") || json.contains("previousURI"), json);

        ReportsTable read = mapper.readValue(json, ReportsTable.class);
        assertArrayEquals(table.getHeader(), read.getHeader());
        assertArrayEquals(table.getHeaderArg(), read.getHeaderArg());
        assertEquals(table.getData(), read.getData());
        assertEquals(URI.create("/reports?page=3"), read.getNextURI());
        assertEquals(URI.create("/reports?page=1"), read.getPreviousURI());
    }

    @Test
    void scrollResultsKeepValues() throws Exception {
        // The expire time is beyond the int range, so the round trip shows it is kept as a long.
        ScrollResultsMedia page = new ScrollResultsMedia("scroll-1", 1700000060000L, "[{\"id\":1}]");
        ScrollResultsMedia read = mapper.readValue(mapper.writeValueAsString(page), ScrollResultsMedia.class);
        assertEquals("scroll-1", read.getScrollId());
        assertEquals(1700000060000L, read.getExpireTime());
        // The documents are a JSON string, kept as text rather than parsed.
        assertEquals("[{\"id\":1}]", read.getDocuments());
        // With no link added, _links is still written, as an empty object.
        assertEquals(Map.of(), mapper.convertValue(read, Map.class).get("_links"));
    }
}
