/*
 * Checks that DiagnosticResult rolls statuses up a tree of results and writes JSON with a fixed
 * field order. The rollup test builds a tree of INFO, WARNING and OK results under a root with no
 * status, then checks both the returned status and the status now stored in the child. The JSON
 * test fills every field, then checks the leading text, the left-out names and the tail.
 */
package com.vmware.idm.diagnostic.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.idm.diagnostic.executor.DataPoint;
import com.vmware.idm.diagnostic.executor.ServerLink;
import com.vmware.idm.diagnostic.executor.Summary;

import org.junit.jupiter.api.Test;

class DiagnosticResultTest {

    /**
     * A null status stands for a result with no status of its own.
     */
    private static DiagnosticResult result(DiagnosticStatus status) {
        DiagnosticResult result = new DiagnosticResult();
        result.setStatus(status);
        return result;
    }

    @Test
    void rollupGivesMostSevereStatusAndDropsNull() {
        DiagnosticResult root = result(null);
        DiagnosticResult child = result(DiagnosticStatus.INFO);
        DiagnosticResult grandChild = result(DiagnosticStatus.WARNING);
        child.addDiagnosticResult(grandChild);
        // Null children are dropped, which is why the sizes below are 2 and 1 rather than 3 and 2.
        child.addDiagnosticResult(null);
        root.addDiagnosticResult(child);
        root.addDiagnosticResult(result(DiagnosticStatus.OK));
        root.addDiagnosticResult(null);

        assertEquals(DiagnosticStatus.WARNING, root.rollupStatus());
        // Rollup stores the raised status in the child too: its own INFO is replaced by its
        // grandchild's WARNING.
        assertEquals(DiagnosticStatus.WARNING, child.getStatus());
        assertEquals(2, root.getDiagnosticResults().size());
        assertEquals(1, child.getDiagnosticResults().size());
        // A result with no status and no children rolls up to OK.
        assertEquals(DiagnosticStatus.OK, result(null).rollupStatus());
    }

    @Test
    void jsonFollowsOrderAndLeavesOutIgnored() throws Exception {
        DiagnosticResult result = result(DiagnosticStatus.CRITICAL);
        result.setName("db");
        result.setKey("diag.db");
        result.setLabel("Database");
        result.setSummary("down");
        result.setRawOutput("raw");
        result.addSummary(Summary.SummaryBuilder.aSummary().withLabel("s").withKey("k").withKeyParam("p").build());
        DataPoint dataPoint = DataPoint.DataPointBuilder.aDataPoint().withLabelKey("lk").withValueKeyParam("v").build();
        dataPoint.setLabel("Host");
        dataPoint.setValue("db1");
        result.addDataPoint(dataPoint);
        result.setServerLink(ServerLink.ServerLinkBuilder.aServerLink().withLabel("Open").withLink("https://db1")
                .withKey("k").withKeyParam("p").withLinkKeyParam("q").build());

        String json = new ObjectMapper().writeValueAsString(result);
        assertTrue(json.startsWith("{\"label\":\"Database\",\"status\":\"CRITICAL\",\"summary\":\"down\","
                + "\"dataPoints\":[{\"label\":\"Host\",\"value\":\"db1\"}],\"rawOutput\":\"raw\","
                + "\"serverLink\":{\"label\":\"Open\",\"link\":\"https://db1\""), json);
        // The quoted "key" form matches only a property named exactly key, so keyParams and
        // linkKeyParams are checked on their own.
        for (String ignored : new String[] {"\"key\"", "summaryList", "labelKey", "keyParams", "linkKeyParams"}) {
            assertFalse(json.contains(ignored), ignored + " in " + json);
        }
        // The empty children list is still written, and name comes after it rather than with label
        // at the front.
        assertTrue(json.contains("\"diagnosticResults\":[],\"name\":\"db\""), json);
    }
}
