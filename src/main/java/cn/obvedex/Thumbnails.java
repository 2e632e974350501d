/*
 * Decodes small preview bitmaps for items on background threads, caches them in a memory-bounded
 * LRU keyed by the caller's string, and delivers each result on the main thread. load answers at
 * once from the cache on a hit; otherwise it queues a task that decodes, stores the result and
 * posts the callback to the main Handler. cancel can drop a task only while it is still queued.
 * After close, finished tasks neither cache nor deliver anything. Decoding picks a video-frame
 * path or an image path, and the image path differs by platform level; every path bounds the
 * longest side by EDGE.
 */
package cn.obvedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class Thumbnails {
    /**
     * Target bound for the longest side in pixels; larger sources are scaled down to fit, and
     * smaller ones are kept at their own size.
     */
    private static final int EDGE = 512;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads feed from an unbounded queue, so execute does not reject work before shutdown;
     * idle threads exit after 10 seconds because the constructor allows core threads to time out.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            2,
            2,
            10,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    /**
     * Capacity is in bytes: the lesser of 24 MiB and an eighth of the heap limit, e.g. a 128 MiB
     * heap gives 16 MiB.
     */
    private final LruCache<String, Preview> cache = new LruCache<String, Preview>((int)
            Math.min(24 * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Preview preview) {
            // A failed preview with no bitmap still costs 1024, so it stays cached and a failing
            // item is not decoded again on every request.
            return preview.bitmap == null ? 1024 : preview.bitmap.getAllocationByteCount();
        }
    };

    Thumbnails(Context context) {
        this.context = context;
        workers.allowCoreThreadTimeOut(true);
    }

    /**
     * On a hit the callback runs synchronously on the calling thread and null is returned; on a
     * miss the callback later runs on the main thread, and the returned Runnable is the handle
     * cancel expects.
     */
    Runnable load(Item item, String key, Consumer<Preview> callback) {
        Preview cached = cache.get(key);
        if (cached != null) {
            callback.accept(cached);
            return null;
        }
        Runnable task = () -> {
            Preview preview = decode(item);
            // The pool may have been closed while decoding ran; the result is then dropped without
            // touching the cache or the main thread.
            if (workers.isShutdown()) {
                return;
            }
            cache.put(key, preview);
            main.post(() -> {
                // Checked again on the main thread because close can run after this post was
                // queued.
                if (!workers.isShutdown()) {
                    callback.accept(preview);
                }
            });
        };
        workers.execute(task);
        return task;
    }

    void cancel(Runnable task) {
        // Removal matches the exact Runnable instance; a task that has already started keeps
        // running.
        workers.remove(task);
    }

    void close() {
        // Shutting down first makes running tasks see isShutdown, then pending main-thread posts
        // from this Handler are discarded and cached bitmaps released.
        workers.shutdownNow();
        main.removeCallbacksAndMessages(null);
        cache.evictAll();
    }

    /**
     * Never throws: any IO, runtime or out-of-memory failure, including one from the video path,
     * becomes a Preview whose bitmap and time are both null.
     */
    private Preview decode(Item item) {
        try {
            // category 3 is video
            if (item.category() == 3) {
                return video(item.uri);
            }
            Bitmap bitmap;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bitmap = ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(context.getContentResolver(), item.uri),
                        (decoder, info, source) -> {
                            int width = info.getSize().getWidth();
                            int height = info.getSize().getHeight();
                            // Example: 4000x3000 gives scale 0.128 and a target of 512x384;
                            // Math.max(1, …) keeps extreme shapes such as 10000x5 from rounding a
                            // side down to 0.
                            float scale = EDGE / (float) Math.max(width, height);
                            if (scale < 1) {
                                decoder.setTargetSize(
                                        Math.max(1, Math.round(width * scale)),
                                        Math.max(1, Math.round(height * scale)));
                            }
                        });
            } else {
                bitmap = legacyPhoto(item.uri);
            }
            return new Preview(bitmap, null);
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            return new Preview(null, null);
        }
    }

    /**
     * Opens the uri three times (bounds, sampled decode, EXIF), so the content must be readable
     * more than once.
     */
    private Bitmap legacyPhoto(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Doubles the sample size until the longest side fits: 4000 px gives 4000/4=1000, still
        // above 512, then 4000/8=500, so the sample size is 8. If bounds could not be read,
        // outWidth is negative and the sample stays 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > EDGE) {
            decode.inSampleSize *= 2;
        }
        Bitmap source;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(stream, null, decode);
        }
        // An undecodable stream yields null, which decode wraps as a Preview with no bitmap.
        if (source == null) {
            return null;
        }
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(stream);
            Matrix matrix = new Matrix();
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setScale(-1, 1);
                    // Both cases mirror horizontally first; transpose then rotates by -90 degrees
                    // and transverse by +90.
                    matrix.postRotate(orientation == ExifInterface.ORIENTATION_TRANSPOSE ? -90 : 90);
                    break;
                default:
                    // Normal or unrecognised orientation keeps the sampled bitmap unchanged.
                    return source;
            }
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (IOException ignored) {
            return source;
        }
    }

    private Preview video(Uri uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration metadata is in milliseconds and is formatted from whole seconds, e.g.
            // "125000" gives 125 and then "2:05"; a non-numeric value throws
            // NumberFormatException, which decode turns into an empty preview.
            String time = value == null ? null : DateUtils.formatElapsedTime(Long.parseLong(value) / 1000);
            Bitmap bitmap;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Time -1 lets the retriever choose a representative frame, scaled to fit inside
                // EDGE x EDGE with its aspect ratio kept.
                bitmap = retriever.getScaledFrameAtTime(
                        -1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, EDGE, EDGE);
            } else {
                bitmap = retriever.getFrameAtTime();
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    float scale = EDGE / (float) Math.max(width, height);
                    if (scale < 1) {
                        // Same fit-to-EDGE arithmetic as the image path, applied after the full
                        // frame is grabbed.
                        bitmap = Bitmap.createScaledBitmap(bitmap,
                                Math.max(1, Math.round(width * scale)),
                                Math.max(1, Math.round(height * scale)), true);
                    }
                }
            }
            return new Preview(bitmap, time);
        } finally {
            // Released in finally so native resources are freed on failure as well.
            retriever.release();
        }
    }

    /**
     * Immutable result: a null bitmap means decoding failed, and time is set only for videos that
     * report a duration.
     */
    static final class Preview {
        final Bitmap bitmap;
        final String time;

        Preview(Bitmap bitmap, String time) {
            this.bitmap = bitmap;
            this.time = time;
        }
    }
}
