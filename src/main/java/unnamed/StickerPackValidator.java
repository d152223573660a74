/*
 * Static helpers for an Android sticker app: checking sticker pack metadata and images against
 * fixed limits, reading and writing pack files, exporting and importing packs as archives,
 * querying the sticker content provider, and assorted bitmap, UI, changelog and device utilities.
 * Pack files live in a per-identifier folder whose root is chosen by a stored preference, either
 * the app's internal files directory or a public external folder. The content provider is the
 * source for pack rows, sticker rows and asset bytes. Export writes a gzip stream wrapping a zip
 * whose first entry is a JSON metadata file, and import requires that same layout and renames
 * sticker entries by position. Two manager objects are held in static fields and created lazily by
 * their getters.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.webp.libwebp;

import es.calvinex.stickereditor.stickers.StickerContentProvider;
import es.transfinite.bge.BackgroundEraserUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class StickerPackValidator {

    /**
     * Throws IllegalStateException on the first rule broken, checked in order: identifier,
     * publisher, name, tray file name, the optional links and email, then the tray image bytes and
     * dimensions, the sticker count and each sticker. The identifier is checked first because
     * later messages embed it. Unlike validateStickerPackMetadata, this reads the tray image
     * through the content resolver, so it needs a reachable provider and an existing tray asset.
     */
    public static void validateStickerPack(Context context, StickerPack stickerPack) {
        if (TextUtils.isEmpty(stickerPack.identifier)) {
            throw new IllegalStateException("sticker pack identifier is empty");
        }

        // Limits are on String.length(), so they count UTF-16 units, and 128 is inclusive: a
        // 128-character identifier passes, 129 fails.
        if (stickerPack.identifier.length() > 128){
            throw new IllegalStateException("sticker pack identifier cannot exceed 128 characters");
        }
        validateIdentifier(stickerPack.identifier);

        if (TextUtils.isEmpty(stickerPack.publisher)) {
            throw new IllegalStateException("sticker pack publisher is empty, sticker pack identifier:" + stickerPack.identifier);
        }

        if (stickerPack.publisher.length() > 128){
            throw new IllegalStateException("sticker pack publisher cannot exceed 128 characters, sticker pack identifier:" + stickerPack.identifier);
        }

        if (TextUtils.isEmpty(stickerPack.name)) {
            throw new IllegalStateException("sticker pack name is empty, sticker pack identifier:" + stickerPack.identifier);
        }

        if (stickerPack.name.length() > 128){
            throw new IllegalStateException("sticker pack name cannot exceed 128 characters, sticker pack identifier:" + stickerPack.identifier);
        }

        if (TextUtils.isEmpty(stickerPack.trayImageFile)) {
            throw new IllegalStateException("sticker pack tray id is empty, sticker pack identifier:" + stickerPack.identifier);
        }

        // Optional links are checked only when non-empty. isValidUrl itself throws
        // IllegalStateException for a string java.net.URL cannot parse, so a link without a
        // scheme, such as "play.google.com/x", fails there with the "malformed" message before
        // this one is built.
        if (!TextUtils.isEmpty(stickerPack.storeUrl) && !isValidUrl(stickerPack.storeUrl)) {
            throw new IllegalStateException("Make sure to include http or https in url links, android play store link is not a valid url: " + stickerPack.storeUrl);
        }

        // The host must equal the domain exactly, so a link on a subdomain or with the host in
        // different letter case is rejected.
        if (!TextUtils.isEmpty(stickerPack.storeUrl) && !isUrlOnDomain(stickerPack.storeUrl, "play.google.com")){
            throw new IllegalStateException("android play store link should use play store domain: play.google.com");
        }

        if (!TextUtils.isEmpty(stickerPack.iosAppStoreLink) && !isValidUrl(stickerPack.iosAppStoreLink)) {
            throw new IllegalStateException("Make sure to include http or https in url links, ios app store link is not a valid url: " + stickerPack.iosAppStoreLink);
        }

        if (!TextUtils.isEmpty(stickerPack.iosAppStoreLink) && !isUrlOnDomain(stickerPack.iosAppStoreLink, "itunes.apple.com")){
            throw new IllegalStateException("iOS app store link should use app store domain: itunes.apple.com");
        }

        if (!TextUtils.isEmpty(stickerPack.licenseAgreementWebsite) && !isValidUrl(stickerPack.licenseAgreementWebsite)) {
            throw new IllegalStateException("Make sure to include http or https in url links, license agreement link is not a valid url: " + stickerPack.licenseAgreementWebsite);
        }

        if (!TextUtils.isEmpty(stickerPack.privacyPolicyWebsite) && !isValidUrl(stickerPack.privacyPolicyWebsite)) {
            throw new IllegalStateException("Make sure to include http or https in url links, privacy policy link is not a valid url: " + stickerPack.privacyPolicyWebsite);
        }

        if (!TextUtils.isEmpty(stickerPack.publisherWebsite) && !isValidUrl(stickerPack.publisherWebsite)) {
            throw new IllegalStateException("Make sure to include http or https in url links, publisher website link is not a valid url: " + stickerPack.publisherWebsite);
        }

        // Uses the platform's built-in address pattern, which must match the whole string.
        if (!TextUtils.isEmpty(stickerPack.publisherEmail) && !android.util.Patterns.EMAIL_ADDRESS.matcher(stickerPack.publisherEmail).matches()) {
            throw new IllegalStateException("publisher email does not seem valid, email is: " + stickerPack.publisherEmail);
        }

        try {

            // The bytes come from the provider's asset URI for this pack and file, not from the
            // local folder directly.
            byte[] trayImageFileBytes = readStickerAsset(stickerPack.identifier, stickerPack.trayImageFile, context.getContentResolver());

            // 51200 bytes is 50 × 1024; a file of exactly 51200 bytes passes, 51201 fails.
            if (trayImageFileBytes.length > 51200L) {
                throw new IllegalStateException("tray image should be less than 50 KB, tray image file: " + stickerPack.trayImageFile);
            }

            Bitmap bitmap = BitmapFactory.decodeByteArray(trayImageFileBytes, 0, trayImageFileBytes.length);
            // Each dimension must lie within 24 to 512 inclusive and is checked separately, height
            // first: a 600×100 image passes the height check and then fails on width.
            if (bitmap.getHeight() > 512 || bitmap.getHeight() < 24) {
                throw new IllegalStateException("tray image height should between 24 and 512 pixels, current tray image height is " + bitmap.getHeight()  + ", tray image file: " + stickerPack.trayImageFile);
            }

            if (bitmap.getWidth() > 512 || bitmap.getWidth() < 24) {
                throw new IllegalStateException("tray image width should be between 24 and 512 pixels, current tray image width is " + bitmap.getWidth() + ", tray image file: " + stickerPack.trayImageFile);
            }

        } catch (IOException e) {
            // An unreadable tray asset is reported as IllegalStateException, so every validation
            // failure reaches callers such as fetchStickerPack as one exception type.
            throw new IllegalStateException("Cannot open tray image, " + stickerPack.trayImageFile, e);
        }

        List<Sticker> stickers = stickerPack.getStickers();

        // Only the upper bound is enforced here; a list of 31 stickers fails, while any count up
        // to 30 passes.
        if (stickers.size() > 30) {
            throw new IllegalStateException("sticker pack sticker count should be between 3 to 30 inclusive, it currently has " + stickers.size() + ", sticker pack identifier:" + stickerPack.identifier);
        }

        // Stickers are checked in list order and the first failing one ends validation.
        for (Sticker sticker : stickers) {
            validateSticker(stickerPack.identifier, sticker);
        }
    }

    /**
     * Allows at most 3 emojis and requires a non-empty file name; the identifier is used only to
     * build the messages.
     */
    private static void validateSticker(String identifier, Sticker sticker) {

        if (sticker.emojis.size() > 3){
            throw new IllegalStateException("emoji count exceed limit, sticker pack identifier:" + identifier  + ", filename:" + sticker.fileName);
        }
        if (TextUtils.isEmpty(sticker.fileName)) {
            throw new IllegalStateException("no file path for sticker, sticker pack identifier:" + identifier );
        }
    }

    /**
     * Applies the same field, link and email rules as validateStickerPack, but reads no tray image
     * and checks no individual sticker. The count comes from countStickers instead of the loaded
     * sticker list, so this can run before any asset exists.
     */
    public static void validateStickerPackMetadata(StickerPack stickerPack) {
        if (TextUtils.isEmpty(stickerPack.identifier)) {
            throw new IllegalStateException("sticker pack identifier is empty");
        }

        if (stickerPack.identifier.length() > 128){
            throw new IllegalStateException("sticker pack identifier cannot exceed 128 characters");
        }
        validateIdentifier(stickerPack.identifier);

        if (TextUtils.isEmpty(stickerPack.publisher)) {
            throw new IllegalStateException("sticker pack publisher is empty, sticker pack identifier:" + stickerPack.identifier);
        }

        if (stickerPack.publisher.length() > 128){
            throw new IllegalStateException("sticker pack publisher cannot exceed 128 characters, sticker pack identifier:" + stickerPack.identifier);
        }

        if (TextUtils.isEmpty(stickerPack.name)) {
            throw new IllegalStateException("sticker pack name is empty, sticker pack identifier:" + stickerPack.identifier);
        }

        if (stickerPack.name.length() > 128){
            throw new IllegalStateException("sticker pack name cannot exceed 128 characters, sticker pack identifier:" + stickerPack.identifier);
        }

        if (!TextUtils.isEmpty(stickerPack.storeUrl) && !isValidUrl(stickerPack.storeUrl)) {
            throw new IllegalStateException("Make sure to include http or https in url links, android play store link is not a valid url: " + stickerPack.storeUrl);
        }

        if (!TextUtils.isEmpty(stickerPack.storeUrl) && !isUrlOnDomain(stickerPack.storeUrl, "play.google.com")){
            throw new IllegalStateException("android play store link should use play store domain: play.google.com");
        }

        if (!TextUtils.isEmpty(stickerPack.iosAppStoreLink) && !isValidUrl(stickerPack.iosAppStoreLink)) {
            throw new IllegalStateException("Make sure to include http or https in url links, ios app store link is not a valid url: " + stickerPack.iosAppStoreLink);
        }

        if (!TextUtils.isEmpty(stickerPack.iosAppStoreLink) && !isUrlOnDomain(stickerPack.iosAppStoreLink, "itunes.apple.com")){
            throw new IllegalStateException("iOS app store link should use app store domain: itunes.apple.com");
        }

        if (!TextUtils.isEmpty(stickerPack.licenseAgreementWebsite) && !isValidUrl(stickerPack.licenseAgreementWebsite)) {
            throw new IllegalStateException("Make sure to include http or https in url links, license agreement link is not a valid url: " + stickerPack.licenseAgreementWebsite);
        }

        if (!TextUtils.isEmpty(stickerPack.privacyPolicyWebsite) && !isValidUrl(stickerPack.privacyPolicyWebsite)) {
            throw new IllegalStateException("Make sure to include http or https in url links, privacy policy link is not a valid url: " + stickerPack.privacyPolicyWebsite);
        }

        if (!TextUtils.isEmpty(stickerPack.publisherWebsite) && !isValidUrl(stickerPack.publisherWebsite)) {
            throw new IllegalStateException("Make sure to include http or https in url links, publisher website link is not a valid url: " + stickerPack.publisherWebsite);
        }

        if (!TextUtils.isEmpty(stickerPack.publisherEmail) && !android.util.Patterns.EMAIL_ADDRESS.matcher(stickerPack.publisherEmail).matches()) {
            throw new IllegalStateException("publisher email does not seem valid, email is: " + stickerPack.publisherEmail);
        }

        int countStickers = stickerPack.countStickers();
        if (countStickers > 30) {
            throw new IllegalStateException("sticker pack sticker count should be between 3 to 30 inclusive, it currently has " + countStickers + ", sticker pack identifier:" + stickerPack.identifier);
        }
    }

    /**
     * Throws IllegalStateException unless every character falls in the regex's character class of
     * word characters, whitespace and a few punctuation marks. An empty string fails because the
     * pattern needs at least one character. Identifiers become folder names and URI path segments
     * elsewhere in this class.
     */
    public static void validateIdentifier(String identifier) {
        if (!identifier.matches("[\\w-.,'\\s]+")){
            throw new IllegalStateException(identifier + " contains invalid characters, allowed characters are a to z, A to Z, _ , ' - . and space character");
        }
        // Single dots pass the pattern, so this separate check rejects any two in a row: "my.pack"
        // passes, while "my..pack" and ".." fail.
        if (identifier.contains("..")){
            throw new IllegalStateException(identifier + " cannot contain ..");
        }
    }

    public static boolean isValidUrl(String anyUrl) {
        try {
            new URL(anyUrl);
        } catch (MalformedURLException e) {
            Log.e("StickerPackValidator", "url: " + anyUrl + " is malformed");
            throw new IllegalStateException("url: " + anyUrl + " is malformed", e);
        }
        return URLUtil.isHttpUrl(anyUrl) || URLUtil.isHttpsUrl(anyUrl);
    }

    public static boolean isUrlOnDomain(String anyUrl, String domain) {
        boolean onDomain;
        try {
            onDomain = domain.equals(new URL(anyUrl).getHost());
        } catch (MalformedURLException e) {
            Log.e("StickerPackValidator", "url: " + anyUrl + " is malformed");
            throw new IllegalStateException("url: " + anyUrl + " is malformed");
        }
        if (onDomain) {
            return true;
        }
        return false;
    }

    /**
     * True when any of the known auto-start settings screens resolves on this device.
     */
    public static boolean hasAutoStartSettings(Context context) {
        ComponentName autoStartComponent = findAutoStartComponent(context);
        return autoStartComponent != null;
    }

    /**
     * Walks a fixed list of device-specific settings activities in order and returns the first one
     * the package manager resolves with MATCH_DEFAULT_ONLY, or null when none is installed. The
     * result can be set directly on an explicit Intent to open that screen.
     */
    public static ComponentName findAutoStartComponent(Context context) {
        List<ComponentName> list = new ArrayList<>();
        list.add(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        list.add(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        list.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        list.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
        list.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        list.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
        list.add(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
        list.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
        list.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
        list.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
        list.add(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        list.add(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"));
        // Each candidate gets its own explicit Intent, and resolveActivity returns null when that
        // component does not exist on the device.
        for (ComponentName componentName : list) {
            Intent intent = new Intent();
            intent.setComponent(componentName);
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return componentName;
            }
        }
        return null;
    }

    /**
     * Opens the asset through the provider URI and reads it fully into memory in 16 KB chunks.
     * Errors are printed and rethrown unchanged, and a null stream from the resolver becomes an
     * IOException naming the identifier and file.
     */
    public static byte[] readStickerAsset(String identifier, String name, ContentResolver contentResolver) throws IOException {
        InputStream inputStream;
        try {
            inputStream = contentResolver.openInputStream(buildAssetUri(identifier, name));
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        try {
            // Binding the stream as a try-with-resources resource closes it on every exit path; a
            // null resource is skipped on close, so the null check's throw is reached without a
            // second exception.
            try (InputStream in = inputStream;
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (in == null ) {
                    throw new IOException("cannot read sticker asset:" + identifier + "/" + name);
                }
                int nRead;
                byte[] data = new byte[16384];
                while ((nRead = in.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                return buffer.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @SneakyThrows
    public static void copyUriToAsset(Context context, String identifier, String filename, Uri srcUri) throws IOException {
        File out = getAssetFile(context, identifier, filename);
        try (InputStream is = context.getContentResolver().openInputStream(srcUri);
             OutputStream os = new FileOutputStream(out)) {
            // Copies in 1 KB blocks until read returns 0 or -1.
            byte[] buffer = new byte[1024];
            int nRead;
            while((nRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, nRead);
            }
        }
    }

    /**
     * Writes the rest of the given stream into the pack's local asset file. Only the output stream
     * is closed. The input stays open, which importStickerPack relies on when it passes a
     * ZipInputStream: read returns -1 at the end of the current entry, and later entries remain
     * readable.
     */
    @SneakyThrows
    public static void copyStreamToAsset(Context context, String identifier, String filename, InputStream is) {
        File out = getAssetFile(context, identifier, filename);
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[1024];
            int nRead;
            while((nRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, nRead);
            }
        }
    }

    /**
     * Adds one local asset to the archive as an entry named only by its file name, at the archive
     * root. The entry is not closed here; the next putNextEntry or the closing of the zip stream
     * finishes it. A missing file raises FileNotFoundException from FileInputStream.
     */
    public static void addFileToZip(Context context, ZipOutputStream zos, String identifier, String filename) throws IOException {
        File out = getAssetFile(context, identifier, filename);
        try (InputStream is = new FileInputStream(out)) {
            zos.putNextEntry(new ZipEntry(filename));
            byte[] bytes = new byte[1024];
            int length;
            while ((length = is.read(bytes)) > 0) {
                zos.write(bytes, 0, length);
            }
        }
    }

    /**
     * Return the File object that points to the requested path
     * within the sticker pack's directory
     */
    public static File getStickerPackFolder(Context context, String path) {
        // Any preference value other than "public", including the default "local", selects
        // internal storage.
        String folder = getFolderPreference(context);
        if ("public".equals(folder)) {
            return new File(getExternalStickersDir(context), path);
        }
        return new File(getInternalStickersDir(context), path);
    }

    /**
     * Returns a "stickers" folder under the app's private files directory, as produced by
     * FileUtils.makeFolder, or null when the context or its files directory is null.
     */
    public static File getInternalStickersDir(Context context) {
        File result = null;
        if (context != null) {
            File parentDir = context.getFilesDir();
            if (parentDir != null) {
                result = FileUtils.makeFolder(parentDir, "stickers");
            }
        }
        return result;
    }

    /**
     * Builds the public stickers folder under a fixed app folder at the external storage root,
     * creating that folder and a ".nomedia" marker on the way. Returns null when external storage
     * is not writable, the root is unavailable, creating the marker throws an IOException, or the
     * folder is still missing afterwards.
     */
    public static File getExternalStickersDir(Context context) {
        File parentDir = null;
        if (FileUtils.isExternalStorageWritable()) {
            File rootDir = Environment.getExternalStorageDirectory();
            if (rootDir != null) {
                rootDir = new File(rootDir, "StickerFactory");
                if (!rootDir.exists()) {
                    rootDir.mkdirs();
                }
                // An empty ".nomedia" file is the platform convention that tells the media scanner
                // to skip this folder, keeping sticker images out of gallery apps. createNewFile
                // returns false without throwing when the marker already exists.
                File noMedia = new File(rootDir, ".nomedia");
                try {
                    noMedia.createNewFile();
                } catch (IOException e) {
                    rootDir = null;
                }
                if (rootDir != null && rootDir.exists()) {
                    parentDir = rootDir;
                }
            }
        }
        if (parentDir != null && parentDir.exists()) {
            return FileUtils.makeFolder(parentDir, "stickers");
        }
        return null;
    }

    /**
     * Writes a gzip stream that wraps a zip archive holding, in order, the metadata entry,
     * icon.png, the large icon when it exists locally, and each non-null sticker file.
     * importStickerPack expects exactly this layout, with the metadata as the first entry. On an
     * IOException the file stream is closed, the partial output deleted and the exception
     * rethrown.
     */
    @SneakyThrows
    public static void writeStickerPackZip(Context context, File output, StickerPack pack) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(output);
            // Closing the zip stream finishes the last entry and writes the zip directory, then
            // closes the gzip stream, which writes its trailer. That chain also closes fos, and
            // the second close below has no further effect.
            try (GZIPOutputStream bos = new GZIPOutputStream(fos);
                 ZipOutputStream zos = new ZipOutputStream(bos)) {
                writeMetadataEntry(zos, pack);

                // icon.png is always added, so export fails with an IOException when the tray icon
                // file is missing.
                addFileToZip(context, zos, pack.identifier, "icon.png");

                if (hasLargeIcon(context, pack.identifier)) {
                    addFileToZip(context, zos, pack.identifier, "icon_large.webp");
                }

                // Sticker files keep their own names inside the archive, but import renames them
                // by position.
                for (Sticker sticker : pack.getStickers()) {
                    if (sticker == null) continue;
                    addFileToZip(context, zos, pack.identifier, sticker.fileName);
                }
            }
            try { fos.close(); } catch (Exception ignore) {}
        } catch (IOException e) {
            if (fos != null) {
                fos.close();
            }
            output.delete();
            throw e;
        }
    }

    /**
     * Writes the ".metadata.json" entry with name, publisher and a fixed magic string;
     * readMetadata requires all three keys and checks the magic value. The JSON is encoded as
     * UTF-8, and the entry is left open for the next putNextEntry to close.
     */
    public static void writeMetadataEntry(ZipOutputStream zos, StickerPack pack) throws IOException {
        JSONObject object = new JSONObject();
        try {
            object.put("name", pack.name);
            object.put("publisher", pack.publisher);
            object.put("magic", "Transfinite_Sticker_Pack");
            zos.putNextEntry(new ZipEntry(".metadata.json"));
            zos.write(object.toString().getBytes("utf-8"));
        } catch (JSONException e) {
            throw new IOException("Error writing JSON");
        }
    }

    /**
     * Keys of the info.json file written into each pack folder.
     */
    private static final String KEY_PUBLISHER = "publisher";
    private static final String KEY_NAME = "name";
    private static final String KEY_ID = "id";

    /**
     * Writes info.json with id, name and publisher into the pack folder, creating the folder, then
     * registers the pack in the content provider. A null pack does nothing. File write failures
     * are silently ignored, so the provider insert still happens when info.json could not be
     * written.
     */
    public static void writeInfoJson(Context context, StickerPack pack) {
        if (pack == null) {
            return;
        }
        String id = pack.identifier;
        String name = pack.name;
        String publisher = pack.publisher;
        File packFolder = getStickerPackFolder(context, id);
        packFolder.mkdirs();
        File file = new File(packFolder, "info.json");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                JSONObject object = new JSONObject();
                try {
                    object.put(KEY_ID, id);
                    object.put(KEY_NAME, name);
                    object.put(KEY_PUBLISHER, publisher);
                    fos.write(object.toString().getBytes("utf-8"));
                } catch (JSONException e) {
                    throw new IOException("Error writing JSON");
                }
            } finally {
                // A failing close is swallowed so that it does not turn an already finished write
                // into a failure.
                try { fos.close(); } catch (Throwable e) {}
            }
        } catch (IOException e) {
        }
        StickerContentProvider.insertStickerPack(context.getContentResolver(), pack);
    }

    /**
     * Imports an archive in the layout writeStickerPackZip produces: gzip around a zip whose first
     * entry must be ".metadata.json". Returns the new pack, or null on any failure. If the failure
     * happens after the pack was registered, its provider entry is deleted again.
     */
    public static StickerPack importStickerPack(Context context, Uri uri) {
        InputStream inputStream;
        StickerPack stickerPack = null;
        try {
            // A URI that cannot be opened returns null before anything is created.
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            return null;
        }
        try {
            try {
                GZIPInputStream bis = new GZIPInputStream(inputStream);
                ZipInputStream zis = new ZipInputStream(bis);
                ZipEntry ze = zis.getNextEntry();
                // A missing or misplaced metadata entry rejects the archive before any pack is
                // created or registered.
                if (ze == null || !".metadata.json".equals(ze.getName())) {
                    throw new IOException("Sticker pack is corrupt");
                }
                PackMetadata metadata = readMetadata(zis);
                // The archive carries no identifier, so the pack's identifier is whatever
                // StickerPack.create assigns.
                stickerPack = StickerPack.create(metadata.name, metadata.publisher);
                stickerPack.trayImageFile = "icon.png";
                // info.json and the provider row are written before the assets, so the pack is
                // already registered while its files are still being copied; the failure path
                // below removes that registration.
                writeInfoJson(context, stickerPack);
                int stickerIndex = 0;
                // Each getNextEntry positions zis at the next entry, and copyStreamToAsset then
                // reads only that entry's bytes.
                for (ze = zis.getNextEntry();
                     ze != null;
                     ze = zis.getNextEntry()) {
                    String name = ze.getName();
                    if ("icon.png".equals(name)) {
                        copyStreamToAsset(context, stickerPack.identifier,
                                "icon.png", zis);
                    } else if ("icon_large.webp".equals(name)) {
                        copyStreamToAsset(context, stickerPack.identifier,
                                "icon_large.webp", zis);
                    } else {
                        // Any entry that is not one of the two icons is stored as a sticker named
                        // by its position among sticker entries: the first becomes "00.webp", the
                        // second "01.webp", whatever its name inside the archive.
                        String stickerName = getStickerFileNameForIndex(stickerIndex);
                        copyStreamToAsset(context, stickerPack.identifier,
                                stickerName, zis);
                        stickerIndex++;
                    }
                }
            } catch (Throwable t) {
                // The input is closed on failure and the error rethrown, so the outer catch turns
                // it into the null result.
                if (inputStream != null) {
                    try { inputStream.close(); } catch (Throwable ignore) {}
                }
                throw t;
            }
            if (inputStream != null) {
                inputStream.close();
            }
            return stickerPack;
        } catch (Exception e) {
        }
        // stickerPack is non-null here only when an exception came after the pack was created,
        // since the success path has already returned.
        if (stickerPack != null) {
            // An exception lead to the pack not being imported
            StickerContentProvider.deleteStickerPack(context.getContentResolver(), stickerPack.identifier);
            stickerPack = null;
        }
        return stickerPack;
    }

    /**
     * On API 23 and later opens the system list of battery optimization exemptions; on older
     * versions this does nothing.
     */
    public static void openBatteryOptimizationSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    /**
     * Converts every remaining row into a StickerPack, reading columns by name so their order does
     * not matter; a missing column throws IllegalArgumentException from getColumnIndexOrThrow. The
     * cursor is advanced to its end but not closed, so callers close it.
     */
    public static ArrayList<StickerPack> stickerPacksFromCursor(Cursor cursor) {
        ArrayList<StickerPack> stickerPackList = new ArrayList<>();
        while (cursor.moveToNext()) {
            String identifier = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name"));
            String publisher = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher"));
            String trayImage = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_icon"));
            String androidPlayStoreLink = cursor.getString(cursor.getColumnIndexOrThrow("android_play_store_link"));
            String iosAppStoreLink = cursor.getString(cursor.getColumnIndexOrThrow("ios_app_download_link"));
            String publisherEmail = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_email"));
            String publisherWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_website"));
            String privacyPolicyWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_privacy_policy_website"));
            String licenseAgreementWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_license_agreement_website"));
            String imageDataVersion = cursor.getString(cursor.getColumnIndexOrThrow("image_data_version"));
            // Stored as a short: any positive value means true, 0 means false.
            boolean avoidCache = cursor.getShort(cursor.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")) > 0;
            StickerPack stickerPack = new StickerPack(identifier, name, publisher, trayImage, publisherEmail, publisherWebsite, privacyPolicyWebsite, licenseAgreementWebsite, imageDataVersion, avoidCache);
            // The two store links are not constructor arguments, so they are assigned after
            // construction.
            stickerPack.storeUrl = androidPlayStoreLink;
            stickerPack.iosAppStoreLink = iosAppStoreLink;
            stickerPackList.add(stickerPack);
        }
        return stickerPackList;
    }


    /**
     * Queries the provider's metadata path for one identifier, attaches its stickers, computes the
     * total size and runs the full validation. Returns null when no row matches or validation
     * fails, and throws IllegalStateException when the query returns no cursor. Only the first row
     * is used if several match.
     */
    public static StickerPack fetchStickerPack(Context context, String identifier) {
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("es.calvinex.stickereditor.stickercontentprovider")
                .appendPath("metadata")
                .appendPath(identifier)
                .build();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            throw new IllegalStateException("could not fetch from content provider, es.calvinex.stickereditor.stickercontentprovider");
        }
        List<StickerPack> packs = stickerPacksFromCursor(cursor);
        cursor.close();
        if (packs.isEmpty()) {
            return null;
        } else {
            StickerPack pack = packs.get(0);
            // Stickers are attached before validation, whose per-sticker checks run over the
            // pack's getStickers() list.
            pack.stickers = fetchStickersForPack(context, pack);
            pack.computeTotalSize();
            try {
                validateStickerPack(context, pack);
                return pack;
            } catch (IllegalStateException e) {
                return null;
            }
        }
    }

    /**
     * Loads all pack rows and throws IllegalStateException if two share an identifier. Sticker
     * lists and total sizes are loaded only when fetchBriefData is true; otherwise the packs carry
     * only their metadata. Nothing is validated here.
     */
    public static ArrayList<StickerPack> fetchAllStickerPacks(Context context, boolean fetchBriefData) {
        Cursor cursor = context.getContentResolver().query(StickerContentProvider.metadataUri, null, null, null, null);
        if (cursor == null) {
            throw new IllegalStateException("could not fetch from content provider, es.calvinex.stickereditor.stickercontentprovider");
        }
        HashSet<String> identifiers = new HashSet<>();
        ArrayList<StickerPack> packs = stickerPacksFromCursor(cursor);
        cursor.close();
        for (StickerPack pack : packs) {
            // The duplicate check runs over the whole list before any stickers are fetched, so a
            // single duplicate fails the entire call.
            if (identifiers.contains(pack.identifier)) {
                throw new IllegalStateException("sticker pack identifiers should be unique, there are more than one pack with identifier:" + pack.identifier);
            } else {
                identifiers.add(pack.identifier);
            }
        }
        if (packs.isEmpty()) {
            return new ArrayList<>();
        }
        if (fetchBriefData) {
            for (StickerPack pack : packs) {
                pack.stickers = fetchStickersForPack(context, pack);
                pack.computeTotalSize();
            }
        }
        return packs;
    }

    /**
     * Queries the file name and emoji columns for the pack and builds one Sticker per row,
     * skipping the "9999.webp" row. Returns an empty list when the cursor is null or empty.
     */
    public static List<Sticker> fetchStickersForPack(Context context, StickerPack pack) {
        String identifier = pack.identifier;
        Uri stickerUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("es.calvinex.stickereditor.stickercontentprovider")
                .appendPath("stickers")
                .appendPath(identifier)
                .build();
        Cursor cursor = context.getContentResolver().query(stickerUri, new String[]{"sticker_file_name", "sticker_emoji"}, null, null, null);
        List<Sticker> stickers = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow("sticker_file_name"));
                // Inside a do-while, continue jumps to the moveToNext condition, so the skipped
                // row still advances the cursor.
                if ( "9999.webp".equals(fileName)) {
                    continue;
                }
                String emojisConcatenated = cursor.getString(cursor.getColumnIndexOrThrow("sticker_emoji"));
                Sticker sticker = new Sticker(fileName,
                        Arrays.asList(emojisConcatenated.split(",")));
                sticker.packIdentifier = identifier;
                // The order is the number before the first dot: "07.webp" gives 7, while
                // "cover.webp" fails to parse and keeps -1.
                int order = -1;
                try {
                    String numStr = fileName.substring(0, fileName.indexOf("."));
                    order = Integer.parseInt(numStr);
                } catch (NumberFormatException e) {
                }
                sticker.order = order;
                stickers.add(sticker);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return stickers;
    }

    public static Uri buildAssetUri(String packIdentifier, String fileName) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("es.calvinex.stickereditor.stickercontentprovider")
                .appendPath("stickers_asset")
                .appendPath(packIdentifier)
                .appendPath(fileName)
                .build();
    }

    /**
     * Returns the local file for an asset, creating the pack folder as a side effect; the file
     * itself is not created.
     */
    public static File getAssetFile(Context context, String identifier, String filename) {
        File packDir = getStickerPackFolder(context, identifier);
        if (!packDir.exists()) {
            packDir.mkdirs();
        }
        return new File(packDir, filename);
    }

    /**
     * Scale and save the bitmap to the given destination stream
     */
    public static void saveScaledBitmap(Bitmap bitmap, OutputStream stream, int width, int height,
                                        ImageView.ScaleType scaleType, Bitmap.CompressFormat compressFormat) {
        // Uses quality 40 for the formats that go through Bitmap.compress.
        saveScaledBitmap(bitmap, stream, width, height, scaleType, compressFormat, 40);
    }

    /**
     * When the requested size differs from the bitmap's, the bitmap is scaled and centered on a
     * transparent width×height canvas; otherwise it is written as is, after a mutable copy if
     * needed. Only FIT_CENTER and CENTER_CROP are accepted, and any other scale type throws
     * IllegalArgumentException, but only when resizing is needed.
     */
    @SneakyThrows
    public static void saveScaledBitmap(Bitmap bitmap, OutputStream stream, int width, int height,
                                        ImageView.ScaleType scaleType, Bitmap.CompressFormat compressFormat,
                                        int quality) {
        int bwidth = bitmap.getWidth();
        int bheight = bitmap.getHeight();
        if  ((bwidth != width) || (bheight != height))
        {
            Bitmap scaled = null;
            int swidth = bwidth;
            int sheight = bheight;
            switch (scaleType) {
                case FIT_CENTER:
                    // Fit matches the longer side to the target so the whole image stays visible.
                    // A 200×100 bitmap into 512×512 scales to 512×256 and is drawn with top at
                    // (512−256)/2 = 128, leaving transparent bands above and below.
                    if (bheight < bwidth) {
                        swidth = width;
                        sheight = (bheight * width) / bwidth;
                    } else {
                        sheight = height;
                        swidth = (bwidth * height) / bheight;
                    }
                    break;
                case CENTER_CROP:
                    // Crop matches the shorter side so the target is filled. A 100×200 bitmap into
                    // 512×512 scales to 512×1024, and top becomes (512−1024)/2 = −256, so the
                    // overflow falls outside the canvas and is cut off.
                    if (bheight > bwidth) {
                        swidth = width;
                        sheight = (bheight * width) / bwidth;
                    } else {
                        sheight = height;
                        swidth = (bwidth * height) / bheight;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Wrong scaleType specified");
            }
            scaled = Bitmap.createScaledBitmap(bitmap, swidth, sheight, true);
            // The output uses the source bitmap's config; setHasAlpha keeps the areas the scaled
            // image does not cover transparent.
            Bitmap out = Bitmap.createBitmap(width, height, bitmap.getConfig());
            out.setHasAlpha(true);
            int left = (out.getWidth() - scaled.getWidth()) / 2;
            int top = (out.getHeight() - scaled.getHeight()) / 2;
            Rect src = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());
            Rect dest = new Rect(left, top, left + scaled.getWidth(), top + scaled.getHeight());
            Canvas c = new Canvas(out);
            c.drawBitmap(scaled, src, dest, null);
            bitmap = out;
        }
        else if (!bitmap.isMutable()) {
            // Alpha is unmultiplied in place below, so a mutable copy is needed
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Only ARGB_8888 bitmaps are unmultiplied; other configs reach the encoder unchanged.
        if (bitmap != null && bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            BackgroundEraserUtils.unmultiplyAlpha(bitmap);
        }
        // WebP bypasses Bitmap.compress: the raw pixel rows, rowBytes each including any padding,
        // are copied into a heap buffer and encoded by libwebp as RGBA with the quality value
        // 40.0.
        if (compressFormat == Bitmap.CompressFormat.WEBP) {
            int rowBytes = bitmap.getRowBytes();
            ByteBuffer pixels = ByteBuffer.allocate(rowBytes * bitmap.getHeight());
            bitmap.copyPixelsToBuffer(pixels);
            stream.write(libwebp.WebPEncodeRGBA(pixels.array(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), 40.0F));
        }
        else {
            bitmap.compress(compressFormat, quality, stream);
        }
    }

    /**
     * Resolves a color attribute against the context's theme, returning 0 when it yields no color.
     * The TypedArray is recycled because the platform pools these arrays.
     */
    public static int getThemeColor(Context context, int attributeColor) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { attributeColor });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true. Otherwise it
     * returns false at the first permission not granted; a null context, a null array or no
     * permissions at all give true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * True for no arguments or when every value is 0: allZero() and allZero(0, 0) are true,
     * allZero(0, 3) is false.
     */
    public static boolean allZero(int... values) {
        for (int i: values) {
            if (i != 0) {
                return false;
            }
        }
        return true;
    }

    @SneakyThrows
    public static List<ChangelogEntry> parseChangelog(Context context, XmlPullParser parser) {
        List<ChangelogEntry> entries = new ArrayList<>();
        String namespace = null;
        parser.require(XmlPullParser.START_TAG, namespace, "changelog");
        // An END_TAG seen at this level can only be the changelog end tag, because entries and
        // skipped elements are consumed completely inside the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("entry")) {
                ChangelogEntry entry = new ChangelogEntry();

                parser.require(XmlPullParser.START_TAG, namespace, "entry");
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String aName = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);
                    if ("icon".equals(aName)) {
                        // The icon attribute holds a drawable resource name; getIdentifier returns
                        // 0 when no such drawable exists.
                        entry.iconRes = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
                    } else if ("title".equals(aName)) {
                        entry.title = value;
                    } else if ("version".equals(aName)) {
                        entry.version = value;
                    }
                }
                String description = "";
                // An empty <entry/> gives END_TAG straight away and keeps the empty description.
                // With text, nextTag moves on to the end tag, which require then checks, so a
                // child element inside an entry makes require throw.
                if (parser.next() == XmlPullParser.TEXT) {
                    description = parser.getText();
                    parser.nextTag();
                }
                entry.content = description.trim();
                parser.require(XmlPullParser.END_TAG, namespace, "entry");
                entries.add(entry);
            } else {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    throw new IllegalStateException();
                }
                // Skip the unknown tag together with its children
                int depth = 1;
                while (depth != 0) {
                    switch (parser.next()) {
                        case XmlPullParser.END_TAG:
                            depth--;
                            break;
                        case XmlPullParser.START_TAG:
                            depth++;
                            break;
                    }
                }

            }
        }
        return entries;
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static SecondaryManager getSecondaryManager() {
        if (secondaryManager == null) {
            secondaryManager = new SecondaryManager();
        }
        return secondaryManager;
    }

    /**
     * Delegates to the main manager's getStatus, passing forceRefresh through unchanged.
     */
    public static Manager.Status fetchMainManagerResult(boolean forceRefresh) {
         return getMainManager().getStatus(forceRefresh);
    }

    public static String getMainManagerId() {
        return getMainManager().getId();
    }

    public static MainManager getMainManager() {
        if (mainManager == null) {
            mainManager = new MainManager();
        }
        return mainManager;
    }

    /**
     * Resets the main manager first, then the secondary one, creating either if it did not exist
     * yet.
     */
    public static void resetManagers() {
        getMainManager().reset();
        getSecondaryManager().reset();
    }

    public static void recordJson(JSONObject metadata) {
        getMainManager().record(metadata);
    }

    /**
     * Keeps, in their original order, the entries whose version is greater than currentVersion
     * when compared on every component except the last. With current "1.2.3", "1.3.0" is kept
     * because its second component 3 exceeds 2, while "1.2.9" and "1.1.0" are dropped. A version
     * that is not made of dot-separated integers throws NumberFormatException.
     */
    public static List<ChangelogEntry> filterVersionsBelow(String currentVersion, List<ChangelogEntry> entries) {
        int[] current = parseVersion(currentVersion);
        List<ChangelogEntry> retained = new ArrayList<>(entries.size());
        for (ChangelogEntry entry: entries) {
            int[] entryVer = parseVersion(entry.version);

            // The last version component is not compared
            int n = Math.min(current.length, entryVer.length);
            int rel = 0;
            for (int i = 0; i < n - 1; i++) {
                int value = current[i] - entryVer[i];
                if (value < 0) {
                    rel = -1;
                    break;
                }
                if (value > 0) {
                    rel = 1;
                    break;
                }
            }
            if (rel < 0) {
                retained.add(entry);
            }
        }
        return retained;
    }

    /**
     * Splits on literal dots and parses each part: "1.10.2" gives [1, 10, 2]. Empty parts, as in
     * "1..2", or non-digit parts throw NumberFormatException.
     */
    public static int[] parseVersion(String ver) {
        String[] split = ver.split("\\.");
        int[] values = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            values[i] = Integer.parseInt(split[i]);
        }
        return values;
    }

    @SneakyThrows
    public static PackMetadata readMetadata(ZipInputStream zis) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append('\n');
        }

        JSONObject jsonObject;
        String content = builder.toString();
        try {
            jsonObject = new JSONObject(content);
            PackMetadata metadata = new PackMetadata();
            metadata.name = jsonObject.getString("name");
            metadata.magic = jsonObject.getString("magic");
            metadata.publisher = jsonObject.getString("publisher");
            if (!"Transfinite_Sticker_Pack".equals(metadata.magic)) {
                throw new IOException("Metadata file corrupted");
            }
            return metadata;
        } catch (JSONException e) {
            throw new IOException("Metadata file corrupted");
        }
    }

    /**
     * clamp(1.5f, 0f, 1f) is 1f and clamp(-2f, 0f, 1f) is 0f; if min exceeds max, min is returned.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Two nulls are equal, null and non-null are not, and otherwise the result is o1.equals(o2).
     */
    public static boolean equalsNullable(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        }
        return o1.equals(o2);
    }

    /**
     * Pads to at least two digits with the US locale so the digits stay ASCII: 0 gives "00.webp",
     * 7 gives "07.webp", 123 gives "123.webp".
     */
    public static String getStickerFileNameForIndex(int stickerIndex) {
        return String.format(Locale.US, "%02d.webp", stickerIndex);
    }

    /**
     * Builds a ShareTarget for every activity that handles the given intent.
     *
     * @param sourceIntent The source intent, generally ACTION_SEND
     * @param withExtras Extras would be copied to the shared intent if any, pass null to skip
     * @return A list(can be empty) of ShareTargets
     */
    public static List<ShareTarget> resolveShareTargets(PackageManager manager, Intent sourceIntent, Bundle withExtras) {
        // Each matching activity gets a copy of the source intent made explicit through its
        // component and package, so launching it goes straight to that activity. Extras are added
        // last and overwrite any source extras that use the same keys. The labels and icons are
        // loaded from the package manager.
        List<ShareTarget> shareTargets = new ArrayList<>();
        final List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(sourceIntent, 0);
        for (final ResolveInfo resInfo : resolveInfoList) {
            final Intent intent = new Intent(sourceIntent);
            intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
            intent.setPackage(resInfo.activityInfo.packageName);
            Drawable icon = resInfo.activityInfo.loadIcon(manager);
            String name = resInfo.activityInfo.loadLabel(manager).toString();
            if (withExtras != null) {
                intent.putExtras(withExtras);
            }
            shareTargets.add(new ShareTarget(name, icon, intent));
        }
        return shareTargets;
    }

    /**
     * Works on API 21 and later only; sets this task's recents entry to the activity title, the
     * decoded icon resource and the resolved color.
     */
    public static void setTaskDescriptionIcon(Activity activity, int resourceId, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), resourceId);
            int color = ContextCompat.getColor(activity, colorId);
            final ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(activity.getTitle().toString(), icon, color);
            activity.setTaskDescription(taskDesc);
        }
    }

    /**
     * On API 17 and later uses the real display size, which includes system bars; older versions
     * get the size available to the app. Returns the shorter side: 1080×2340 gives 1080.
     */
    public static int getMinScreenDimension(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return Math.min(size.x, size.y);
    }

    /**
     * Tolerance is 0.001: 1.0005f and 1.0f count as equal, 1.002f and 1.0f do not.
     */
    public static boolean approximatelyEqual(float current, float prev) {
        return nearlyEquals(current, prev, .001f);
    }

    public static boolean nearlyEquals(float current, float prev, float err) {
        // Float.compare covers cases subtraction cannot: two equal infinities subtract to NaN,
        // whose abs fails the <= test, but compare returns 0. Two NaNs also count as equal here.
        return Float.compare(current, prev) == 0 || Math.abs(current - prev) <= err;
    }

    /**
     * Compares Build.MANUFACTURER with a fixed name, ignoring case.
     */
    public static boolean isHuawei() {
        return "Huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    /**
     * Tints every item that has an icon. mutate() gives the wrapped drawable its own state, so the
     * tint does not carry over to other users of the same drawable resource.
     */
    public static void tintMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable normalDrawable = menu.getItem(i).getIcon();
            if (normalDrawable != null) {
                Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
                DrawableCompat.setTint(wrapDrawable.mutate(), color);
            }
        }
    }

    /**
     * out is cleared to transparent first so areas src does not cover lose their old pixels. src
     * is drawn unscaled at the top-left, so any part beyond out's size is cut off.
     */
    public static void drawBitmapOnto(Bitmap src, Bitmap out) {
        out.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, 0, 0, null);
    }

    /**
     * Reads the last recorded changelog version from its own preferences file, defaulting to
     * "0.0.0", which parseVersion accepts.
     */
    public static String getLastChangelogVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("changelog", Context.MODE_PRIVATE);
        return sp.getString("lastVersion", "0.0.0");
    }

    /**
     * Cached manager instances, created by their getters on first use.
     */
    public static MainManager mainManager;
    public static SecondaryManager secondaryManager;

    /**
     * Stored storage choice for pack folders. It defaults to "local", and only the value "public"
     * changes the location in getStickerPackFolder.
     */
    public static String getFolderPreference(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sp.getString("folder", "local");
    }

    /**
     * True when at least one broadcast receiver on the device matches the intent.
     */
    public static boolean hasBroadcastReceiver(Context appContext, Intent broadcastIntent) {
        List<ResolveInfo> receivers = appContext.getPackageManager()
                .queryBroadcastReceivers(broadcastIntent, 0);
        return receivers != null && receivers.size() > 0;
    }

    /**
     * Tries three decoders in turn, ignoring each one's errors: MediaStore, then BitmapFactory on
     * the opened stream, then the Fresco pipeline at full size. Returns null only when all three
     * fail.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri){
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
        }
        if (bitmap == null) {
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Throwable t) {
            }
        }
        // The last fallback passes -1, -1 so that loadBitmap applies no resizing.
        return bitmap != null? bitmap : loadBitmap(context, uri, -1, -1);
    }

    /**
     * Fetches and decodes through the Fresco pipeline, blocking the calling thread until the final
     * result arrives. Returns a mutable ARGB_8888 copy that is independent of the pipeline's own
     * bitmap, or null when there is no result or it is not a bitmap. Failures are reported through
     * ErrorReporter and also give null.
     */
    public static Bitmap loadBitmap(Context context, Uri bitmapUri, int width, int height){
        ImageRequest imageRequest;
        if (width == -1 || height == -1) {
            // No resizing when a dimension is -1
            imageRequest = bitmapUri == null? null : ImageRequestBuilder.newBuilderWithSource(bitmapUri).build();
        } else {
            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(bitmapUri);
            imageRequestBuilder.setResizeOptions(new ResizeOptions(width, height));
            imageRequest = imageRequestBuilder.build();
        }
        // With both dimensions set, ResizeOptions asks the pipeline to decode the image down
        // toward width×height instead of at full size.
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
        try {
            CloseableReference imageRef = DataSources.waitForFinalResult(dataSource);
            if (imageRef != null) {
                CloseableImage image = (CloseableImage) imageRef.get();
                if (image instanceof CloseableBitmap) {
                    CloseableBitmap bitmapImage = (CloseableBitmap) image;
                    Bitmap sourceBitmap = bitmapImage.getUnderlyingBitmap();
                    return sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
            }
        } catch (Throwable t) {
            Bundle bundle = new Bundle();
            bundle.putString("activity", "ImageUtil");
            bundle.putString("method", "loadBitmap");
            bundle.putString("message", "uri: " + bitmapUri.toString() + ", err: " + t.toString());
            ErrorReporter.getInstance(context).report(bundle);
        } finally {
            // The data source is closed on every path, after the copy has been made.
            dataSource.close();
        }
        return null;
    }

    /**
     * The same listener is added to both managers, so it receives events from either one.
     */
    public static void registerEventListener(ManagerEvents.Listener listener) {
        getMainManager().getListeners().add(listener);
        getSecondaryManager().getListeners().add(listener);
    }

    /**
     * Checks local presence only. Calling it creates the pack folder if it is missing, because
     * getAssetFile does.
     */
    public static boolean hasLargeIcon(Context context, String identifier) {
        return getAssetFile(context, identifier, "icon_large.webp").exists();
    }

}
