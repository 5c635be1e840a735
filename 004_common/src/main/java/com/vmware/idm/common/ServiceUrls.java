package com.vmware.idm.common;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * This class helps constructing service url.
 *
 */
public final class ServiceUrls {

    public static final String DOT = ".";
    public static final String REGEX_DOT = "\\.";
    private static final String IDM_SERVICE_NAME = "idm";

    private ServiceUrls(){};

    /**
     * this is a convenience wrapper for
     * {@link #deriveBaseUrlWithNewTenant(String, String, Optional)} and will use the request tenant
     */
    public static String deriveBaseUrl(String requestUrl, String newServiceName) {
        return deriveBaseUrlWithNewTenant(requestUrl, newServiceName, Optional.empty());
    }

    /**
     * Derives a valid service url from another IDM service url
     *
     * @param requestUrl a service url of the service making the request
     *        the protocol of this url is used for the new url
     * @param newServiceName new service name to be part of generated uri
     * @param newTenantName new tenant name. Can be empty, if so, the request tenant is used.
     * @return base url String, based upon request url with new service name and tenant.
     */
    public static String deriveBaseUrlWithNewTenant(
            String requestUrl, String newServiceName, Optional<String> newTenantName) {

        Preconditions.checkArgument(StringUtils.isNotBlank(requestUrl), "Must provide requestUrl");
        Preconditions.checkArgument(newTenantName != null);
        Preconditions.checkArgument(StringUtils.isNotBlank(newServiceName), "Must provide newServiceName");

        if (newTenantName.isPresent()) {
            Preconditions.checkArgument(StringUtils.isNotBlank(newTenantName.get()),
                    "If newTenantName is provided, it must be non-blank");
        }

        URI uri = null;
        try {
            uri = new URI(requestUrl);
        } catch (URISyntaxException e) {
            // Parse errors surface as IllegalArgumentException, the same type the precondition
            // checks throw.
            throw new IllegalArgumentException(e);
        }

        String scheme = uri.getScheme();
        // URI.getPort returns -1 when the URL has no port, so the port is then left out of the new
        // URL.
        Optional<Integer> port = uri.getPort() > 0 ? Optional.of(uri.getPort()) : Optional.empty();

        // uri.getHost() is null for a URL without a host, which fails the requestHost check.
        String host = deriveHostWithNewTenant(uri.getHost(), newServiceName, newTenantName);
        return buildBaseUrl(scheme, port, host);
    }

    /**
     * this is a convenience wrapper for
     * {@link #deriveHostWithNewTenant(String, String, Optional)} and will use the request tenant
     */
    public static String deriveHost(String requestHost, String newServiceName) {
        return deriveHostWithNewTenant(requestHost, newServiceName, Optional.empty());
    }

    /**
     * Derives a valid service host from another IDM service host
     *
     * @param requestHost a service host of the service making the request
     * @param newServiceName new service name to be part of generated uri.
     * @param newTenantName new tenant name. Can be empty, if so, the request tenant is used.
     * @return base host String, based upon request host with new service name and tenant.
     */
    public static String deriveHostWithNewTenant(
            String requestHost, String newServiceName, Optional<String> newTenantName) {

        Preconditions.checkArgument(StringUtils.isNotBlank(requestHost), "Must provide requestHost");
        Preconditions.checkArgument(StringUtils.isNotBlank(newServiceName), "Must provide newServiceName");
        Preconditions.checkArgument(newTenantName != null);

        if (newTenantName.isPresent()) {
            Preconditions.checkArgument(StringUtils.isNotBlank(newTenantName.get()),
                    "If newTenantName is provided, it must be non-blank");
        }

        // orElse evaluates getTenantFromHost even when a new tenant is given, so requestHost must
        // still have 3 or 4 dot-separated parts or this throws IllegalArgumentException.
        String tenant = newTenantName.orElse(getTenantFromHost(requestHost));
        // The idm service (any case) gets no service label of its own, so its host is just tenant
        // plus domain.
        Optional<String> service = IDM_SERVICE_NAME.equalsIgnoreCase(newServiceName) ?
                Optional.empty() : Optional.of(newServiceName);
        // Only the last two labels are kept, so any extra labels between service and domain are
        // dropped.
        String domain = getDomainFromHost(requestHost);

        // For example, host "t1.auth.example.com" with service "mail" and tenant "t2" gives
        // "t2.mail.example.com"; with service "idm" it gives "t2.example.com".
        return tenant + DOT + service.map(s -> s+DOT).orElse("") + domain;
    }

    /**
     * Extract the tenant name from a service host
     *
     * @param host url host
     * @return tenant
     */
    public static String getTenantFromHost(String host) {
        Preconditions.checkArgument(StringUtils.isNotBlank(host), "Must provide host");

        String[] tokens = host.split(REGEX_DOT);
        // Three parts is tenant.domain.tld and four is tenant.service.domain.tld; String.split
        // drops trailing empty parts, so a trailing dot does not count.
        Preconditions.checkArgument(tokens.length >= 3, "host must have 3-4 parts to contain a tenant.");
        Preconditions.checkArgument(tokens.length <= 4, "host must have 3-4 parts to contain a tenant.");

        return tokens[0];
    }

    /**
     * Extract the domain name from a service host
     *
     * @param host url host
     * @return either the last 2 domains, or indeed just the last one
     */
    public static String getDomainFromHost(String host) {
        Preconditions.checkArgument(StringUtils.isNotBlank(host), "Must provide host");

        String[] tokens = host.split(REGEX_DOT);

        // A host with one label is returned as it is.
        String domain = tokens[tokens.length - 1];
        if (tokens.length >= 2) {
            domain = tokens[tokens.length - 2] + DOT + domain;
        }

        return domain;
    }

    /**
     * Extract the service name from a service host. The host must have 4 parts,
     * otherwise an IllegalArgumentException is thrown.
     * Example:
     * getServiceFromHost('tenant.service.domain.com') will return 'service'.
     */
    public static String getServiceFromHost(String host) {
        Preconditions.checkArgument(StringUtils.isNotBlank(host), "Must provide host");

        String[] tokens = host.split(REGEX_DOT);
        Preconditions.checkArgument(tokens.length == 4, "host must have 4 parts to contain a tenant.");
        return tokens[1];
    }

    public static boolean isServiceInHost(String host) {
        Preconditions.checkArgument(StringUtils.isNotBlank(host), "Must provide host");

        String[] tokens = host.split(REGEX_DOT);
        // Only a four-part host carries a service label.
        return tokens.length == 4;
    }

    static String buildBaseUrl(String scheme, Optional<Integer> port, String host) {
        Preconditions.checkArgument(StringUtils.isNotBlank(scheme), "Must provide scheme");
        Preconditions.checkArgument(port != null);
        Preconditions.checkArgument(StringUtils.isNotBlank(host), "Must provide host");
        if (port.isPresent()) {
            Preconditions.checkArgument(port.get() > 0);
        }

        UriBuilder uriBuilder = UriBuilder.fromUri("")
                .scheme(scheme)
                .host(host);
        port.ifPresent(uriBuilder::port);
        return uriBuilder.build().toString();
    }
}
