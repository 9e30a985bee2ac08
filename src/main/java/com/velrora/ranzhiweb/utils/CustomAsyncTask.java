package com.velrora.ranzhiweb.utils;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the main thread, then hands its result to the handler on the main thread.
 */
public abstract class CustomAsyncTask<T> extends AsyncTask<Void, Void, T>
{
    public interface OnPostExecuteHandler<T>
    {
        void onPostExecute(T result);
    }

    private final OnPostExecuteHandler<T> handler;

    public CustomAsyncTask(OnPostExecuteHandler<T> handler)
    {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(T result)
    {
        handler.onPostExecute(result);
    }
}
