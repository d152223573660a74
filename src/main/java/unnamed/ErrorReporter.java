/*
 * Keeps one process-wide collector of error reports. Each report is a Bundle that is stored in a
 * synchronized list and logged as activity.method: message.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's error reports: each report (activity, method, message) is logged and kept in memory.
 */
public final class ErrorReporter {

    private static ErrorReporter instance;

    private final List<Bundle> reports = Collections.synchronizedList(new ArrayList<>());

    private ErrorReporter() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context is unused.
     */
    public static synchronized ErrorReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void report(Bundle bundle) {
        reports.add(bundle);
        Log.e("ErrorReporter", bundle.getString("activity") + "." + bundle.getString("method") + ": "
                + bundle.getString("message"));
    }

    public List<Bundle> getReports() {
        // This is the live synchronized list, so iterating over it needs the list's own lock.
        return reports;
    }
}
