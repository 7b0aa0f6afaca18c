package com.dravevo.core.ui.client;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Common parent of the SDK's resource clients.
 */
public class BaseUiClient extends XWalkResourceClient {

    BaseUiClient(XWalkView webView) {
        super(webView);
    }
}
