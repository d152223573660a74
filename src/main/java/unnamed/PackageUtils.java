package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks the messaging apps (consumer and business) whether they are installed and whether they
 * already hold a pack.
 */
public final class PackageUtils {

    public static final String CONSUMER_PACKAGE = "com.whatsapp";
    public static final String BUSINESS_PACKAGE = "com.whatsapp.w4b";

    private PackageUtils() {
    }

    /**
     * True when at least one of the messaging apps is installed and enabled.
     */
    public static boolean isAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        return isPackageInstalled(CONSUMER_PACKAGE, pm) || isPackageInstalled(BUSINESS_PACKAGE, pm);
    }

    /**
     * True when every installed messaging app reports the pack as added. False when none is
     * installed, or on a missing provider, a null cursor or any error.
     */
    public static boolean isPackAdded(Context context, String identifier) {
        try {
            PackageManager pm = context.getPackageManager();
            boolean consumer = isPackageInstalled(CONSUMER_PACKAGE, pm);
            boolean business = isPackageInstalled(BUSINESS_PACKAGE, pm);
            if (!consumer && !business) {
                return false;
            }
            return (!consumer || isAddedIn(context, identifier, CONSUMER_PACKAGE))
                    && (!business || isAddedIn(context, identifier, BUSINESS_PACKAGE));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isAddedIn(Context context, String identifier, String packageName) {
        String authority = packageName + ".provider.sticker_whitelist_check";
        if (context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA) == null) {
            return false;
        }
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", "es.calvinex.stickereditor.stickercontentprovider")
                .appendQueryParameter("identifier", identifier)
                .build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }

    /**
     * True when the package is installed and enabled.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info != null && info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
