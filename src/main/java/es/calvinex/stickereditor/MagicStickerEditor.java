/*
 * Sets up process-wide services when the app starts: the Fresco image pipeline, a background
 * cleanup of old edited files, and push notifications. The push listener turns "new_feature"
 * messages into a MainActivity launch that carries a bundle of image and action data. The TfLite
 * segmenter is released when the system trims memory at the background level or above.
 * MainActivity also calls deleteEditedFiles once its launch counter reaches five.
 */
package es.calvinex.stickereditor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.io.File;
import java.util.Locale;

import unnamed.AdHelper;
import unnamed.FileUtils;
import unnamed.MessageBuilder;
import unnamed.NotificationPayload;
import unnamed.PushNotifications;
import unnamed.ReceivedNotification;
import unnamed.TfLiteSegmenter;

public class MagicStickerEditor extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco's Java memory and transcoder: the app needs none of its native libraries.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build());
        // Cleanup runs on its own thread, so file deletion does not delay startup.
        deleteEditedFiles(this);
        PushNotifications.Builder pushBuilder =
                PushNotifications.builder(this);
        pushBuilder.setDisplayOption(PushNotifications.DisplayOption.Notification);
        pushBuilder.setAutoUnsubscribe(true);
        pushBuilder.setNotificationListener(new NotificationHandler());
        pushBuilder.init();
        AdHelper.addTestDevice("00000000-0000-0000-0000-000000000000");
    }

    /**
     * Both folders are resolved on the calling thread. The new thread then calls deleteOlderThan
     * with an age argument of 3, first on the internal folder.
     */
    public static void deleteEditedFiles(Context context) {
        File editedFolder = FileUtils.getWorkFolder(context, "edited");
        File translatedEditedFolder = FileUtils.getExternalWorkFolder(context, "edited");
        new Thread(() -> {
            if (editedFolder != null) {
                FileUtils.deleteOlderThan(editedFolder, 3);
            }
            // The external folder is cleaned only when the internal one exists too and is a
            // different folder, so the same folder is never cleaned twice.
            if (editedFolder != null && translatedEditedFolder != null && !editedFolder.equals(translatedEditedFolder)) {
                FileUtils.deleteOlderThan(translatedEditedFolder, 3);
            }
        }).start();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_BACKGROUND and every higher level trigger the release.
        if (level >= TRIM_MEMORY_BACKGROUND) {
            TfLiteSegmenter.release();
        }
    }

    /**
     * Handles only payloads whose data has the type "new_feature". Any exception while building
     * the launch is dropped, so a malformed push does not crash the listener.
     */
    public class NotificationHandler implements PushNotifications.NotificationListener {
        @Override
        public void onNotificationReceived(ReceivedNotification notification) {
            NotificationPayload payload = notification.event.payload;
            if (payload != null && payload.data != null &&
                    "new_feature".equals(payload.data.optString("type"))) {
                try {
                    showNewFeature(notification);
                } catch (Exception ignored) {
                }
            }
        }

        public final void showNewFeature(ReceivedNotification notification) {
            // A key named "image_" plus the upper-cased language code replaces the default image,
            // e.g. "image_ES" for a Spanish locale.
            String image = notification.event.payload.data.optString("image");
                Configuration configuration = MagicStickerEditor.this.getResources().getConfiguration();
            // The first of the current locales. With an empty list it is null, and the resulting
            // exception is swallowed by onNotificationReceived.
            Locale locale = ConfigurationCompat.getLocales(configuration).get(0);
            String languageCode = locale.getLanguage().toUpperCase();
            if (notification.event.payload.data.has("image_" + languageCode)) {
                image = notification.event.payload.data.optString("image_" + languageCode);
            }
            // With no image there is nothing to show, so no activity is started.
            if (TextUtils.isEmpty(image)) {
                return;
            }
            String action1 = notification.event.payload.data.optString("action1");
            String action2 = notification.event.payload.data.optString("action2");
            String displayAd = notification.event.payload.data.optString("display_ad");
            String requiredVersion = notification.event.payload.data.optString("required_version");
            Bundle bundle = MessageBuilder.bundleOf("image", image, "action1", action1);
            bundle.putString("action2", action2);
            bundle.putString("requiredVersion", requiredVersion);
            // displayAd is put only when present, and NewFeatureActivity reads it with a default
            // of true. Any text other than "true" (case ignored) parses to false.
            if (!TextUtils.isEmpty(displayAd)) {
                bundle.putBoolean("displayAd", Boolean.parseBoolean(displayAd));
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("new_feature_info", bundle);
            // The activity is started from the application context, which needs the new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MagicStickerEditor.this.startActivity(intent);
        }
    }
}
