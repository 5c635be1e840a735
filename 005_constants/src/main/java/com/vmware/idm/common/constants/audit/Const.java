/*
 * Shared string constants: two outcome words, success and failure, and key names for a message, an
 * object's type, action and id, the acting user's name, source IP, new and old values, and failure
 * text.
 */
package com.vmware.idm.common.constants.audit;

public class Const {
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String MESSAGE = "message";
    public static final String OBJECT_TYPE = "objectType";
    public static final String OBJECT_ACTION = "objectAction";
    public static final String ACTOR_USER_NAME = "actorUserName";
    public static final String OBJECT_ID = "objectId";
    public static final String SOURCE_IP = "sourceIp";
    public static final String VALUES= "values";
    public static final String OLD_VALUES= "oldValues";
    public static final String FAILURE_MESSAGE= "failureMessage";
}
