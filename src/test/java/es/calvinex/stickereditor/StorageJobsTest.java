/*
 * Tests the sticker storage layer under Robolectric by writing packs to app storage with the
 * validator's helpers, then reading them back through the content resolver, the loaders, the zip
 * exporter and the importer activity. Most tests build a pack with savedPack and writeImage, which
 * use the context and resolver set in setUp, so a pack's info.json and tray icon exist before any
 * query runs. The importer tests register a local broadcast receiver before the activity starts,
 * then pump the main looper with waitFor until the background import reports back. The last tests
 * check the validation rules, clamping, a failed export, and the provider refusing names that
 * climb out of a pack folder.
 */
package es.calvinex.stickereditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.calvinex.stickereditor.stickers.StickerContentProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Sticker;
import unnamed.StickerPack;
import unnamed.StickerPackValidator;

/**
 * The Robolectric runner supplies a shadowed Android framework, so the provider, bitmaps, dialogs
 * and activities run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    /**
     * Base of the provider URIs; tests append a path kind such as metadata/, stickers/ or
     * stickers_asset/ and then the pack identifier.
     */
    private static final String AUTH = "content://es.calvinex.stickereditor.stickercontentprovider/";

    /**
     * Set again before every test, so no test depends on state left by another.
     */
    private Application context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    // --- helpers -------------------------------------------------------------------------------

    private StickerPack savedPack(String name) throws Exception {
        // Uses a fixed publisher and a 128x128 PNG tray, which is enough for fetchStickerPack to
        // accept the pack once one sticker is added.
        StickerPack pack = StickerPack.create(name, "Publisher");
        // Set before writeInfoJson so the stored metadata names the icon file written two lines
        // below.
        pack.trayImageFile = "icon.png";
        StickerPackValidator.writeInfoJson(context, pack);
        writeImage(pack.identifier, "icon.png", 128, 128, Bitmap.CompressFormat.PNG);
        return pack;
    }

    /**
     * Fills a w by h bitmap with solid blue and compresses it at quality 90 into the path that
     * getAssetFile gives for the pack id and name. The format does not have to match the name: the
     * loader test writes a JPEG under 00.webp.
     */
    private File writeImage(String id, String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = StickerPackValidator.getAssetFile(context, id, name);
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(format, 90, os);
        }
        return file;
    }

    /**
     * Reads the named column from every remaining row, then closes the cursor, so a cursor passed
     * here cannot be reused. getColumnIndexOrThrow makes a missing column fail the test instead of
     * yielding nulls.
     */
    private List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    /**
     * Polls up to 500 times, and on each pass drains the main looper so that results posted by
     * background tasks are delivered, then sleeps 10 ms. That allows about 5 seconds before the
     * final assert fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Copies the stream in 4 KB chunks and closes it through try-with-resources; the loop ends
     * when read returns 0 or -1.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    // --- jobs ----------------------------------------------------------------------------------

    @Test
    public void providerServesPacksStickersAndFiles() throws Exception {
        // One pack with a single 512x512 WebP sticker in slot 00.
        StickerPack pack = savedPack("Cats");
        File sticker = writeImage(pack.identifier, "00.webp", 512, 512, Bitmap.CompressFormat.WEBP);

        // The metadata query lists every pack identifier, so exactly one row is expected here.
        assertEquals(Collections.singletonList(pack.identifier),
                column(resolver.query(StickerContentProvider.metadataUri, null, null, null, null), "sticker_pack_identifier"));
        assertEquals(Collections.singletonList("Cats"),
                column(resolver.query(Uri.parse(AUTH + "metadata/" + pack.identifier), null, null, null, null), "sticker_pack_name"));
        // icon.png and info.json are not stickers; the list is padded to three rows.
        assertEquals(Arrays.asList("00.webp", "9999.webp", "9999.webp"),
                column(resolver.query(Uri.parse(AUTH + "stickers/" + pack.identifier), null, null, null, null), "sticker_file_name"));

        // Bytes served through the asset URI must match the file on disk byte for byte, and the
        // reported type for a .webp name is image/webp.
        Uri stickerUri = StickerPackValidator.buildAssetUri(pack.identifier, "00.webp");
        assertArrayEquals(Files.readAllBytes(sticker.toPath()), readAll(resolver.openInputStream(stickerUri)));
        assertEquals("image/webp", resolver.getType(stickerUri));
        // No 9999.webp file exists, yet the provider serves a decodable image for the padding
        // name; its width is expected to equal the 512 of a real sticker.
        Bitmap placeholder = BitmapFactory.decodeStream(
                resolver.openInputStream(StickerPackValidator.buildAssetUri(pack.identifier, "9999.webp")));
        assertEquals(512, placeholder.getWidth());
    }

    /**
     * Stickers sit in slots 00 and 03, leaving a gap. The loaded list keeps only the two real
     * files, so 03.webp is at list position 1 but keeps order 3, the number taken from its name,
     * and records its pack's identifier.
     */
    @Test
    public void loadPacksPutsEachStickerInItsSlot() throws Exception {
        StickerPack pack = savedPack("Slots");
        writeImage(pack.identifier, "00.webp", 512, 512, Bitmap.CompressFormat.WEBP);
        writeImage(pack.identifier, "03.webp", 512, 512, Bitmap.CompressFormat.WEBP);

        List<StickerPack> packs = StickerPackValidator.fetchAllStickerPacks(context, true);

        assertEquals(1, packs.size());
        List<Sticker> stickers = packs.get(0).getStickers();
        assertEquals(2, stickers.size()); // the padding rows are dropped
        assertEquals("03.webp", stickers.get(1).fileName);
        assertEquals(3, stickers.get(1).order);
        assertEquals(pack.identifier, stickers.get(1).packIdentifier);
    }

    /**
     * fetchStickerPack returns the pack while it is valid and null once the tray file breaks a
     * rule read through the provider.
     */
    @Test
    public void fetchStickerPackValidatesTheTrayReadThroughTheProvider() throws Exception {
        StickerPack pack = savedPack("Valid");
        writeImage(pack.identifier, "00.webp", 512, 512, Bitmap.CompressFormat.WEBP);
        assertNotNull(StickerPackValidator.fetchStickerPack(context, pack.identifier));

        // A 160x160 tray of noise is over the 50 KB limit and under 400 KB.
        Bitmap noise = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise, and therefore the PNG size, the same on every run.
        Random random = new Random(1);
        for (int i = 0; i < 160 * 160; i++) {
            // OR with Color.BLACK forces alpha to 255, so every pixel is opaque random colour that
            // PNG can hardly compress.
            noise.setPixel(i % 160, i / 160, random.nextInt() | Color.BLACK);
        }
        File tray = StickerPackValidator.getAssetFile(context, pack.identifier, "icon.png");
        try (OutputStream os = new FileOutputStream(tray)) {
            noise.compress(Bitmap.CompressFormat.PNG, 90, os);
        }
        // Guards the test's own premise: the tray must fall in the stated size range, so the null
        // below comes from the size limit and not from a decode failure.
        assertTrue(tray.length() > 50 * 1024 && tray.length() < 400 * 1024);
        assertNull(StickerPackValidator.fetchStickerPack(context, pack.identifier));

        // A 16x16 tray is small in bytes but is also expected to make the pack fail.
        writeImage(pack.identifier, "icon.png", 16, 16, Bitmap.CompressFormat.PNG);
        assertNull(StickerPackValidator.fetchStickerPack(context, pack.identifier));
    }

    /**
     * The export is a zip wrapped in gzip. Its entries come in a fixed order: metadata first, then
     * the tray, then stickers in slot order.
     */
    @Test
    public void exportedPackImportsThroughImporterActivity() throws Exception {
        StickerPack pack = savedPack("Dogs");
        writeImage(pack.identifier, "00.webp", 512, 512, Bitmap.CompressFormat.WEBP);
        writeImage(pack.identifier, "05.webp", 512, 512, Bitmap.CompressFormat.WEBP);
        pack.stickers = StickerPackValidator.fetchStickersForPack(context, pack);
        File export = new File(context.getCacheDir(), "Dogs.pack");
        StickerPackValidator.writeStickerPackZip(context, export, pack);

        List<String> entries = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new GZIPInputStream(new FileInputStream(export)))) {
            for (java.util.zip.ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertEquals(Arrays.asList(".metadata.json", "icon.png", "00.webp", "05.webp"), entries);

        List<StickerPack> received = new ArrayList<>();
        // Registered before the activity is built, so the broadcast sent at the end of the import
        // cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getParcelableExtra("sticker_pack"));
            }
        }, new IntentFilter("new_sticker_pack"));
        ImporterActivity activity = Robolectric.buildActivity(ImporterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(export))).setup().get();

        // The import runs off the main thread; waitFor idles the looper until the broadcast
        // arrives.
        waitFor(() -> !received.isEmpty());
        StickerPack imported = received.get(0);
        // The imported copy gets a fresh identifier, so it does not overwrite the exported pack.
        assertFalse(pack.identifier.equals(imported.identifier));
        assertEquals("Dogs", imported.name);
        // Slots are renumbered on import: 00 and 05 become 00 and 01, closing the gap.
        assertEquals(Arrays.asList("00.webp", "01.webp"), Arrays.asList(
                imported.getStickers().get(0).fileName, imported.getStickers().get(1).fileName));
        assertTrue(new File(StickerPackValidator.getStickerPackFolder(context, imported.identifier), "info.json").exists());
        // After a successful import the activity opens MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // Recreated while the import runs: the pack is imported and announced once, then Main opens.
    @Test
    public void recreatedImporterImportsOnce() throws Exception {
        // Uses a single-sticker pack. recreate right after setup rebuilds the activity while the
        // first import may still be running.
        StickerPack pack = savedPack("Once");
        writeImage(pack.identifier, "00.webp", 512, 512, Bitmap.CompressFormat.WEBP);
        pack.stickers = StickerPackValidator.fetchStickersForPack(context, pack);
        File export = new File(context.getCacheDir(), "Once.pack");
        StickerPackValidator.writeStickerPackZip(context, export, pack);
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("new_sticker_pack"));

        Robolectric.buildActivity(ImporterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(export))).setup().recreate();
        waitFor(() -> !received.isEmpty());
        // Import tasks run one after another, so this one ends after any second import.
        CountDownLatch later = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in submission order, so once this
        // latch task has run, any import queued by the recreated activity has finished too.
        AsyncTask.SERIAL_EXECUTOR.execute(later::countDown);
        assertTrue(later.await(10, TimeUnit.SECONDS));
        // Delivers any broadcast a second import would have posted before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // Two packs: the original plus exactly one imported copy.
        assertEquals(2, StickerPackValidator.fetchAllStickerPacks(context, false).size());
        // Checked on the application rather than on an activity instance, since recreate replaced
        // the instance built above.
        assertEquals(MainActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A file that is neither gzip nor zip must produce an error dialog, and MainActivity may open
     * only after the user dismisses it.
     */
    @Test
    public void brokenImportShowsTheMessageThenOpensMain() throws Exception {
        File bogus = new File(context.getCacheDir(), "bogus.pack");
        Files.write(bogus.toPath(), "not a pack".getBytes("UTF-8"));

        ImporterActivity activity = Robolectric.buildActivity(ImporterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(bogus))).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // While the dialog shows, no activity has been started yet.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A failed import leaves no pack behind.
        assertTrue(StickerPackValidator.fetchAllStickerPacks(context, false).isEmpty());
    }

    /**
     * A 200x100 source fitted into 512x512 scales by 2.56 to a 512x256 band, centred vertically at
     * rows 128 to 383 with transparency above and below. The probes check row 64 above, the band's
     * last row 383 at the last column 511, and row 384 just below.
     */
    @Test
    public void saveScaledBitmapFillsTheTargetToItsLastRowAndColumn() throws Exception {
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        StickerPackValidator.saveScaledBitmap(source, out, 512, 512, ImageView.ScaleType.FIT_CENTER,
                Bitmap.CompressFormat.WEBP);

        Bitmap result = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        assertEquals(512, result.getWidth());
        assertEquals(512, result.getHeight());
        assertEquals(0, Color.alpha(result.getPixel(256, 64)));   // above the 512x256 band
        assertEquals(255, Color.alpha(result.getPixel(511, 383))); // last column, last row of the band
        // The red and blue checks use loose bounds because lossy WebP shifts colour values.
        assertTrue(Color.red(result.getPixel(511, 383)) > 150 && Color.blue(result.getPixel(511, 383)) < 100);
        assertEquals(0, Color.alpha(result.getPixel(256, 384)));  // below the band
    }

    /**
     * The source is a 200x100 JPEG saved under a .webp name, so the decoder has to go by content.
     */
    @Test
    public void loadBitmapDecodesFileUrisDirectlyAndThroughThePipeline() throws Exception {
        File file = writeImage("loaded", "00.webp", 200, 100, Bitmap.CompressFormat.JPEG);
        Uri uri = Uri.fromFile(file);

        // The MediaStore step decodes the file's own pixels.
        assertEquals(200, StickerPackValidator.loadBitmapFromUri(context, uri).getWidth());

        // The pipeline scales down by a power of two to the smallest size that still covers the request.
        Bitmap fitted = StickerPackValidator.loadBitmap(context, uri, 50, 50);
        // For a 50x50 request the image halves once from 200x100 to 100x50; a second halving to
        // 50x25 would drop the height under 50, so it stops there.
        assertEquals(100, fitted.getWidth());
        assertEquals(50, fitted.getHeight());
        assertTrue(fitted.isMutable());
        // A missing file yields null instead of an exception.
        assertNull(StickerPackValidator.loadBitmap(context, Uri.fromFile(new File(file.getParent(), "missing.png")), 64, 64));
    }

    // --- rules ---------------------------------------------------------------------------------

    @Test
    public void validationRulesThrowIllegalState() {
        // A freshly created pack passes. Each field is then set to one bad value and reset before
        // the next, so every assertThrows isolates a single rule.
        StickerPack pack = StickerPack.create("Name", "Publisher");
        StickerPackValidator.validateStickerPackMetadata(pack);

        // Identifiers containing ".." or a slash are rejected.
        assertThrows(IllegalStateException.class, () -> StickerPackValidator.validateIdentifier("a..b"));
        assertThrows(IllegalStateException.class, () -> StickerPackValidator.validateIdentifier("a/b"));
        // A store URL that is not a store link fails, with a message that names the expected store
        // host.
        pack.storeUrl = "https://example.com/app";
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> StickerPackValidator.validateStickerPackMetadata(pack));
        assertTrue(e.getMessage().contains("play.google.com"));
        pack.storeUrl = "";
        pack.iosAppStoreLink = "not a url";
        e = assertThrows(IllegalStateException.class, () -> StickerPackValidator.validateStickerPackMetadata(pack));
        assertTrue(e.getMessage().contains("malformed"));
        pack.iosAppStoreLink = "";
        // 31 stickers trip the count rule, and the message quotes the count.
        for (int i = 0; i < 31; i++) {
            pack.setSticker(i, new Sticker(String.format("%02d.webp", i), new ArrayList<>()));
        }
        e = assertThrows(IllegalStateException.class, () -> StickerPackValidator.validateStickerPackMetadata(pack));
        assertTrue(e.getMessage().contains("31"));
    }

    /**
     * Four emoji on one sticker make full validation fail with an emoji-count message.
     */
    @Test
    public void stickerWithTooManyEmojisFailsFullValidation() throws Exception {
        StickerPack pack = savedPack("Emojis");
        pack.getStickers().add(new Sticker("00.webp", Arrays.asList("a", "b", "c", "d")));
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> StickerPackValidator.validateStickerPack(context, pack));
        assertTrue(e.getMessage().contains("emoji count"));
    }

    @Test
    public void clampAppliesBothBounds() {
        // A delta of 0 requires exact results: values above the range give the upper bound, values
        // below give the lower, and values inside pass through unchanged.
        assertEquals(1f, StickerPackValidator.clamp(5f, 0f, 1f), 0f);
        assertEquals(0f, StickerPackValidator.clamp(-5f, 0f, 1f), 0f);
        assertEquals(0.5f, StickerPackValidator.clamp(0.5f, 0f, 1f), 0f);
    }

    /**
     * A pack with no tray file cannot be exported; the call throws FileNotFoundException and
     * leaves no partial archive at the target path.
     */
    @Test
    public void exportWithoutTrayIconFailsAndLeavesNoFile() {
        StickerPack pack = StickerPack.create("No tray", "Publisher");
        File export = new File(context.getCacheDir(), "none.pack");
        assertThrows(java.io.FileNotFoundException.class,
                () -> StickerPackValidator.writeStickerPackZip(context, export, pack));
        assertFalse(export.exists());
    }

    @Test
    public void providerRefusesNamesThatLeaveThePackFolder() throws Exception {
        StickerPack pack = savedPack("Safe");
        // ".." as an asset name would point at the parent of the pack folder; the provider returns
        // no stream for it.
        Uri escape = Uri.parse(AUTH + "stickers_asset/" + pack.identifier + "/..");
        assertNull(resolver.openInputStream(escape));
        // A stickers query for ".." yields an empty cursor rather than failing.
        assertEquals(0, resolver.query(Uri.parse(AUTH + "stickers/.."), null, null, null, null).getCount());
    }
}
