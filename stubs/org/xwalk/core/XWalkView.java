/*
 * Stand-in for the org.xwalk.core web runtime's view, which no registry here serves. It renders
 * nothing and runs no scripts: load() fetches the page over HTTP with the runtime's cookies, keeps its
 * URL and <title> and reports to the resource client as the runtime does.
 */
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XWalkView extends FrameLayout {
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final XWalkNavigationHistory history = new XWalkNavigationHistory(this);
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;
    private String url;
    private String title;
    private int loadId;
    private boolean loading;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The content argument is ignored here, while the runtime loads given content instead of
     * fetching the URL.
     */
    public void load(String url, String content) {
        history.add(url);
        fetch(url);
    }

    /** Loads pageUrl without touching the history and reports the outcome on the main thread. */
    void fetch(String pageUrl) {
        int id = ++loadId;
        url = pageUrl;
        loading = true;
        resourceClient.onLoadStarted(this, pageUrl);
        new Thread(() -> {
            String pageTitle = null;
            String error = null;
            try {
                URI uri = new URI(pageUrl);
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                for (String cookie : XWalkCookieManager.STORE.get(uri, new HashMap<>()).get("Cookie")) {
                    connection.addRequestProperty("Cookie", cookie);
                }
                XWalkCookieManager.STORE.put(uri, connection.getHeaderFields());
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                Matcher matcher = TITLE.matcher(in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
                pageTitle = matcher.find() ? matcher.group(1).trim() : null;
            } catch (Exception e) {
                error = e.toString();
            }
            String loadedTitle = pageTitle;
            String loadError = error;
            mainHandler.post(() -> {
                if (id == loadId) {
                    title = loadedTitle;
                    loading = false;
                    resourceClient.onProgressChanged(this, 100);
                    if (loadError != null) {
                        resourceClient.onReceivedLoadError(this, -1, loadError, pageUrl);
                    }
                    resourceClient.onLoadFinished(this, pageUrl);
                }
            });
        }).start();
    }

    /**
     * The mode is ignored here, unlike the runtime, which can reload bypassing its cache.
     */
    public void reload(int mode) {
        fetch(url);
    }

    public void stopLoading() {
        if (loading) {
            loadId++;
            loading = false;
            resourceClient.onLoadFinished(this, url);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    /**
     * Clears nothing in this stub; the runtime empties its cache.
     */
    public void clearCache(boolean includeDiskFiles) {
    }

    public void clearFormData() {
    }

    public void resumeTimers() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onDestroy() {
    }
}
