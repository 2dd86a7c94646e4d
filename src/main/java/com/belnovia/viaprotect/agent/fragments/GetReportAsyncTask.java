/*
 * Fetches one response from a caller-given URL on a background thread, parses it into the
 * caller-given Type through ApiClient, and passes the result to the listener on the main thread.
 * Each request sends an If-Modified-Since header set to time zero, and any exception yields null.
 */
package com.belnovia.viaprotect.agent.fragments;

import android.os.AsyncTask;
import android.util.Log;

import com.belnovia.viaprotect.model.reponse.BaseResponse;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import sensors.ApiClient;
import sensors.Logger;

public class GetReportAsyncTask extends AsyncTask <Void, BaseResponse, BaseResponse>
{
    private GetReportResponseListener listener;
    private String url;
    private Throwable error;
    private Type responseType;

    public interface GetReportResponseListener
    {
        public void onResponse (BaseResponse response);
    }


    /**
     * url is requested unchanged and responseType selects what ApiClient parses into; listener
     * must be non-null, since deliverResult calls it directly.
     */
    public GetReportAsyncTask (GetReportResponseListener listener, Type responseType, String url)
    {
        this.url = url;
        this.responseType = responseType;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute ()
    {
        super.onPreExecute ();
    }

    @Override
    protected BaseResponse doInBackground (Void... params)
    {
        return fetchReport (params);
    }

    protected BaseResponse fetchReport (Void... params)
    {
        try
        {
            HashMap<String, String> headers = new HashMap <> ();
            // Time zero formats to the Unix epoch, so any resource changed since then counts as
            // modified.
            headers.put ("If-Modified-Since", formatHttpDate (0));
            Log.d("GetReport", "url=" + url);
            BaseResponse response = (BaseResponse) ApiClient.getInstance ().request(url, responseType, headers);
            Log.d("GetReport", response.toString());
            return response;
        }
        catch (Exception e)
        {
            Logger.error ("Error getting reports:" + e.getMessage (), e);
            error = e;
        }

        return null;
    }

    private String formatHttpDate (long dateTime )
    {
        // Locale.US keeps English day and month names, and the GMT zone set next is the zone HTTP
        // dates use.
        SimpleDateFormat dateFormatter = new SimpleDateFormat (
                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormatter.setTimeZone (TimeZone.getTimeZone ("GMT"));
        return dateFormatter.format (new Date (dateTime));
    }

    @Override
    protected void onPostExecute (BaseResponse r)
    {
        deliverResult (r);
    }

    /**
     * Runs on the main thread; response is null when fetchReport caught an exception.
     */
    protected void deliverResult (BaseResponse response)
    {
        listener.onResponse(response);
    }
}
