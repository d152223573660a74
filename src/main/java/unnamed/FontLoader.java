/*
 * Supplies font names and typefaces to the fancy text editor and downloads missing server fonts.
 * fetchFontIds finds which numbered fonts are absent from files/fonts. fetchFont downloads one
 * font on an AsyncTask. getFontNames merges the built-in name, the asset fonts and the downloaded
 * files. loadFont turns a name back into a Typeface, checking the downloaded folder before the
 * assets.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The fonts the fancy text editor offers: the built-in "_default_bold", the fonts shipped in
 * assets/fonts and those fetched from the font server (baseUrl + id + ".ttf") into files/fonts.
 */
public class FontLoader {
    public final Context context;
    public final String baseUrl;
    public final File dir;

    public FontLoader(Context context, String baseUrl) {
        // The application context keeps the loader from holding on to an activity.
        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl;
        this.dir = new File(this.context.getFilesDir(), "fonts");
    }

    /** The ids among the server's fonts 1..count that are not stored here yet. */
    public int[] fetchFontIds(int count) {
        List<Integer> ids = new ArrayList<>();
        for (int id = 1; id <= count; id++) {
            // Only the file's existence is checked, e.g. count 3 with 2.ttf present gives {1, 3}.
            if (!new File(dir, id + ".ttf").exists()) {
                ids.add(id);
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /** Downloads one font off the UI thread; the callback runs on the UI thread either way. */
    public void fetchFont(int id, FetchCallback callback) {
        new FetchTask(this, id, callback).execute();
    }

    public String[] getFontNames() {
        List<String> names = new ArrayList<>();
        names.add("_default_bold");
        try {
            for (String file : context.getAssets().list("fonts")) {
                // Each name drops the text from the last dot on, e.g. a.ttf becomes a.
                names.add(file.substring(0, file.lastIndexOf('.')));
            }
        } catch (Exception ignored) {
            // no bundled fonts
        }
        String[] files = dir.list();
        if (files != null) {
            for (String file : files) {
                names.add(file.substring(0, file.lastIndexOf('.')));
            }
        }
        return names.toArray(new String[0]);
    }

    /** Reports the typeface of the named font, or the error that kept it from loading. */
    public void loadFont(String name, FontPicker.FontResultCallback callback) {
        Typeface typeface;
        try {
            if ("_default_bold".equals(name)) {
                typeface = Typeface.DEFAULT_BOLD;
            } else if (new File(dir, name + ".ttf").exists()) {
                typeface = Typeface.createFromFile(new File(dir, name + ".ttf"));
            } else {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            }
        } catch (Exception e) {
            // Failures of createFromFile or createFromAsset are reported through the callback
            // instead of thrown; the callback runs on the caller's thread.
            callback.onFontResult(name, null, e);
            return;
        }
        callback.onFontResult(name, typeface, null);
    }

    public interface FetchCallback {
        void onFontFetched(int id, boolean success);
    }

    public static class FetchTask extends AsyncTask<Void, Void, Boolean> {
        public final FontLoader loader;
        public final int id;
        public final FetchCallback callback;

        public FetchTask(FontLoader loader, int id, FetchCallback callback) {
            this.loader = loader;
            this.id = id;
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // Writing to a .part file first means the .ttf checks in fetchFontIds and loadFont
            // never find a half-written font; only the final rename makes it count.
            File part = new File(loader.dir, id + ".part");
            try {
                loader.dir.mkdirs();
                // The address is baseUrl followed by the id and .ttf, e.g. id 7 requests baseUrl +
                // "7.ttf".
                HttpURLConnection connection = (HttpURLConnection) new URL(loader.baseUrl + id + ".ttf").openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Runs in finally, after the streams have closed, whether or not the copy
                    // succeeded.
                    connection.disconnect();
                }
                // The result is the rename's outcome, so a download that cannot take its final
                // name counts as failed.
                return part.renameTo(new File(loader.dir, id + ".ttf"));
            } catch (Exception e) {
                // Any network or file error removes the partial file and reports failure.
                part.delete();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Runs on the UI thread; success is false after any exception or a failed rename.
            callback.onFontFetched(id, success);
        }
    }
}
