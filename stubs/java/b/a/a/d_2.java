/*
 * Stand-in for the analytics service's event API, under the name the app calls it by. The real
 * service is not rebuilt: each event is written to the log (tag "Analytics") with its fields, so a
 * run can read what the app reported.
 */
package b.a.a;

import android.util.Log;

import java.util.Map;

public class d_2 {

    /**
     * Extra event data; the app only ever passes null.
     */
    public interface e_2 {
    }

    public static void a(String event, e_2 data) {
        Log.i("Analytics", event);
    }

    public static void a(String event, Map fields) {
        Log.i("Analytics", event + " " + fields);
    }

    public static void b(String event, Map fields) {
        Log.i("Analytics", event + " " + fields);
    }

    public static void c(String event, Map fields) {
        Log.i("Analytics", event + " " + fields);
    }
}
