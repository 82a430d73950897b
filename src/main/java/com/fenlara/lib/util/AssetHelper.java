/*
 * Local media cache: each url maps to a file in the app's files/media folder, named by the url's
 * last path segment. fetchBitmapOnThread works on a new background thread. It downloads the file
 * when no copy exists, decodes it and passes the drawable to the caller's ImageSetter on the UI
 * thread. download writes to a temporary file and renames it into place. getAudioFileFromUrl only
 * computes the path, without fetching.
 */
package com.fenlara.lib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Keeps local copies of media files in the app's files, each named after its url's last path segment. */
public class AssetHelper {
    private static final String TAG = "AssetHelper";
    /**
     * One helper per application context, rebuilt when a different context is passed, like
     * DataAdapter's instance.
     */
    private static AssetHelper instance;
    private final Context context;
    private final File folder;

    /**
     * Callback run on the main thread with the view the fetch was started for, so each caller
     * decides how the drawable is applied.
     */
    public interface ImageSetter {
        void setImage(ImageView view, Drawable img);
    }

    private AssetHelper(Context context) {
        this.context = context;
        folder = new File(context.getFilesDir(), "media");
    }

    public static synchronized AssetHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AssetHelper(app);
        }
        return instance;
    }

    /**
     * Returns the cache path even when nothing has been downloaded, so the file may not exist.
     */
    public File getAudioFileFromUrl(String url) {
        return getFile(url);
    }

    private File getFile(String url) {
        return new File(folder, Uri.parse(url).getLastPathSegment());
    }

    /** Off the main thread: the local copy, else a download into it, is handed to the setter on the main thread. */
    public void fetchBitmapOnThread(final Activity activity, final String url, final ImageView view,
            final ImageSetter setter) {
        // A new thread per call, with no queue or limit: a grid of 30 images starts 30 threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = getFile(url);
                try {
                    // An existing file is used as it is; download only ever renames a finished
                    // file to this name.
                    if (!file.exists()) {
                        download(url, file);
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    // decodeFile returns null for data it cannot decode. Deleting the file makes
                    // the next fetch download it again instead of failing on the same copy each
                    // time.
                    if (bitmap == null) {
                        file.delete();
                        throw new IOException("Not an image");
                    }
                    // The bitmap is wrapped with the activity's resources, so the drawable's
                    // density matches the screen.
                    final Drawable img = new BitmapDrawable(activity.getResources(), bitmap);
                    // Views may be touched only on the main thread, so the setter is posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setter.setImage(view, img);
                        }
                    });
                } catch (IOException e) {
                    // On an IOException the view is left as it was and the error is only logged.
                    Log.e(TAG, "Cannot load " + url, e);
                }
            }
        }).start();
    }

    /** Downloads into a part file that replaces the copy in one step, so that no fetch sees half a file. */
    private void download(String url, File file) throws IOException {
        // The folder is made on the first download; mkdirs does nothing when it already exists.
        folder.mkdirs();
        // The temporary file is made in the same folder, so the rename stays inside one directory;
        // the random part of its name keeps two concurrent downloads of the same url apart.
        File part = File.createTempFile(file.getName(), ".part", folder);
        try (InputStream in = new URL(url).openStream()) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty part
            // file.
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // When the rename fails, the download counts as failed, and the part file is removed
            // below.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot keep " + file);
            }
        } finally {
            // After a successful rename the part file no longer exists and this delete does
            // nothing; after a failure it removes the partial data.
            part.delete();
        }
    }
}
