package com.vmware.idm.common.constants;

import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

/**
 * Constants used throughout this codebase
 *
 */
public class Const {

    //Determines if the current deployment is Windows or not
    public static final boolean isWindowsDeployment = SystemUtils.IS_OS_WINDOWS;

    //Property used to determine the install directory
    public static final String INSTALL_DIRECTORY_PROPERTY = "vmware.idm.install.dir";

    //Default install directory
    public static final String DEFAULT_INSTALL_DIRECTORY = "/usr/local/horizon";

    //Install directory based upon the property above, or default if not supplied
    public static final String idmInstallDirectory = System.getProperty(INSTALL_DIRECTORY_PROPERTY, DEFAULT_INSTALL_DIRECTORY);

    //The directory where configuration is located
    public static final String confDirectory = Paths.get(idmInstallDirectory, "conf").toString();

    //The runtime configuration for IDM
    public static final String runtimeConfigProperties = Paths.get(confDirectory, "runtime-config.properties").toString();

    //HTTP PORT Property
    public static final String HTTP_PORT_PROPERTY = "http.port";

    //HTTP Default Port
    public static final String DEFAULT_HTTP_PORT = "8080";

    //This system's HTTP port
    public static final String HTTP_PORT = System.getProperty(HTTP_PORT_PROPERTY, DEFAULT_HTTP_PORT);

}
