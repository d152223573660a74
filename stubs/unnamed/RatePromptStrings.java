// Stand-in for the rate prompt library's string table: its default texts are the app's
// rta_dialog_* strings.
package unnamed;

import es.calvinex.stickereditor.R;

public final class RatePromptStrings {
    public static final int rta_dialog_title = R.string.rta_dialog_title;
    public static final int rta_dialog_message = R.string.rta_dialog_message;
    public static final int rta_dialog_cancel = R.string.rta_dialog_cancel;
    public static final int rta_dialog_no = R.string.rta_dialog_no;
    public static final int rta_dialog_ok = R.string.rta_dialog_ok;

    private RatePromptStrings() {
    }
}
