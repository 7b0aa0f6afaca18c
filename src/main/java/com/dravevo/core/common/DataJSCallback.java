package com.dravevo.core.common;

/**
 * Result of an SDK operation carrying JSON text for the page.
 */
public interface DataJSCallback {
    void success(String data);

    void error(String msg);
}
