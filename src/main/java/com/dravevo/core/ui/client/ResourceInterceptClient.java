/*
 * Answers any resource load whose URL ends in "_init.js" with the bundled "empty" asset, served
 * under the MIME type looked up for that URL. Before deferring to the parent client, it also
 * reports each URL passed to shouldOverrideUrlLoading to the inherited callback.
 */
package com.dravevo.core.ui.client;

import com.dravevo.core.utils.MimeTypeUtils;

import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public final class ResourceInterceptClient extends CallbackUiClient {
    public ResourceInterceptClient(XWalkView view, NavigationCallback callback) {
        super(view, callback);
    }

    @Override
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.endsWith("_init.js")) {
            String mime = MimeTypeUtils.getMimeType(view.getContext(), url);
            try {
                return super.createXWalkWebResourceResponse(mime, "UTF-8",
                        view.getContext().getAssets().open("empty"));
            } catch (Exception e) {
            }
        }
        // This is reached when the URL doesn't match or when opening the asset throws, and the
        // parent client then decides how to load it.
        return super.shouldInterceptLoadRequest(view, request);
    }


    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        if(callback != null ) {
            callback.recordUrl(url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
