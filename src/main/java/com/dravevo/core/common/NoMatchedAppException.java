package com.dravevo.core.common;

/**
 * No site config matched the URL; the page is then loaded without an adapter.
 */
public class NoMatchedAppException extends XCloudException {

    public NoMatchedAppException(String message) {
        super(message);
    }
}
