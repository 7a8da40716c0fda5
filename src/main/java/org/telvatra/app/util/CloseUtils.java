package org.telvatra.app.util;

import okhttp3.Response;

public class CloseUtils {

    /**
     * Closes the response's body; a null response is ignored.
     */
    public static void closeBody(Response response) {
        if (response != null && response.body() != null) {
            response.body().close();
        }
    }
}
