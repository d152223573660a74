/*
 * Hosts the text-sticker editor: a live preview of the sticker, a text-size seek bar and a font
 * panel that takes the place of the editor panel. The fonts button hides the keyboard and swaps
 * panels. On its first use it asks FontLoader for up to 9 font IDs and fetches each one, or lists
 * the locally known font names if there are no IDs. Choosing an art loads its font and, on
 * success, applies it and switches back to the editor. Back presses close the font panel first,
 * then the editor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.FancyTextSticker;
import es.calvinex.stickereditor.editor.ui.SeekBar;

import java.util.Arrays;

public class TextEditorView extends FrameLayout implements BackPressHandler, FontAdapter.FontSelectListener {
    public CloseListener closeListener;
    public DoneListener doneListener;

    /**
     * Set once font downloads have started, so later presses of the fonts button do not fetch them
     * again.
     */
    public boolean fontsRequested;
    public FontLoader fontLoader;
    public FontAdapter adapter;

    public SeekBar sizeSeekBar;
    public RecyclerView fontList;
    public FancyTextSticker textSticker;

    public TextEditorView(Context context) {
        super(context);

        LayoutInflater.from(context)
                .inflate(R.layout.editor_text, this, true);

        // The range runs from 24 to 65, and the starting value of 44 matches the text size given
        // to the sticker below.
        sizeSeekBar = findViewById(R.id.text_size_seekbar);
        sizeSeekBar.setMin(24);
        sizeSeekBar.setMax(65);
        sizeSeekBar.setProgress(44);
        sizeSeekBar.setOnSeekBarChangeListener(new TextSizeSeekListener(this));

        textSticker = findViewById(R.id.fancyTextSticker);
        textSticker.setArt(getNewDefaultArt());
        textSticker.setTextSize(44);

        // The done listener runs before the close listener, so it still sees the sticker as edited
        // before the editor is closed.
        findViewById(R.id.back_button).setOnClickListener(v -> {
            if (this.doneListener != null) {
                this.doneListener.onDone();
            }

            if (this.closeListener != null) {
                this.closeListener.onClose();
            }
        });

        findViewById(R.id.fontsButton).setOnClickListener(v -> {
            // INVISIBLE rather than GONE keeps each panel's layout space while the other is shown.
            if (findViewById(R.id.text_editor).getVisibility() == View.VISIBLE) {
                hideKeyboard(getContext(), textSticker.getTextView());

                findViewById(R.id.text_editor).setVisibility(View.INVISIBLE);
                findViewById(R.id.text_fonts).setVisibility(View.VISIBLE);
            }
            if (fontLoader == null) {
                fontLoader = new FontLoader(getContext(), "http://assets.example/fonts/");
            }

            if (!fontsRequested) {
                int[] fontIds = fontLoader.fetchFontIds(9);

                if (fontIds.length > 0) {
                    View loadingView = findViewById(R.id.loading);
                    fontsRequested = true;
                    loadingView.setVisibility(View.VISIBLE);

                    // A one-element array lets every FontLoadCallback share one count, which
                    // starts at the number of IDs (for example 9).
                    final int[] counter = new int[]{fontIds.length};

                    for (int fontId : fontIds) {
                        fontLoader.fetchFont(fontId, new FontLoadCallback(this, counter, loadingView));
                    }

                } else {
                    // With no IDs to fetch, the already-known names are listed without a full
                    // reset of the adapter.
                    loadFonts(fontLoader.getFontNames(), false);
                }
            }
        });

        syncSeekBar();
        // Calling this directly focuses the text and brings up the keyboard for the first display,
        // which may not trigger the callback itself.
        onVisibilityChanged(this, View.VISIBLE);
    }

    public TextArt getNewDefaultArt() {
        TextArt r = new TextArt();
        r.fontName = "_default_bold";
        // mark which values have been set
        r.flags |= 1;

        r.textColor = Color.WHITE;

        r.shadowRadius = 0.08f;
        r.flags |= 2;
        r.shadowColor = Color.BLACK;
        r.shadowDy = 0.1f;

        // The gradient runs from a random fully saturated hue to black. For example, hue 120 gives
        // green to black.
        int[] gradientColors = new int[2];
        gradientColors[0] = Color.HSVToColor(new float[]{(float) (Math.random() * 360), 1f, 1f});
        gradientColors[1] = Color.BLACK;
        r.flags |= 0x80;
        r.gradientColors = Arrays.copyOf(gradientColors, gradientColors.length);

        return r;
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // Only this view's own visibility counts. The keyboard toggle is delayed 200 ms after the
        // focus request.
        if (changedView == this) {
            if (visibility == VISIBLE) {
                textSticker.getTextView().requestFocus();

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleKeyboard(getContext(), textSticker.getTextView());
                    }
                }, 200);

            } else {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textSticker.getTextView().getWindowToken(), 0);
            }
        }
    }

    public void setFancyTextSticker(FancyTextSticker sticker) {
        textSticker.setText(sticker.getText());
        textSticker.setArt(sticker.getArt());
        textSticker.setTextSize(sticker.getTextSize());
        textSticker.setTypeface(sticker.getTypeface());

        // The seek bar is updated after the size is copied, so it reflects the incoming sticker.
        sizeSeekBar.setProgress(textSticker.getTextSize());
    }

    /**
     * Does nothing without a context or a FontLoader. Font requests from the picker go through the
     * loader. On failure DEFAULT_BOLD is substituted and the error is dropped, so the picker's
     * callback always receives a null error.
     */
    public final void loadFonts(String[] fonts, boolean fullReset) {
        final Context context = getContext();
        if (context != null) {

            /*
             * bind to the FontLoader and create the FontPicker
             */
            final FontLoader fontLoader = this.fontLoader;
            if (fontLoader == null) {
                return;
            }

            /*
             * fetch fonts when requested
             */
            final FontPicker fontPicker = new FontPicker(new FontPicker.FontRequestListener() {
                @Override
                public void onFontRequested(final String fontName, final FontPicker.FontResultCallback callback) {

                    fontLoader.loadFont(fontName, new FontPicker.FontResultCallback() {
                        @Override
                        public void onFontResult(final String fontName, Typeface typeface, Throwable t) {
                            /*
                             * fall back to the default bold font if loading failed
                             */
                            if (t != null) {
                                typeface = Typeface.DEFAULT_BOLD;
                            }

                            callback.onFontResult(fontName, typeface, null);
                        }
                    });
                }
            });

            /*
             * get the recyclerView and configure it
             */
            if (fontList == null) {
                fontList = findViewById(R.id.text_font_list);

                fontList.setHasFixedSize(true);
                fontList.setItemViewCacheSize(30);
                fontList.setDrawingCacheEnabled(true);
                fontList.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);

                fontList.setLayoutManager(new GridLayoutManager(context, 2));
                fontList.addItemDecoration(new GridSpacingDecoration(2,
                        Math.round(16 * getResources().getDisplayMetrics().density),
                        true));
            }

            /*
             * recreate the adapter on a full reset or when it is missing or empty
             */
            if (fullReset || this.adapter == null || this.adapter.getItemCount() == 0) {
                this.adapter = FontAdapter.create(context, fontPicker, 112, fonts);
                this.adapter.onFontSelectListener = this;

                fontList.setAdapter(this.adapter);
            }

            String text = textSticker.getText();

            // The preview text is the sticker's text, or a placeholder when that is empty. The
            // adapter is only rebound when the text has changed.
            if (TextUtils.isEmpty(text)) {
                text = "Awesome text!";
            }

            if (!this.adapter.text.equals(text)) {
                this.adapter.text = text;
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    public final void syncSeekBar() {
        sizeSeekBar.setProgress(textSticker.getTextSize());
    }

    public final void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onArtSelected(TextArt art) {
        // The art and typeface are applied, and the editor panel shown again, only when the font
        // loads. On failure the font panel stays open.
        this.fontLoader.loadFont(art.fontName, (fontName, typeface, t) -> {
            if (t == null) {
                textSticker.setArt(art);
                textSticker.setTypeface(typeface);

                findViewById(R.id.text_fonts).setVisibility(INVISIBLE);
                findViewById(R.id.text_editor).setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public boolean onBackPressed(Object backEvent) {
        if (findViewById(R.id.text_fonts).getVisibility() == View.VISIBLE) {
            findViewById(R.id.text_fonts).setVisibility(View.INVISIBLE);
            findViewById(R.id.text_editor).setVisibility(View.VISIBLE);

        } else if (closeListener != null) {
            this.closeListener.onClose();
        }
        // Always reports the back press as handled, even when there is no close listener.
        return true;
    }

    public final void toggleKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This is a toggle, so if the keyboard is already showing the call hides it.
        imm.toggleSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public FancyTextSticker getFancyTextSticker() {
        return textSticker;
    }

    public void setOnCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setOnDoneListener(DoneListener doneListener) {
        this.doneListener = doneListener;
    }

    public interface DoneListener {
        void onDone();
    }
}
