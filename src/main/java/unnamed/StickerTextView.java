/*
 * Panel for editing a text sticker. It holds its own working TextSticker, copies a given sticker
 * into it, and keeps the color picker, size bar, bold toggle and the two text-type buttons in step
 * with it. Control changes write straight into the working sticker. The done button calls the done
 * listener and then the close listener, while a back press calls only the close listener. Showing
 * the panel focuses the text field and opens the keyboard after a short delay; hiding it closes
 * the keyboard.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import es.calvinex.stickereditor.R;
import es.calvinex.stickereditor.editor.TextSticker;
import es.calvinex.stickereditor.editor.ui.ColorPicker;
import es.calvinex.stickereditor.editor.ui.RadioImageButton;
import es.calvinex.stickereditor.editor.ui.SeekBar;
import es.calvinex.stickereditor.editor.ui.ToggleImageButton;

public class StickerTextView extends FrameLayout implements BackPressHandler {
    /**
     * The working copy that the controls edit. The sticker being edited changes only when a done
     * listener copies from this one.
     */
    public TextSticker textSticker;
    public ColorPicker colorPicker;
    public SeekBar sizeSeekBar;
    public ToggleImageButton boldToggle;
    public DoneListener doneListener;
    public RadioImageButton[] radioButtons;
    public CloseListener closeListener;

    /**
     * Order matters: index 0, the plain text type, is the one the constructor checks by default.
     */
    public static final int[] radioIds = {
            R.id.normal_text, R.id.background_text
    };

    public final RadioImageButton.OnCheckedChangeListener checkedListener
            = new RadioImageButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View view, boolean isChecked) {
            if (isChecked) {
                int id = view.getId();

                // So other buttons state is reset
                for (RadioImageButton btn : radioButtons) {
                    if (btn != view) {
                        btn.setChecked(false);
                    }
                }

                // 2 is the text type with background, 1 the plain one
                textSticker.setTextType(id == R.id.background_text ? 2 : 1);
            }
        }
    };

    /** One shared Runnable, so removeCallbacks can drop a pending keyboard toggle. */
    public final Runnable keyboardTask = () -> toggleKeyboard(getContext(), textSticker.getTextView());

    public StickerTextView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.text_editor, this, true);

        colorPicker = findViewById(R.id.te_color_picker);
        // The lambda reads textSticker when it runs, so it works even though the field is assigned
        // further down.
        colorPicker.setOnColorChangedListener((picker, color) -> textSticker.setTextColor(color));

        sizeSeekBar = findViewById(R.id.te_text_size);
        // Sizes range from 16 to 42 and start at 29, the same value the working sticker gets
        // below.
        sizeSeekBar.setMin(16);
        sizeSeekBar.setMax(42);
        sizeSeekBar.setProgress(29);
        sizeSeekBar.setOnSeekBarChangeListener(new TextSizeListener(this));

        boldToggle = findViewById(R.id.te_bold_toggle);
        boldToggle.setOnCheckedChangeListener((button, isChecked)
                -> textSticker.setBold(isChecked));

        textSticker = findViewById(R.id.te_sticker);
        textSticker.setTextColor(Color.WHITE);
        textSticker.setTextSize(29);

        radioButtons = new RadioImageButton[radioIds.length];
        for (int i = 0; i < radioIds.length; i++) {
            radioButtons[i] = findViewById(radioIds[i]);
            radioButtons[i].setOnCheckedChangeListener(checkedListener);
        }

        radioButtons[0].setChecked(true);

        final View doneButton = findViewById(R.id.te_done);
        // Done runs first, so the edits are copied before the close listener removes the panel and
        // restores the original sticker.
        doneButton.setOnClickListener(v -> {
            if (doneListener != null) {
                doneListener.onDone();
            }

            if (closeListener != null) {
                closeListener.onClose();
            }
        });

        updateControls();
        onVisibilityChanged(this, VISIBLE);
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        if (changedView == this) {
            if (visibility == VISIBLE) {
                textSticker.getTextView().requestFocus();
                // The keyboard is toggled 200 ms after the focus request. A toggle still pending
                // (construction, then attaching to the window) is dropped, so only one is posted.
                removeCallbacks(keyboardTask);
                postDelayed(keyboardTask, 200);
            } else {
                // Any change to INVISIBLE or GONE hides the keyboard using the text field's window
                // token.
                final View editText = textSticker.getTextView();
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Reads every control's state from the working sticker, so it must run after the sticker is
     * changed directly, as setTextSticker does.
     */
    public final void updateControls() {
        colorPicker.setSelectedColor(textSticker.getTextColor());
        sizeSeekBar.setProgress(textSticker.getTextSize());
        boldToggle.setChecked(textSticker.isBold());
        RadioImageButton button = findViewById(
                textSticker.getTextType() == 2 ?
                        R.id.background_text : R.id.normal_text);
        button.setChecked(true);
    }

    public final void toggleKeyboard(@NonNull Context context, @NonNull View editText) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles rather than shows: if the keyboard is already up, the call may hide it
        // instead.
        imm.toggleSoftInputFromWindow(editText.getWindowToken(),
                InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public boolean onBackPressed(@Nullable Object target) {
        if (closeListener != null) {
            closeListener.onClose();
        }
        // The back press is always consumed, even when no close listener is set.
        return true;
    }

    public TextSticker getTextSticker() {
        return textSticker;
    }

    public void setOnCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public void setOnDoneListener(DoneListener listener) {
        this.doneListener = listener;
    }

    /**
     * Only these five properties are copied, and the argument sticker itself is never edited.
     */
    public void setTextSticker(TextSticker sticker) {
        textSticker.setText(sticker.getText());
        textSticker.setBold(sticker.isBold());
        textSticker.setTextType(sticker.getTextType());
        textSticker.setTextColor(sticker.getTextColor());
        textSticker.setTextSize(sticker.getTextSize());

        updateControls();
    }

    public interface DoneListener {
        void onDone();
    }
}
