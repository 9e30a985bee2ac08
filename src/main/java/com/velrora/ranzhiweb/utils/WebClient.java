/*
 * Maps each view callback to MainActivity: a load start hides any message and marks the page
 * started, progress goes to the progress bar, a finish ends loading and then takes the view's
 * title, and an error shows its description. Links are only filtered after setEntry; with no entry
 * every link stays in the view.
 */
package com.velrora.ranzhiweb.utils;

import android.content.Intent;
import android.net.Uri;

import com.velrora.ranzhiweb.activities.MainActivity;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Passes the web view's load events on to MainActivity, and sends links to other hosts than the
 * entry's to the system's browser.
 */
public class WebClient extends XWalkResourceClient
{
    private final MainActivity activity;
    private WebEntry entry;

    public WebClient(MainActivity activity, XWalkView view)
    {
        super(view);
        this.activity = activity;
    }

    public void setEntry(WebEntry entry)
    {
        this.entry = entry;
    }

    @Override
    public void onLoadStarted(XWalkView view, String url)
    {
        activity.hideMessage();
        activity.onPageStarted();
    }

    @Override
    public void onProgressChanged(XWalkView view, int progressInPercent)
    {
        activity.setProgressBar(progressInPercent);
    }

    @Override
    public void onLoadFinished(XWalkView view, String url)
    {
        activity.onPageFinished();
        activity.setTitle(view.getTitle());
    }

    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl)
    {
        activity.showErrorMessage(description);
    }

    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url)
    {
        String host = Uri.parse(url).getHost();
        if (entry != null && host != null && !host.equals(entry.getAddress().getHost())) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }
}
