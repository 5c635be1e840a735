/*
 * Exposes Tomcat settings kept in catalina.properties under the instance conf directory: keystore
 * password, type and location, the HTTPS and passthrough key aliases, and the HTTPS, passthrough
 * and admin ports. The file is loaded once in the constructor into a WatchedPropertyFile that
 * every accessor reads through. Only the passthrough and HTTPS ports have setters, which write
 * through the same object.
 */
package com.vmware.idm.config;

import com.tricipher.tacsag.common.Const;
import com.vmware.idm.util.WatchedPropertyFile;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class TomcatConfiguration  {

    private static final Logger logger = LogManager.getLogger(TomcatConfiguration.class);
    private static final String TOMCAT_KEYSTORE_PASSWORD_KEY = "nio-ssl.ssl.keystore.password";
    private static final String TOMCAT_KEYSTORE_TYPE_KEY = "nio-ssl.ssl.keystore.type";
    private static final String TOMCAT_KEYSTORE_LOCATION_KEY = "nio-ssl.ssl.keystore.location";
    private static final String TOMCAT_PASSTHROUGH_PORT_KEY = "https.passthrough.port";
    private static final String TOMCAT_HTTPS_PORT_KEY = "nio-ssl.https.port";
    private static final String TOMCAT_HTTPS_ALIAS_KEY = "nio-ssl.ssl.key.alias";
    private static final String TOMCAT_PASSTHROUGH_ALIAS_KEY = "ssl.passthrough.alias";
    private static final String TOMCAT_HTTPS_ADMIN_PORT_KEY = "https.admin.port";
    private static final Path TOMCAT_PROPERTIES_FILE = Paths.get(Const.idmInstanceDirectory, "conf","catalina.properties");
    /**
     * Left null when loading fails in the constructor; the error is only logged.
     */
    private WatchedPropertyFile catalinaProperties;

    public TomcatConfiguration() {
        try {
            catalinaProperties = WatchedPropertyFile.load(TOMCAT_PROPERTIES_FILE);
        } catch (Exception e) {
            logger.error("Failed to load tomcat properties file: " + e.getMessage());
        }
    }

    public String getKeystorePwd() {
        return catalinaProperties.getProperty(TOMCAT_KEYSTORE_PASSWORD_KEY);
    }

    public String getKeystoreType() {
        return catalinaProperties.getProperty(TOMCAT_KEYSTORE_TYPE_KEY);
    }

    public String getKeystoreLocation() {
        // A relative location is resolved against the instance directory: "conf/keystore" becomes
        // that directory plus "conf/keystore", while an absolute path is returned unchanged.
        Path location = Paths.get(catalinaProperties.getProperty(TOMCAT_KEYSTORE_LOCATION_KEY));
        if (!location.isAbsolute()) {
            location = Paths.get(Const.idmInstanceDirectory, location.toString());
        }
        return location.toString();
    }

    public int getPassthroughPort() {
        // 7443 is used when the property is absent. A stored value is read as an Integer.
        return catalinaProperties.getProperty(TOMCAT_PASSTHROUGH_PORT_KEY, 7443);
    }

    /**
     * The int goes straight to the property file object; an IOException from it reaches the
     * caller.
     */
    public void setPassthroughPort(int port) throws IOException {
        catalinaProperties.setProperty(TOMCAT_PASSTHROUGH_PORT_KEY, port);
    }

    public int getHttpsPort() {
        // 443 is used when the property is absent. The same Integer rule applies.
        return catalinaProperties.getProperty(TOMCAT_HTTPS_PORT_KEY, 443);
    }

    public void setHttpsPort(int port) throws IOException {
        catalinaProperties.setProperty(TOMCAT_HTTPS_PORT_KEY, port);
    }

    public String getPassthroughAlias() {
        return catalinaProperties.getProperty(TOMCAT_PASSTHROUGH_ALIAS_KEY);
    }

    public String getHttpsAlias() {
        return catalinaProperties.getProperty(TOMCAT_HTTPS_ALIAS_KEY);
    }

    /**
     * Returns the property key, not its value, for callers that need to refer to the passthrough
     * port setting by name.
     */
    public String getPassthroughPortProperty() {
        return TOMCAT_PASSTHROUGH_PORT_KEY;
    }

    /**
     * 8443 is used when the property is absent.
     */
    public int getAdminPort() {
        return catalinaProperties.getProperty(TOMCAT_HTTPS_ADMIN_PORT_KEY, 8443);
    }
}
