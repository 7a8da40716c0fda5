/*
 * Builds the URL for a JSON API call and inherits the fetching and reporting from JsonFetchTask.
 * newBuilder takes the required context, listener and endpoint path, and optional setters add a
 * page, progress bar, base URL, suffix and newest flag. build passes the builder to the protected
 * constructor, which copies its values. The URL itself is worked out each time getUrl is called.
 */
package org.telvatra.app.comm;

import android.content.Context;
import android.widget.ProgressBar;

import org.telvatra.app.JsonLoadCallback;

public class ApiRequestTask extends JsonFetchTask
{
    protected String endpointPath;
    protected String suffix;
    protected String baseUrl;
    protected boolean newest;

    protected ApiRequestTask(Builder builder)
    {
        // this(...) has to be the first statement, so the values the superclass constructor does
        // not take are assigned after it.
        this(builder.context, builder.listener, builder.page, builder.progressBar, builder.suffix);
        this.endpointPath = builder.endpointPath;
        this.newest = builder.newest;
        this.baseUrl = builder.baseUrl;
    }
    
    private ApiRequestTask(Context context, JsonLoadCallback callback, int page, ProgressBar bar, String suffix){
        super(context,callback,page,bar);
        this.suffix = suffix;
    }
    
    public static Builder newBuilder(Context context, JsonLoadCallback listener, String endpointPath)
    { return new Builder(context, listener, endpointPath); }

    @Override
    protected String getPageUrlFormat() { return null; }

    @Override
    public String buildUrl()
    {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (suffix != null) sb.append("."+suffix);
        sb.append(newest ? ".newest.json" : ".json");
        return sb.toString();
    }

    /**
     * A page of -1 means no page and uses buildUrl. Otherwise the page number takes the place of
     * the newest part, so suffix "x" with page 2 gives base + ".x.2.json", and no suffix gives
     * base + ".2.json".
     */
    @Override
    public String getUrl() {
        if(page == -1) return String.format(buildUrl());
        else {
            if(suffix != null){
                return getBaseUrl()+"."+suffix+"."+page+".json";
            }else {
                return getBaseUrl() + "." + page + ".json";
            }
        }
    }
    public String getEndpointPath() { return endpointPath; }
    /**
     * A base URL set on the builder takes priority; otherwise the URL is the fixed API root
     * followed by the endpoint path.
     */
    public String getBaseUrl()
    {
        if (baseUrl != null)
            return baseUrl;
        else
            return "https://phone-app.research.example/api/phone/1.0/" + getEndpointPath();
    }

    public static final class Builder
    {
        private Context context;
        private JsonLoadCallback listener;
        private String endpointPath;

        /**
         * -1 is the no-page value that getUrl checks for; newest stays on unless setNewest turns
         * it off.
         */
        private int page = -1;
        private ProgressBar progressBar;
        private String baseUrl;
        private String suffix;
        private boolean newest = true;

        private Builder(Context context, JsonLoadCallback listener, String endpointPath)
        {
            this.context = context;
            this.listener = listener;
            this.endpointPath = endpointPath;
        }

        public ApiRequestTask build()
        { return new ApiRequestTask(this); }

        public Builder setPage(int page) { this.page = page; return this; }
        public Builder setProgressBar(ProgressBar progressBar) { this.progressBar = progressBar; return this; }
        public Builder setBaseUrl(String url) { this.baseUrl = url; return this; }
        public Builder setNewest(boolean onOff) { this.newest = onOff; return this; }
        public Builder setSuffix(String suffix) { this.suffix = suffix; return this; }
    }
}
