package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * File helpers: work folders, temp image Uris, recursive delete and quiet close.
 */
public class FileUtils {

    private FileUtils() {
    }

    /** Deletes a file or a folder with everything in it; a missing one is fine. */
    public static boolean deleteRecursively(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return dir.delete();
    }

    /** The folder name inside parent, created when missing. */
    public static File makeFolder(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    /** Whether external storage is mounted and writable. */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The app's private work folder of that name (in the files dir), created. */
    public static File getWorkFolder(Context context, String name) {
        return makeFolder(context.getFilesDir(), name);
    }

    /** The same folder in the app's external files dir; null when there is none. */
    public static File getExternalWorkFolder(Context context, String name) {
        File root = context.getExternalFilesDir(null);
        return root == null ? null : makeFolder(root, name);
    }

    /** Deletes the files in dir last modified more than days days ago. */
    public static void deleteOlderThan(File dir, int days) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (file.lastModified() < limit) {
                deleteRecursively(file);
            }
        }
    }

    /** A new file:// Uri for a temp image in the private "edited" folder. */
    public static Uri newTempImageUri(Context context) {
        return newImageUri(getWorkFolder(context, "edited"));
    }

    /** A new file:// Uri for a temp image in the external "edited" folder (private one if none). */
    public static Uri newExternalTempImageUri(Context context) {
        File dir = getExternalWorkFolder(context, "edited");
        return newImageUri(dir != null ? dir : getWorkFolder(context, "edited"));
    }

    private static Uri newImageUri(File dir) {
        return Uri.fromFile(new File(dir, UUID.randomUUID().toString() + ".tmp"));
    }

    /** Makes the file behind a file:// Uri ready to be written: parent made, stale file removed. */
    public static void prepareForWrite(Uri fileUri) {
        File file = new File(fileUri.getPath());
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file.delete();
    }

    /** Closes quietly. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
