/*
 * Stand-in for the analytics service's session calls, under the name the app calls it by. The
 * real service is not rebuilt: the start and end of each activity session are logged (tag
 * "Analytics").
 */
package b.a.a;

import android.content.Context;
import android.util.Log;

public class m {

    public static void a(Context context) {
        Log.i("Analytics", "session start " + context.getClass().getSimpleName());
    }

    public static void a() {
        Log.i("Analytics", "session end");
    }
}
