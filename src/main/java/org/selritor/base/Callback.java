/*
 * Base for result callbacks invoked from native code; the native entry points box boolean and int
 * results and pass every value on to the subclass's onResult.
 */
package org.selritor.base;

import org.selritor.base.annotations.CalledByNative;

public abstract class Callback<T> {
    @CalledByNative
    private void onResultFromNative(Object result) {
        // The cast to T is unchecked here, so the native side must pass a value of the subclass's
        // type.
        onResult((T)result);
    }

    @CalledByNative
    private void onResultFromNative(boolean result) {
        onResult((T)Boolean.valueOf(result));
    }

    @CalledByNative
    private void onResultFromNative(int result) {
        onResult((T)Integer.valueOf(result));
    }

    public abstract void onResult(T result);
}
