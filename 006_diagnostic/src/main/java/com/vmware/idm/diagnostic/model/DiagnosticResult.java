/*
 * Models one node in a tree of diagnostic results, holding a name, status, summaries, data points,
 * raw output, an optional server link and child results. The instance owns its lists: getters
 * return copies and add methods append. rollupStatus walks the tree depth first, drops null
 * children, and stores on each visited node the most severe status in its subtree, where a lower
 * DiagnosticStatus ordinal means more severe. JSON output leaves out key, summaryList and
 * serverLinkConfig, and lists label, status and summary first.
 */
package com.vmware.idm.diagnostic.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.collect.Lists;
import com.vmware.idm.diagnostic.executor.DataPoint;
import com.vmware.idm.diagnostic.executor.ServerLink;
import com.vmware.idm.diagnostic.executor.Summary;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO model class to hold the diagnostic data for a specified resource.
 */
@JsonPropertyOrder({"label", "status", "summary", "dataPoints", "rawOutput", "serverLink", "diagnosticResults"})
@JsonIgnoreProperties({"key", "summaryList", "serverLinkConfig"})
public class DiagnosticResult {
    private String name;
    private String key;
    private String label;
    private DiagnosticStatus status;
    private List<Summary> summaryList = new ArrayList<>();
    private ServerLink serverLink;
    private String summary;
    private String rawOutput;
    // Set to the current epoch milliseconds when the object is constructed;
    // setLastUpdatedTimestamp can overwrite it.
    private long lastUpdatedTimestamp = System.currentTimeMillis();
    // These final lists are never reassigned or null; only their contents change, through the add
    // methods, removeAllDiagnosticResults and rollupStatus.
    private final List<DataPoint> dataPoints = new ArrayList<>();
    private final List<DiagnosticResult> diagnosticResults = new ArrayList<>();

    /**
     * Name accessor.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Name setter.
     *
     * @param name - name
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * status accessor.
     *
     * @return status
     */
    public DiagnosticStatus getStatus() {
        return status;
    }

    /**
     * Status setter.
     *
     * @param status - status
     */
    public void setStatus(DiagnosticStatus status) {
        this.status = status;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<Summary> getSummaryList() {
        return Lists.newArrayList(this.summaryList);
    }

    public void addSummary(Summary summary) {
        this.summaryList.add(summary);
    }

    public void addSummary(List<Summary> summaries) {
        this.summaryList.addAll(summaries);
    }

    /**
     * rawOutput accessor.
     *
     * @return rawOutput
     */
    public String getRawOutput() {
        return rawOutput;
    }

    /**
     * Raw output setter.
     *
     * @param rawOutput - rawOutput
     */
    public void setRawOutput(String rawOutput) {
        this.rawOutput = rawOutput;
    }

    /**
     * lastUpdatedTimestamp accessor.
     *
     * @return timestamp
     */
    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    /**
     * LastUpdatedTimestamp setter.
     *
     * @param lastUpdatedTimestamp - timestamp
     */
    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    /**
     * dataPoints accessor.
     *
     * @return dataPoints
     */
    public List<DataPoint> getDataPoints() {
        return Lists.newArrayList(this.dataPoints);
    }

    /**
     * Add a data point.
     *
     * @param dataPoint - the data point
     */
    public void addDataPoint(final DataPoint dataPoint) {
        this.dataPoints.add(dataPoint);
    }

    /**
     * diagnosticResults accessor.
     *
     * @return diagnosticResults
     */
    public List<DiagnosticResult> getDiagnosticResults() {
        // Returns a copy, which lets rollupStatus iterate over it while it rebuilds the backing
        // list.
        return Lists.newArrayList(this.diagnosticResults);
    }

    public void removeAllDiagnosticResults() {
        this.diagnosticResults.clear();
    }

    /**
     * Add diagnosticResults.
     *
     * @param diagnosticResult - the diagnostic result
     */
    public void addDiagnosticResult(final DiagnosticResult diagnosticResult) {
        this.diagnosticResults.add(diagnosticResult);
    }

    /**
     * Add list of diagnostic result.
     *
     * @param diagnosticResults - the diagnostic results
     */
    public void addDiagnosticResults(final List<DiagnosticResult> diagnosticResults) {
        this.diagnosticResults.addAll(diagnosticResults);
    }

    public ServerLink getServerLink() {
        return serverLink;
    }

    public void setServerLink(ServerLink serverLink) {
        this.serverLink = serverLink;
    }

    /**
     * Roll up the status over all sub-resources, dropping null sub-results.
     *
     * @return Overall rolled-up status
     */
    public DiagnosticStatus rollupStatus() {
        // An unset status counts as OK, so a node with no status and no children rolls up to OK
        // and has OK stored.
        DiagnosticStatus status = this.status == null ? DiagnosticStatus.OK : this.status;

        List<DiagnosticResult> results = new ArrayList<>();

        // The loop runs over a copy, so clearing and refilling diagnosticResults inside it does
        // not disturb iteration. With children [WARNING, null, CRITICAL] under OK, the status goes
        // OK, WARNING, CRITICAL, and the list ends with the two non-null children; an empty list
        // is left untouched.
        for (DiagnosticResult childResourceDiagnosticResult : getDiagnosticResults()) {
            if (childResourceDiagnosticResult != null) {
                // The recursive call first stores each child's subtree result as that child's own
                // status, then the result is merged here.
                DiagnosticStatus resStatus = childResourceDiagnosticResult.rollupStatus();
                status = resolvePriority(status, resStatus);
                results.add(childResourceDiagnosticResult);
            }
            // Rebuilds the backing list from the non-null children seen so far, so after the last
            // pass it holds every non-null child in its original order.
            diagnosticResults.clear();
            diagnosticResults.addAll(results);
        }

        // Storing the result means rollupStatus changes this object, and a later getStatus returns
        // the rolled-up value.
        this.status = status;
        return status;
    }

    // Picks the more severe of two statuses by enum ordinal, and a null yields to the other value.
    // OK (2) against WARNING (1) returns WARNING, and ties return otherStatus. INFO (3) and
    // UNKNOWN (4) rank below OK, so an INFO child never changes an OK parent.
    private DiagnosticStatus resolvePriority(DiagnosticStatus status, DiagnosticStatus otherStatus) {
        if (status == null) {
            return otherStatus;
        } else if (otherStatus == null) {
            return status;
        }
        if (status.ordinal() < otherStatus.ordinal()) {
            return status;
        } else {
            return otherStatus;
        }
    }
}
