package com.vmware.idm.common.constants;

import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

/**
 * Every value below is fixed when this class is first loaded, so system properties set after that
 * are not picked up.
 */
@SuppressWarnings("checkstyle:FinalClass")
public class Const {
	/**
	 * True if the platform on which the common module is running on is windows.
	 */
	public static final boolean isWindowsDeployment = SystemUtils.IS_OS_WINDOWS;

	/**
	 * The idm install directory property name
	 */
	public static final String INSTALL_DIRECTORY_PROPERTY = "vmware.idm.install.dir";

	/**
	 * Default install directory.
	 */
	public static final String DEFAULT_INSTALL_DIRECTORY = "/usr/local/horizon";

	/**
	 * Install directory.
	 */
	public static final String idmInstallDirectory = System.getProperty(INSTALL_DIRECTORY_PROPERTY, DEFAULT_INSTALL_DIRECTORY);

	/**
	 * Look for runtime config properties file in the conf directory
	 */
	public static final String confDirectory = Paths.get(idmInstallDirectory, "conf").toString();
	/**
	 * With the default install directory on Unix this resolves to
	 * /usr/local/horizon/conf/runtime-config.properties.
	 */
	public static final String runtimeConfigProperties = Paths.get(confDirectory, "runtime-config.properties").toString();
	
	/**
	 * The port is kept as a string, and the property value is not checked to be a number.
	 */
	public static final String HTTP_PORT_PROPERTY = "http.port";

	/**
	 * Default port number
	 */
	public static final String DEFAULT_HTTP_PORT = "8080";
	
	/**
	 * Port number
	 */
	public static final String HTTP_PORT = System.getProperty(HTTP_PORT_PROPERTY, DEFAULT_HTTP_PORT);
	
	public static final String TRUE = "true";
	public static final String FALSE = "false";
}
