package unnamed;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out typefaces by font name for the font previews, asking its listener for each name once
 * and keeping the ones that loaded.
 */
public class FontPicker {
    public final FontRequestListener listener;
    public final Map<String, Typeface> typefaces = new HashMap<>();

    public FontPicker(FontRequestListener listener) {
        this.listener = listener;
    }

    public void getTypeface(String fontName, FontResultCallback callback) {
        Typeface cached = typefaces.get(fontName);
        if (cached != null) {
            callback.onFontResult(fontName, cached, null);
            return;
        }
        listener.onFontRequested(fontName, (name, typeface, t) -> {
            if (typeface != null) {
                typefaces.put(name, typeface);
            }
            callback.onFontResult(name, typeface, t);
        });
    }

    public interface FontRequestListener {
        void onFontRequested(String fontName, FontResultCallback callback);
    }

    public interface FontResultCallback {
        void onFontResult(String fontName, Typeface typeface, Throwable t);
    }
}
