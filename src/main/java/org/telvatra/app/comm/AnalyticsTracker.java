/*
 * Sends app usage events to the Adobe Mobile Analytics library, turning each user action into a
 * named action with a small map of string fields. Page views are timed: trackPage starts the
 * PAGE_VIEW timed action, a failed load adds the error message to it, and trackPageFinished ends
 * it, so a page's start call has to come before its end. Media playback is reported as a play
 * action and as percentage milestones, with each media URL shortened to an id by mediaIdFromUrl.
 * Action and field names come from the private constant classes at the bottom of the class.
 */
package org.telvatra.app.comm;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.adobe.mobile.Analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker
{
    public AnalyticsTracker(Context appContext)
    {
        attachContext(appContext);
    }

    public void attachContext(Context appContext)
    {
    }

    /**
     * Ends the PAGE_VIEW timed action that sendPageView started, sending no extra fields with the
     * end call.
     */
    public void trackPageFinished(String url)
    {
        Analytics.trackTimedActionEnd(EventName.PAGE_VIEW, null);
    }
    
    public void trackSectionSelected(int position)
    {
        // Position 0 maps to "Research Areas", and every other position, negatives included, maps
        // to "All Topics".
        String name = position == 0 ? "Research Areas" : "All Topics";

        Map<String,String> args = new HashMap<>();
        args.put(Param.SECTION_NAME, name);
        Analytics.trackAction(EventName.Research.SECTION_SELECTED,
            (Map)args);
    }

    public void trackPage(String url)
    {
        sendPageView(url);
    }

    /**
     * Reduces a media URL to an id in three steps: the first "/vod/" in the path is removed, then
     * the first match of ".m3u8" (a regex, so its dot matches any character), then every slash
     * becomes an underscore. For example, path "/vod/news/clip.m3u8" becomes "news/clip.m3u8",
     * then "news/clip", then "news_clip". A path without "/vod/" keeps its leading slash, so
     * "/a/b.m3u8" gives "_a_b".
     */
    public String mediaIdFromUrl(String url)
    {
        return Uri.parse(url).getPath().replaceFirst("/vod/", "")
            .replaceFirst(".m3u8", "").replaceAll("\\/", "_");
    }

    /**
     * Starts the PAGE_VIEW timed action with the URL as its field. The matching end comes from
     * trackPageFinished, either called directly or through trackFailingUrl or trackFailedLoad.
     */
    private void sendPageView(String url)
    {
        Map fields = new HashMap();
        fields.put(Param.URL, url);
        Analytics.trackTimedActionStart(EventName.PAGE_VIEW, fields);
    }
        
        public void trackCartAdd(String url)
        {
            Map fields = new HashMap();
            fields.put(Param.URL, url);
            Analytics.trackAction(EventName.SHOPPING_CART_ADD,
                fields);
        }
        
        /**
         * Only the error description goes into the fields; the URL is not among them. The page view
         * is then finished; the marker "failed_load_error" it passes is not sent.
         */
        public void trackFailingUrl(String urlString, String errorDescription)
        {
            Map fields = new HashMap();
            fields.put(Param.RAND_ERROR_MESSAGE, errorDescription);
            Analytics.trackTimedActionUpdate(EventName.PAGE_VIEW, fields);
            trackPageFinished("failed_load_error");
        }
    
        public void trackMailSend(String url)
        {
            Map fields = new HashMap();
            fields.put(Param.URL, url);
            Analytics.trackAction(EventName.MAIL_SEND,
                fields);
        }
    
        /**
         * The action name is built from the format, so milestone "50%" gives
         * "rand.Multimedia.50%". The field carries the shortened media id, not the full URL.
         */
        public void trackMediaMilestone(String url, String milestone)
        {
            String mediaId = mediaIdFromUrl(url);
    
            Map fields = new HashMap();
            fields.put(Param.MEDIA_URL, mediaId);
            Analytics.trackAction(String.format(Event.MEDIA_MILESTONE, milestone),
                fields);
        }
        
        public void trackMediaPlay(String url)
        {
            String mediaId = mediaIdFromUrl(url);
    
            Map fields = new HashMap();
            fields.put(Param.MEDIA_URL, mediaId);
            Analytics.trackAction(EventName.MEDIA_PLAY,fields);
        }
    
        public void trackDocumentOpen(String url)
        {
            Map fields = new HashMap();
            fields.put(Param.URL, url);
            Analytics.trackAction(EventName.DOCUMENT_OPEN,
                fields);
        }
    
        /**
         * Below 0.25, one "< 25%" milestone is sent. From 0.25 up, every milestone reached so far
         * is sent again on each call, so progress 0.8 sends 25%, 50% and 75%. Only at 0.99 or more
         * is "100%" also sent, after the other three.
         */
        public void trackMediaProgress(String url, MediaPlayer player)
        {
            // The float cast makes the division fractional, so a position of 30000 out of 120000
            // gives 0.25; integer division would give 0 for every position short of the end.
            double progress = (float)player.getCurrentPosition() / player.getDuration();
            String milestone;
    
            if ( progress < 0.25f )
                milestone = "< 25%";
            else
            {
                if ( progress >= 0.25f )
                    trackMediaMilestone(url, Milestone.MILESTONE_25_PERCENT);
                if ( progress >= 0.5f )
                    trackMediaMilestone(url, Milestone.MILESTONE_50_PERCENT);
                if ( progress >= 0.75f )
                    trackMediaMilestone(url, Milestone.MILESTONE_75_PERCENT);
                if ( progress >= 0.99 )
                    milestone = Milestone.MILESTONE_100_PERCENT;
                else
                    return ;
            }
    
            // Reached only in the below-25% case and the 100% case; every other case has already
            // returned.
            trackMediaMilestone(url, milestone);
        }
        
        public void trackResearchTopic(String topic)
        {
            Map fields = new HashMap();
            fields.put(Param.RESEARCH_TOPIC, topic);
            Analytics.trackAction(EventName.Research.RESEARCH_TOPIC_VIEW,
                fields);
        }
    
        public void trackShare(String url)
        {
            Map fields = new HashMap();
            fields.put(Param.URL, url);
            Analytics.trackAction(EventName.SHARE,
                fields);
        }
        public void trackTabSelected(String title)
        {
            HashMap fields = new HashMap();
            fields.put(Param.SELECTED_TAB_TITLE, title);
            Analytics.trackAction(EventName.SELECTED_TAB_VIEW,fields);
        }
        public void trackPhoneCall(String phone)
        {
            HashMap fields = new HashMap();
            fields.put(Param.PHONE_NUMBER, phone);
            Analytics.trackAction(EventName.TELEPHONE_CALL,fields);
        }
    
        /**
         * The id is sent as its decimal string, so 7 becomes "7".
         */
        public void trackSelection(String itemTitle, int itemId)
        {
            HashMap<String,String> fields = new HashMap<>();
            fields.put(Param.SELECTION_SECTION_NAME, itemTitle);
            fields.put(Param.SELECTION_INDEX, String.valueOf(itemId));
            Analytics.trackAction(EventName.SELECTION, (Map)fields);
        }
    
        /**
         * Same steps as trackFailingUrl: the error description is the only field, then the page
         * view is finished.
         */
        public void trackFailedLoad(String urlString, String errorDescription)
        {
            Map fields = new HashMap();
            fields.put(Param.RAND_ERROR_MESSAGE, errorDescription);
            Analytics.trackTimedActionUpdate(EventName.PAGE_VIEW, fields);
            trackPageFinished("failed_load_error");
        }
    /**
     * Action names passed to Analytics; the nested Research class groups the actions of the
     * research screens.
     */
    private static class EventName
    {
        public static final String PAGE_VIEW = "rand.PageView";
        public static final String TELEPHONE_CALL = "rand.Telephone.Call";
        public static final String MEDIA_PLAY = "rand.Multimedia.Play";
        public static final String MAIL_SEND = "rand.Mail.Send";
        public static final String SHARE = "rand.Share";
        public static final String SHOPPING_CART_ADD = "rand.ShoppingCart.Add";
        public static final String DOCUMENT_OPEN = "rand.Document.Open";
        public static final String SELECTED_TAB_VIEW = "rand.selectedTab";
        public static final String SELECTION = "rand.uiSelect.SelectionEvent";
        public static class Research
        {
            public static final String SECTION_SELECTED = "rand.Research.SectionSelected";
            public static final String RESEARCH_TOPIC_VIEW = "rand.Research.Selected";
        }
    }
    
    /**
     * Keys of the field maps sent along with the actions.
     */
    private static class Param
    {
        public static final String RAND_ERROR_MESSAGE ="rand.ErrorMessage" ;
        public static final String SELECTED_TAB_TITLE = "rand.selectedTab.tabTitle";
        public static final String PHONE_NUMBER = "rand.phoneNumber";
        public static final String SELECTION_INDEX = "rand.selectionIndex";
        public static final String SELECTION_SECTION_NAME = "rand.sectionName";
        public static final String MEDIA_URL = "rand.MultimediaURL";
        public static final String URL = "rand.URL";
        public static final String RESEARCH_TOPIC = "rand.ResearchTopic";
        public static final String SECTION_NAME = "rand.SectionName";
    }
    
    /**
     * Contains string format used to track multimedia milestones.  The parameter is a value from
     * Milestone
     */
    private static class Event
    {
        public static final String MEDIA_MILESTONE = "rand.Multimedia.%s";
    }

    /**
     * Labels that trackMediaProgress sends when progress reaches 0.25, 0.5, 0.75 and 0.99
     * respectively.
     */
    private static class Milestone
    {
        public static final String MILESTONE_25_PERCENT = "25%";
        public static final String MILESTONE_50_PERCENT = "50%";
        public static final String MILESTONE_75_PERCENT = "75%";
        public static final String MILESTONE_100_PERCENT = "100%";
    }
}
