package com.dravevo.core.download.progress;

/**
 * done is true only on the final read, when the source reports its end.
 */
public interface ProgressListener {

    /**
     * @param progress 已经下载或上传字节数
     * @param total    总字节数
     * @param done     是否完成
     */
    void onProgress(long progress, long total, boolean done);
}
