package com.velrora.ranzhiweb.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * The address of a web office server, and its version once the server has confirmed it.
 */
public class WebEntry implements Cloneable
{
    private URL address;
    private String version;
    private CustomAsyncTask<String> remoteTask;

    public WebEntry()
    {
    }

    public WebEntry(String address, String version)
    {
        setAddress(address);
        this.version = version;
    }

    /**
     * Text without a scheme gets "http://" in front. Text that makes no URL with a host leaves the
     * address null. A new address is not confirmed yet, so the version is cleared.
     */
    public void setAddress(String text)
    {
        version = null;
        if (!text.contains("://")) {
            text = "http://" + text;
        }
        try {
            URI uri = new URI(text);
            address = uri.getHost() != null ? uri.toURL() : null;
        } catch (URISyntaxException | MalformedURLException e) {
            address = null;
        }
    }

    public URL getAddress()
    {
        return address;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isValid()
    {
        return !TextUtils.isEmpty(version);
    }

    /**
     * Asks the server for its config in the background. Afterwards, on the main thread, the entry
     * holds the version the server reported (null when there is none) and the handler runs.
     */
    public void validFromRemote(CustomAsyncTask.OnPostExecuteHandler<String> handler)
    {
        final String configUrl = address.toString().replaceAll("/+$", "") + "/index.php?mode=getconfig";
        remoteTask = new CustomAsyncTask<String>(handler) {
            @Override
            protected String doInBackground(Void... params)
            {
                return fetchVersion(configUrl);
            }

            @Override
            protected void onPostExecute(String result)
            {
                version = result;
                super.onPostExecute(result);
            }
        };
        remoteTask.execute();
    }

    public void cancelRemoteTask()
    {
        if (remoteTask != null) {
            remoteTask.cancel(true);
            remoteTask = null;
        }
    }

    private static String fetchVersion(String configUrl)
    {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(configUrl).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                return new JSONObject(body).optString("version", null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException | NoSuchElementException e) {
            return null;
        }
    }

    @Override
    public WebEntry clone()
    {
        try {
            return (WebEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
