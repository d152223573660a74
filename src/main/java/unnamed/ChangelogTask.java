/*
 * Parses a changelog XML resource on a background thread and passes the entries to a
 * ChangelogDialogCallback on the UI thread. doInBackground opens the raw resource and moves to the
 * root tag. StickerPackValidator then parses the entries and, optionally, filters them by version.
 * onPostExecute forwards only a non-null result.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Reads the changelog XML resource in the background and hands its entries to the callback.
 * With a sinceVersion, only the entries newer than it are kept. A failed read delivers nothing.
 */
public class ChangelogTask extends AsyncTask<Void, Void, List<ChangelogEntry>> {

    /**
     * Held weakly so the task does not keep the context alive; a cleared reference makes the task
     * deliver nothing.
     */
    public final WeakReference<Context> contextRef;
    public final int resId;
    public final ChangelogDialogCallback callback;
    public final String sinceVersion;

    public ChangelogTask(Context context, int resId, ChangelogDialogCallback callback, String sinceVersion) {
        this.contextRef = new WeakReference<>(context);
        this.resId = resId;
        this.callback = callback;
        this.sinceVersion = sinceVersion;
    }

    @Override
    public List<ChangelogEntry> doInBackground(Void... unused) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getResources().openRawResource(resId)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Moves to the root start tag before the helper reads the entries.
            parser.nextTag();
            List<ChangelogEntry> entries = StickerPackValidator.parseChangelog(context, parser);
            if (sinceVersion != null) {
                entries = StickerPackValidator.filterVersionsBelow(sinceVersion, entries);
            }
            return entries;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onPostExecute(List<ChangelogEntry> entries) {
        if (entries != null && callback != null) {
            callback.onChangelogLoaded(entries);
        }
    }
}
