package com.velrora.ranzhiweb.utils;

import android.graphics.Color;

import com.velrora.ranzhiweb.activities.MainActivity;

import org.xwalk.core.JavascriptInterface;

/**
 * Exposed to page scripts as "App".
 */
public class AppJsInteration
{
    private final MainActivity activity;

    public AppJsInteration(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Colours the toolbar and status bar, e.g. with "#3280fc". Scripts call it off the UI thread.
     */
    @JavascriptInterface
    public void setAccentColor(final String color)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setAccentColor(Color.parseColor(color));
            }
        });
    }
}
