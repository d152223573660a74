// The app's own file helper (temp images, work folders, recursive delete, quiet close), kept under the
// name it has in the first commit; a(String) is the ad-SDK test-device setup, a no-op stand-in here.
package com.facebook.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class g {

    private g() {
    }

    /** Ad-SDK setup with a test-device id: no ad SDK here, so nothing to do. */
    public static void a(String testDeviceId) {
    }

    /** Deletes a file or a folder with everything in it; a missing one is fine. */
    public static boolean a(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                a(child);
            }
        }
        return dir.delete();
    }

    /** The folder name inside parent, created when missing. */
    public static File a(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    /** Whether external storage is mounted and writable. */
    public static boolean b() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The app's private work folder of that name (in the files dir), created. */
    public static File a(Context context, String name) {
        return a(context.getFilesDir(), name);
    }

    /** The same folder in the app's external files dir; null when there is none. */
    public static File b(Context context, String name) {
        File root = context.getExternalFilesDir(null);
        return root == null ? null : a(root, name);
    }

    /** Deletes the files in dir last modified more than days days ago. */
    public static void a(File dir, int days) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (file.lastModified() < limit) {
                a(file);
            }
        }
    }

    /** A new file:// Uri for a temp image in the private "edited" folder. */
    public static Uri a(Context context) {
        return newImageUri(a(context, "edited"));
    }

    /** A new file:// Uri for a temp image in the external "edited" folder (private one if none). */
    public static Uri b(Context context) {
        File dir = b(context, "edited");
        return newImageUri(dir != null ? dir : a(context, "edited"));
    }

    private static Uri newImageUri(File dir) {
        return Uri.fromFile(new File(dir, UUID.randomUUID().toString() + ".tmp"));
    }

    /** Makes the file behind a file:// Uri ready to be written: parent made, stale file removed. */
    public static void a(Uri fileUri) {
        File file = new File(fileUri.getPath());
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file.delete();
    }

    /** Closes quietly. */
    public static void a(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
