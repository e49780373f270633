package com.jalvora.id_270760132013458521.application.util.asBmpHandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jalvora.id_270760132013458521.application.util.Units;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an image once into the app's files (per app id) and reuses it afterwards; sets it,
 * scaled as asked, into an image view and tells the completion listener.
 */
public class ASBmpHandler {

    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The URL each image view was last asked to show, so that a late image of a recycled view is
     * not set.
     */
    private static final Map<ImageView, String> shownUrls = new WeakHashMap<>();

    public interface OnDownloadCompletedListener {
        /**
         * @param loadedImage the stored image, or null when it could not be downloaded
         */
        void downloadComplete(File loadedImage);
    }

    /**
     * The file an image URL is kept in, e.g. app_<appId>/images/<hash of the URL>.
     */
    static File getImageFile(Context context, String appId, String url) {
        File dir = new File(context.getDir(appId, Context.MODE_PRIVATE), "images");
        dir.mkdirs();
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    /**
     * Writes the answer of a GET request to the file (through a ".part" file, so a failed download
     * leaves none); false when it fails.
     */
    public static boolean download(String url, File target) {
        HttpURLConnection connection = null;
        File partial = new File(target.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return partial.renameTo(target);
        } catch (IOException e) {
            Log.e("ASBmpHandler", "download failed: " + url + " " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static class Builder {
        private final Context context;
        private final String appId;
        private String url;
        private int widthDp;
        private int heightDp;
        private int scaling;
        private boolean circle;
        private ImageView imageView;
        private OnDownloadCompletedListener listener;

        public Builder(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * A square of the given size in dp.
         */
        public Builder withDimensions(int sizeDp) {
            return withDimensions(sizeDp, sizeDp);
        }

        public Builder withDimensions(int widthDp, int heightDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            return this;
        }

        public Builder setImageScaling(int scaling) {
            this.scaling = scaling;
            return this;
        }

        public Builder circle(boolean circle) {
            this.circle = circle;
            return this;
        }

        public Builder intoImageView(ImageView imageView) {
            this.imageView = imageView;
            return this;
        }

        public Builder setOnDownloadCompleteListener(OnDownloadCompletedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Starts the work: download unless stored, decode and scale off the main thread, then set
         * the image and call the listener on the main thread.
         */
        public void build() {
            final File file = getImageFile(context, appId, url);
            final int width = Units.dpToPx(context, widthDp);
            final int height = Units.dpToPx(context, heightDp);
            if (imageView != null) {
                shownUrls.put(imageView, url);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean stored;
                    // one download a file, even when several views ask for the same image
                    synchronized (file.getAbsolutePath().intern()) {
                        stored = file.exists() || download(url, file);
                    }
                    final Bitmap bitmap = stored && imageView != null ? ASBMP.decode(file, width, height, scaling, circle) : null;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // a recycled view may show another URL by now
                            if (bitmap != null && url.equals(shownUrls.get(imageView))) {
                                imageView.setImageBitmap(bitmap);
                                imageView.setVisibility(View.VISIBLE);
                            }
                            if (listener != null) {
                                listener.downloadComplete(stored ? file : null);
                            }
                        }
                    });
                }
            });
        }
    }
}
