package unnamed;

import android.database.Cursor;

/**
 * One category row of the picker's category cursor.
 */
public class StickerItem {
    public long id;
    public String icon;

    /** The row the cursor is on, or null when there is none. */
    public static StickerItem fromCursor(Cursor cursor) {
        if (cursor.getCount() == 0 || cursor.isAfterLast()) {
            return null;
        }
        StickerItem item = new StickerItem();
        item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        item.icon = cursor.getString(cursor.getColumnIndexOrThrow("category_icon"));
        return item;
    }
}
