/*
 * Holds one diagnostic data point as a display label and value, plus the message keys and
 * parameter lists they can be rendered from. Jackson writes only label and value, in that order,
 * because the key and parameter properties are listed as ignored. The nested builder collects keys
 * and parameters, and build copies them into a fresh DataPoint, leaving label and value null until
 * they are set directly. Each instance owns its parameter lists: getters hand out copies, and the
 * add and set methods append to the internal list.
 */
package com.vmware.idm.diagnostic.executor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.Builder;

/**
 * POJO model class to hold a single diagnostic data point.
 */
@JsonPropertyOrder({ "label", "value" })
@JsonIgnoreProperties({ "labelKey", "valueKey", "labelKeyParams", "valueKeyParams"})
public class DataPoint {
    private String label;
    private String value;
    // The key and parameter fields are excluded from JSON output, so only label and value are
    // written.
    private String labelKey;
    private String valueKey;
    // Both lists start empty and are never reassigned, so appending needs no null check and the
    // getters never return null.
    private List<String> labelKeyParams = new ArrayList<>();
    private List<String> valueKeyParams = new ArrayList<>();

    /**
     * label accessor.
     *
     * @return label
     */
    public String getLabel() {
        return label;
    }

    /**
     * label setter.
     *
     * @param label - label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * value accessor.
     *
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * value setter.
     *
     * @param value - value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * labelKey accessor.
     *
     * @return labelKey
     */
    public String getLabelKey() {
        return labelKey;
    }

    /**
     * labelKey setter.
     *
     * @param labelKey - labelKey
     */
    public void setLabelKey(String labelKey) {
        this.labelKey = labelKey;
    }

    /**
     * valueKey accessor.
     *
     * @return valueKey
     */
    public String getValueKey() {
        return valueKey;
    }

    /**
     * valueKey setter.
     *
     * @param valueKey - valueKey
     */
    public void setValueKey(String valueKey) {
        this.valueKey = valueKey;
    }

    public List<String> getLabelKeyParams() {
        // Returns a new ArrayList copy, so changes the caller makes do not reach this data point;
        // use addLabelKeyParam to add.
        return Lists.newArrayList(labelKeyParams);
    }

    public void addLabelKeyParam(String labelKeyParam) {
        this.labelKeyParams.add(labelKeyParam);
    }

    public void setLabelKeyParams(List<String> labelKeyParams) {
        // Appends to the parameters already held rather than replacing them, so two calls with [a]
        // leave [a, a]; a null list makes addAll throw NullPointerException.
        this.labelKeyParams.addAll(labelKeyParams);
    }

    public List<String> getValueKeyParams() {
        return Lists.newArrayList(valueKeyParams);
    }

    public void addValueKeyParam(String valueKeyParam) {
        this.valueKeyParams.add(valueKeyParam);
    }

    public void setValueKeyParams(List<String> valueKeyParams) {
        // Appends just as setLabelKeyParams does, but to the value parameters.
        this.valueKeyParams.addAll(valueKeyParams);
    }

    // Fluent builder, reachable only through aDataPoint because its constructor is private; each
    // with method mutates this builder and returns it for chaining.
    public static class DataPointBuilder implements Builder<DataPoint> {

        private String labelKey;
        private String valueKey;
        private List<String> labelKeyParams = new ArrayList<>();
        private List<String> valueKeyParams = new ArrayList<>();


        private DataPointBuilder() {
        }

        public static DataPointBuilder aDataPoint() {
            return new DataPointBuilder();
        }

        public DataPointBuilder withLabelKey(String labelKey) {
            this.labelKey = labelKey;
            return this;
        }

        public DataPointBuilder withLabelKeyParam(String labelKeyParam) {
            this.labelKeyParams.add(labelKeyParam);
            return this;
        }

        public DataPointBuilder withLabelKeyParams(List<String> labelKeyParams) {
            // Appends, so withLabelKeyParam("x") followed by withLabelKeyParams(["y"]) yields
            // ["x", "y"].
            this.labelKeyParams.addAll(labelKeyParams);
            return this;
        }

        public DataPointBuilder withValueKey(String valueKey) {
            this.valueKey = valueKey;
            return this;
        }

        public DataPointBuilder withValueKeyParam(String valueKeyParam) {
            this.valueKeyParams.add(valueKeyParam);
            return this;
        }

        public DataPointBuilder withValueKeyParams(List<String> valueKeyParams) {
            this.valueKeyParams.addAll(valueKeyParams);
            return this;
        }

        @Override
        public DataPoint build() {
            // The builder never sets label or value, so both stay null on the result.
            DataPoint dataPoint = new DataPoint();
            dataPoint.setLabelKey(labelKey);
            // The setter copies the builder's entries into the new object's own list, so later
            // builder calls do not alter a data point already built, and build can be called again
            // to get an independent instance.
            dataPoint.setLabelKeyParams(labelKeyParams);
            dataPoint.setValueKey(valueKey);
            dataPoint.setValueKeyParams(valueKeyParams);
            return dataPoint;
        }
    }
}
