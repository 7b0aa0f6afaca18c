package com.dravevo.core.common;

/**
 * Result of an SDK operation without data.
 */
public interface Callback {
    void success();

    void error(String msg);
}
