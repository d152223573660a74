package unnamed;

import android.view.View;

/**
 * Counts down the font downloads started by TextEditorView; after the last one (fetched or not)
 * the loading view goes and the font list is rebuilt from the fonts present.
 */
public class FontLoadCallback implements FontLoader.FetchCallback {
    public final TextEditorView owner;
    public final int[] counter;
    public final View loadingView;

    public FontLoadCallback(TextEditorView owner, int[] counter, View loadingView) {
        this.owner = owner;
        this.counter = counter;
        this.loadingView = loadingView;
    }

    @Override
    public void onFontFetched(int id, boolean success) {
        if (--counter[0] == 0) {
            loadingView.setVisibility(View.GONE);
            owner.loadFonts(owner.fontLoader.getFontNames(), true);
        }
    }
}
