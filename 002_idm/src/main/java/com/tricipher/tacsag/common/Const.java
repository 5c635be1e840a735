package com.tricipher.tacsag.common;

import java.nio.file.Paths;

/**
 * Appliance locations used by the Tomcat components, derived from
 * {@link com.vmware.idm.common.constants.Const} when this class is first loaded.
 */
public class Const {

    //Determines if the current deployment is Windows or not
    public static final boolean isWindowsDeployment = com.vmware.idm.common.constants.Const.isWindowsDeployment;

    //The appliance scripts, under the install directory
    public static final String scriptDirectory =
            Paths.get(com.vmware.idm.common.constants.Const.idmInstallDirectory, "scripts").toString();

    //Property Tomcat sets to its instance directory
    public static final String CATALINA_BASE_PROPERTY = "catalina.base";

    //The Tomcat instance directory, or the install directory outside Tomcat
    public static final String idmInstanceDirectory =
            System.getProperty(CATALINA_BASE_PROPERTY, com.vmware.idm.common.constants.Const.idmInstallDirectory);
}
