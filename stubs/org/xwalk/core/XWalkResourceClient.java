/*
 * Stand-in for the org.xwalk.core web runtime's resource client: the load callbacks that
 * XWalkView reports to; each does nothing unless overridden.
 */
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    /** Asked when a page follows a link; true keeps the view from loading it. */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
