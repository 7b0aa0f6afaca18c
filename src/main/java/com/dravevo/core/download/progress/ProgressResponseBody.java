/*
 * Wraps an OkHttp response body so that each read through its source reports the running byte
 * count to a ProgressListener. Length and media type pass straight through to the wrapped body.
 * source() builds the counting, buffered source once and returns that same instance afterwards, so
 * a caller reading in chunks sees one growing total.
 */
package com.dravevo.core.download.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // The source is cached because each call to wrapSource starts a new counter at zero.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // At end of stream super.read returns -1, which is not added, so the last call
                // repeats the total with done set to true. For an 8192-byte body, reads of 8192
                // and then -1 report (8192, 8192, false) and then (8192, 8192, true). The total is
                // whatever the wrapped body reports, which OkHttp gives as -1 when the length is
                // unknown.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                if (progressListener != null) {
                    progressListener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }
}
