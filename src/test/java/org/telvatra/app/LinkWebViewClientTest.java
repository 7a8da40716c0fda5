/*
 * Tests how LinkWebViewClient routes a URL the WebView is about to load. Links that leave the site
 * go to other apps, through a chooser or a direct intent, some with a tracked event; a site page
 * stays in the WebView, or in one mode opens a new browser screen once a first page has loaded.
 * The setup starts the blog section only to get a running activity, whose started intents are read
 * through Robolectric's shadow.
 */
package org.telvatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;

public class LinkWebViewClientTest extends StandInTest {

    private Activity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // The started activity both hosts the WebView and receives every intent the client starts.
        activity = start(0).getActivity();
        webView = new WebView(activity);
    }

    /**
     * Asserts that the client took the URL over by returning true, then returns the next intent
     * the activity started, or null if it started none.
     */
    private Intent route(LinkWebViewClient client, String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Unwraps a chooser: the intent offered to the chosen app travels in EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void linksGoToOtherAppsInOrder() {
        // Each route call takes the next started intent, so every case below must start exactly
        // one for the later ones to line up.
        LinkWebViewClient client = new LinkWebViewClient(activity);

        // A video link on the site is still a video.
        Intent video = chosen(route(client, "https://phone-app.publisher.example/watch?v=youtube.com"));
        assertEquals("https://phone-app.publisher.example/watch?v=youtube.com", video.getDataString());

        // A cart page is on the site but leaves it; so does a document.
        String cart = "https://phone-app.publisher.example/cart/add?item=7";
        assertEquals(cart, chosen(route(client, cart)).getDataString());
        assertTrue(tracked("rand.ShoppingCart.Add"));
        String pdf = "https://phone-app.publisher.example/pubs/report.pdf";
        assertEquals(pdf, chosen(route(client, pdf)).getDataString());
        assertTrue(tracked("rand.Document.Open"));

        // A tel link is started directly as ACTION_VIEW, with no chooser.
        Intent call = route(client, "tel:5550100");
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        assertTrue(tracked("rand.Telephone.Call"));

        // The mailto URL is split up: the address goes to EXTRA_EMAIL as a one-element array and
        // the subject to EXTRA_SUBJECT, with the message/rfc822 type.
        Intent mail = route(client, "mailto:press@site.example?subject=Hello&body=Hi");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"press@site.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(tracked("rand.Mail.Send"));

        Intent offSite = route(client, "https://news.example.org/story");
        assertEquals(Intent.ACTION_VIEW, offSite.getAction());
        assertEquals("https://news.example.org/story", offSite.getDataString());
        // Another host that names the site in its path is still off the site.
        String named = "https://news.example.org/publisher.example/story";
        assertEquals(named, route(client, named).getDataString());
        // A link that no app on the device handles does nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "podcast://feed/7"));
        shadowOf(activity.getApplication()).checkActivities(false);

        // A site page is left to the WebView: the call returns false and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://phone-app.publisher.example/research.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void siteLinksOpenANewBrowserOnlyAfterTheFirstPageWhenNotOpeningInPlace() {
        // With false as the second argument, the first site link still loads in place. Only after
        // a page has started and finished does a site link start WebBrowserActivity with that URL.
        LinkWebViewClient client = new LinkWebViewClient(activity, false);
        String link = "https://phone-app.publisher.example/research.html";
        assertFalse(client.shouldOverrideUrlLoading(webView, link));

        // This start and finish pair marks the first page as loaded, and onPageFinished records
        // the page view.
        client.onPageStarted(webView, "https://phone-app.publisher.example/", null);
        client.onPageFinished(webView, "https://phone-app.publisher.example/");
        assertTrue(tracked("rand.PageView"));
        Intent browser = route(client, link);
        assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(link, browser.getDataString());
    }
}
