/*
 * Browser adapter that adds nothing of its own and inherits all behavior from BaseBrowserAdapter.
 */
package com.brinedor.videoPlayer.browser;

public class NetworkBrowserAdapter extends BaseBrowserAdapter {

    public NetworkBrowserAdapter(BaseBrowserFragment fragment) {
        super(fragment);
    }
}
