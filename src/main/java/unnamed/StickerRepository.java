/*
 * Loads the stock sticker categories once per process and keeps them in a static singleton. On
 * first use getInstance() parses the asset through readCategories(), and later calls return the
 * same object. Each category is an icon URI plus its image URIs, in file order.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The stock stickers offered by StickerPickerView: categories read once from the bundled asset
 * file stock/stickers.json (a list of {"icon": uri, "images": [uri, ...]}).
 */
public class StickerRepository {
    /**
     * Public and assignable, so code can install its own repository; getInstance() then returns
     * that one.
     */
    public static StickerRepository instance;

    public final List<Category> categories;

    public StickerRepository(List<Category> categories) {
        this.categories = categories;
    }

    /** Called from background tasks, so the first read is synchronized. */
    public static synchronized StickerRepository getInstance(Context context) {
        if (instance == null) {
            // A failed read still creates the instance, with null categories, so the asset is not
            // read again in this process.
            instance = new StickerRepository(readCategories(context));
        }
        return instance;
    }

    /** Null when the asset file is missing or unreadable. */
    public List<Category> getCategories() {
        return categories;
    }

    public static List<Category> readCategories(Context context) {
        try (InputStream in = context.getAssets().open("stock/stickers.json")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read() returns -1 at end of stream, copying only the n bytes filled on
            // each pass.
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            // Decodes the whole file as UTF-8 text, because JSONArray parses a string.
            JSONArray array = new JSONArray(data.toString("UTF-8"));
            List<Category> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Category category = new Category();
                // getString and getJSONArray throw when a key is missing. That lands in the catch
                // below and discards every category, not just the broken one.
                category.icon = o.getString("icon");
                JSONArray images = o.getJSONArray("images");
                category.images = new String[images.length()];
                for (int k = 0; k < images.length(); k++) {
                    category.images[k] = images.getString(k);
                }
                list.add(category);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    public static class Category {
        public String icon;
        public String[] images;
    }
}
