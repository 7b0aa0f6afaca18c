package com.dravevo.core.common;

/**
 * SDK error whose message is shown to the user as it is.
 */
public class XCloudException extends Exception {

    public XCloudException(String message) {
        super(message);
    }
}
