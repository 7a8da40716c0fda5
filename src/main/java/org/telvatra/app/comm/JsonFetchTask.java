/*
 * Fetches a JSON object over HTTP on a background thread and reports the outcome to a
 * JsonLoadCallback. onPreExecute tells the listener the load has begun. doInBackground then asks
 * getUrl for the address and runs fetchJson, which uses readStream to collect the body. While
 * reading, readStream publishes download percentages, which onProgressUpdate puts on the optional
 * ProgressBar. The failed flag and the progress field are written by the background steps and read
 * on the UI thread by onPostExecute and onProgressUpdate. Subclasses supply buildUrl and
 * getPageUrlFormat to shape the URL.
 */
package org.telvatra.app.comm;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.telvatra.app.JsonLoadCallback;
import org.telvatra.app.RandApp;
import org.telvatra.app.util.CloseUtils;
import org.telvatra.app.util.Logger;

public abstract class JsonFetchTask extends AsyncTask<Void, Void, JSONObject>
{
    private static final String TAG = JsonFetchTask.class.getSimpleName();

    private String query;
    private String filter;
    private ProgressBar progressBar;
    private int progress = 0;
    private boolean failed = false;
    /**
     * Held weakly so that a running task does not keep the listener alive; each callback is
     * skipped once the listener has been collected.
     */
    private final WeakReference<JsonLoadCallback> listenerRef;
    /**
     * -1 means no page, and getUrl then uses buildUrl.
     */
    public int page = -1;

    public JsonFetchTask(Context context, JsonLoadCallback listener)
    {
        listenerRef = new WeakReference<>(listener);
    }

    public JsonFetchTask(Context context, JsonLoadCallback listener, int page)
    {
        this(context, listener);
        this.page = page;
    }

    public JsonFetchTask(Context context, JsonLoadCallback listener, int page, ProgressBar bar)
    {
        this(context, listener, page);
        this.progressBar = bar;
    }

    // Uses utf-8 encoded version of our query params
    public JsonFetchTask(Context context, JsonLoadCallback listener, int page, String query, String filter, ProgressBar bar)
    {
        this(context, listener);

        this.page = page;
        this.query = query;
        this.filter = filter;

        this.progressBar = bar;
    }

    /**
     * Read the stream and return JSON contents
     */
    private String readStream(long contentLength, InputStream inputStream)
    {
        try
        {
            final int IO_BUFFER_SIZE = 1024;
            byte[] bytes = new byte[IO_BUFFER_SIZE];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(IO_BUFFER_SIZE);

            int count;
            int totalRead = 0;

            // Each chunk updates progress as a share of contentLength, so 512 of 2048 bytes gives
            // 25. When more arrives than expected, such as past fetchJson's 1024 estimate or with
            // a length of 0, progress is held at 100, which also keeps the division from running
            // on a zero length.
            while((count = inputStream.read(bytes)) != -1)
            {
                totalRead += count;
                baos.write(bytes, 0, count);
                // Clamp progress when the content length is too small
                if (totalRead > contentLength) progress = 100;
                else progress = (int) (100 * ((float)totalRead / contentLength));
                publishProgress();
            }
            byte[] byteArray = baos.toByteArray();

            // Bytes are decoded only once the whole body is in, so a multi-byte character split
            // across two chunks still decodes correctly.
            return new String(byteArray, "UTF8");
        }

        catch (IOException ioe)
        {
            Logger.error(TAG, "Error downloading file", ioe);
            markFailed(ioe.getMessage());
        }
        finally
        {
            closeStream(inputStream);
        }

        // Reached only after an IOException; fetchJson turns this empty string into {} while
        // failed stays set.
        return "";
    }
    
