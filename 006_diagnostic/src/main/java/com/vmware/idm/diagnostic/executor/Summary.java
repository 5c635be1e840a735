/*
 * Holds a summary as a display label plus a message key and its parameters. JSON output carries
 * only the label, because key and keyParams are ignored even though they appear in the property
 * order. A builder with a private constructor gathers the label, key and parameters, and build
 * copies them into a new Summary.
 */
package com.vmware.idm.diagnostic.executor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.Builder;

/**
 * POJO model class to hold a summary.
 */
@JsonPropertyOrder({"label", "key", "keyParams"})
@JsonIgnoreProperties({"key", "keyParams"})
public class Summary {
    private String label;
    private String key;
    private List<String> keyParams = new ArrayList<>();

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

    public List<String> getKeyParams() {
        // Returns a copy, so callers cannot change the stored parameters through it.
        return Lists.newArrayList(keyParams);
    }

    public void addKeyParam(String keyParam) {
        this.keyParams.add(keyParam);
    }

    public void addKeyParams(List<String> keyParams) {
        // Appends rather than replaces, so two calls with [a] leave [a, a].
        this.keyParams.addAll(keyParams);
    }

    public static class SummaryBuilder implements Builder<Summary> {

        private String label;
        private String key;
        private List<String> keyParams = new ArrayList<>();


        private SummaryBuilder() {
        }

        public static SummaryBuilder aSummary() {
            return new SummaryBuilder();
        }

        public SummaryBuilder withLabel(String label) {
            this.label = label;
            return this;
        }

        public SummaryBuilder withKey(String key) {
            this.key = key;
            return this;
        }

        public SummaryBuilder withKeyParam(String keyParam) {
            this.keyParams.add(keyParam);
            return this;
        }

        public SummaryBuilder withKeyParams(List<String> keyParams) {
            // Appends after any parameters added by withKeyParam; withKeyParam("a") followed by
            // withKeyParams(["b", "c"]) gives ["a", "b", "c"].
            this.keyParams.addAll(keyParams);
            return this;
        }

        @Override
        public Summary build() {
            Summary summary = new Summary();
            summary.setLabel(this.label);
            summary.setKey(this.key);
            // Copies the entries into the summary's own list, so later builder calls do not affect
            // the built object.
            summary.addKeyParams(keyParams);
            return summary;
        }
    }
}
