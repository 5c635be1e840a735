/*
 * Describes a link to a server, with a display label and link text alongside message keys and
 * parameter lists. Jackson writes label and then link first, and the ignore list names key and the
 * two parameter lists. The nested builder gathers all six values, and build copies them into a new
 * ServerLink through its setters and add methods. The parameter-list getters return copies, while
 * the add methods append to lists that start empty.
 */
package com.vmware.idm.diagnostic.executor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.Builder;

/**
 * POJO holding a link to server to redirect to.
 */
@JsonPropertyOrder({"label", "link"})
@JsonIgnoreProperties({"key", "keyParams", "keyParams", "linkKeyParams", "linkKeyParams"})
public class ServerLink {

    private String key;
    private String label;
    private List<String> keyParams = new ArrayList<>();
    private String link;
    private String linkKey;
    private List<String> linkKeyParams = new ArrayList<>();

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
        // Returns a copy, so edits to the returned list do not change this link.
        return Lists.newArrayList(keyParams);
    }

    public void addKeyParam(String keyParam) {
        this.keyParams.add(keyParam);
    }

    public void addKeyParams(List<String> keyParams) {
        // Appends every entry to the existing parameters instead of replacing them; a null list
        // makes addAll throw NullPointerException.
        this.keyParams.addAll(keyParams);
    }

    public String getLinkKey() {
        return linkKey;
    }

    public void setLinkKey(String linkKey) {
        this.linkKey = linkKey;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public List<String> getLinkKeyParams() {
        return Lists.newArrayList(linkKeyParams);
    }

    public void addLinkKeyParam(String linkKeyParam) {
        this.linkKeyParams.add(linkKeyParam);
    }

    public void addLinkKeyParams(List<String> linkKeyParams) {
        // Appends in the same way as addKeyParams, but to the link parameters.
        this.linkKeyParams.addAll(linkKeyParams);
    }

    // Builder reachable only through aServerLink because its constructor is private; each with
    // call stores or appends one value and returns the same builder, so parameters are added one
    // at a time.
    public static class ServerLinkBuilder implements Builder<ServerLink> {

        private String label;
        private String key;
        private List<String> keyParams = new ArrayList<>();
        private String link;
        private String linkKey;
        private List<String> linkKeyParams = new ArrayList<>();

        private ServerLinkBuilder() {
        }

        public static ServerLinkBuilder aServerLink() {
            return new ServerLinkBuilder();
        }

        public ServerLinkBuilder withLabel(String label) {
            this.label = label;
            return this;
        }

        public ServerLinkBuilder withKey(String key) {
            this.key = key;
            return this;
        }

        public ServerLinkBuilder withKeyParam(String keyParam) {
            this.keyParams.add(keyParam);
            return this;
        }

        public ServerLinkBuilder withLink(String link) {
            this.link = link;
            return this;
        }

        public ServerLinkBuilder withLinkKey(String linkKey) {
            this.linkKey = linkKey;
            return this;
        }

        public ServerLinkBuilder withLinkKeyParam(String linkKeyParam) {
            this.linkKeyParams.add(linkKeyParam);
            return this;
        }

        @Override
        public ServerLink build() {
            ServerLink serverLink = new ServerLink();
            serverLink.setLabel(label);
            serverLink.setKey(key);
            // addKeyParams copies the builder's entries, so the built link shares no list with
            // this builder and later with calls leave it unchanged.
            serverLink.addKeyParams(keyParams);
            serverLink.setLink(link);
            serverLink.setLinkKey(linkKey);
            serverLink.addLinkKeyParams(linkKeyParams);
            return serverLink;
        }
    }
}
