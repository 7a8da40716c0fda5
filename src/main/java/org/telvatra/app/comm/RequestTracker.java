/*
 * Tracks which request URLs are in progress and shows one error dialog for load failures.
 * startRequest and finishRequest have to be paired for each URL: starting a URL twice, or
 * finishing one that was never started, throws IllegalStateException.
 */
package org.telvatra.app.comm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.telvatra.app.R;

public class RequestTracker
{
    /**
     * Static, so every instance shares it: while one dialog is up, showErrorDialog on any tracker
     * does nothing. Pressing OK or cancelling the dialog resets it.
     */
    public static boolean errorDialogShown = false;

    /**
     * Keyed by URL, so two requests for the same URL count as one and the second start is refused.
     */
    public Queue<String> pendingRequests = new ConcurrentLinkedQueue<>();

    public void showErrorDialog(Activity parent)
    {
        // A null activity gets no dialog and leaves the flag as it was.
        if (parent == null) return;

        if (!errorDialogShown)
        {
            errorDialogShown = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            builder.setMessage(R.string.error_loading_data);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    errorDialogShown = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    errorDialogShown = false;
                }
            });

            builder.show();
        }
    }

    public boolean isPending(String requestUrl)
    { return pendingRequests.contains(requestUrl); }

    public void finishRequest(String requestUrl)
    {
        if (!isPending(requestUrl))
            throw new IllegalStateException("Request not in progress " + requestUrl);

        pendingRequests.remove(requestUrl);
    }

    public void startRequest(String requestUrl)
    {
        if (isPending(requestUrl))
            throw new IllegalStateException("Request already in progress " + requestUrl);
        pendingRequests.add(requestUrl);
    }
}