    private JSONObject fetchJson(String url)
    {
        JSONObject json;

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        Request request = builder.build();
        Response response = null;
        
        InputStream inputStream;
        long contentLength;
        try {
            response = RandApp.getInstance().getHttpClient().newCall(request).execute();
            inputStream = response.body().byteStream();
    
            // Integer division groups status codes by hundreds, so 404 gives 4 and 503 gives 5;
            // all other codes go on to be read.
            int httpStatusGroup = response.code() / 100;
            if (httpStatusGroup == 4 || httpStatusGroup == 5) {
                Logger.error(TAG, "Http Status Code: " + response.code() + " for request " + url);
                markFailed("An error was encountered retrieving data from the server.");
        
                CloseUtils.closeBody(response);
        
                return null;
            }
            contentLength = response.body().contentLength();
            Logger.debug(TAG, "Content length: "+contentLength);
    
            // OkHttp reports -1 when the length is unknown; 1024 is used instead so a percentage
            // can still be computed, reaching 100 after the first kilobyte.
            if(contentLength == -1){
                contentLength = 1024;
            }
        }catch (IOException ioe)
        {
            Logger.error(TAG, "Error creating URL Connection", ioe);
            markFailed(ioe.getMessage());
            CloseUtils.closeBody(response);
            return null;
        }

        // The read happens outside the try block, so read errors are handled inside readStream
        // rather than here.
        String jsonString = readStream(contentLength, inputStream);

        CloseUtils.closeBody(response);

        try
        {
            // An empty body becomes an empty object and does not set failed. A read error has set
            // failed in readStream, which then returns "".
            if (jsonString.equals(""))
                jsonString = "{}";
            json = new JSONObject(jsonString);
        }
        catch (JSONException jse)
        {
            Logger.error(TAG, "Data retrieved was not valid JSON", jse);
            markFailed(jse.getMessage());
            json = null;
        }

        // Ensures every null result is paired with failed set, which onPostExecute relies on when
        // it picks its callbacks.
        if (json == null && !failed)
            markFailed("Unknown Error Encountered");

        return json;
    }

    private void closeStream(InputStream inputStream)
    {
        if (inputStream == null) return;

        try { inputStream.close(); }
        catch (IOException ioe)
        {
            Logger.debug(TAG, "Error closing input stream", ioe);
        }
    }

    private void markFailed(String message)
    {
        // The message itself is not kept
        failed = true;
    }

    /**
     * Subclasses return the URL used when no page is set, and a format string that is filled with
     * the page number, or with query, page and filter.
     */
    protected abstract String buildUrl();
    protected abstract String getPageUrlFormat();

    @Override
    protected void onPreExecute()
    {
        JsonLoadCallback listener = listenerRef.get();
        if (listener != null)
            listener.onLoadStarted(getUrl());
    }

    @Override
    protected JSONObject doInBackground(Void... voids)
    {
        // getUrl is worked out again here and in both UI-thread callbacks, so its inputs have to
        // stay unchanged while the task runs.
        String urlString = getUrl();
        return fetchJson(urlString);
    }

    @Override
    protected void onProgressUpdate(Void... param)
    {
        // With no bar given, progress is still calculated but not shown.
        if (progressBar == null) return;
        progressBar.setProgress(progress);
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
        JsonLoadCallback listener = listenerRef.get();
        String urlString = getUrl();

        // On success onLoadFinished is sent before onJsonReceived. Result is not null here,
        // because every null result comes with failed set.
        if (failed)
        {
            if (listener != null)
                listener.onLoadError(urlString);
        }
        else{
            if (listener != null){
                listener.onLoadFinished(urlString);
                if(result != null){
                    listener.onJsonReceived(result);
                }
            }
        }
    }
    /**
     * With both query and filter set, each value is URL-encoded, so query "a b", page 2 and filter
     * "x" give "?query=a+b&page=2&filter[]=x". Otherwise a page of -1 selects buildUrl, and any
     * other page fills the subclass format.
     */
    public String getUrl(){
        if(query != null && filter != null){
            try {
                 return new StringBuilder("https://search.research.example/app/").
                    append("?query=").append(URLEncoder.encode(query,"utf-8")).
                    append("&page=").append(URLEncoder.encode(String.valueOf(page),"utf-8")).
                    append("&filter[]=").append(URLEncoder.encode(filter,"utf-8")).toString();
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
                // This fallback fills the subclass format with query, page and filter, in that
                // order.
                return String.format(getPageUrlFormat(),query,page,filter);
            }
        }else if(page == -1) {
            return buildUrl();
        }else{
            return String.format(getPageUrlFormat(), page);
        }
    }
}
