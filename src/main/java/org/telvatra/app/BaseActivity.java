package org.telvatra.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.adobe.mobile.Config;

import org.telvatra.app.comm.AnalyticsTracker;

/**
 * Base activity.
 */
public class BaseActivity extends AppCompatActivity {

    protected AnalyticsTracker tracker;

    /**
     * Configures the action bar's home display and icon.
     */
    protected void setupActionBar() {
        // Nothing is configured when the activity has no action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tracker = new AnalyticsTracker(this);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause; change both together.
        Config.collectLifecycleData(this);
    }

    /**
     * Called when the activity is going into the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

}
