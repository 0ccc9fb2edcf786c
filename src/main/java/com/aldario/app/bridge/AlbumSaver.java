/*
 * Saves an image, given as an http(s) URL, a data URI or bare base64, into a "Mlzg" folder under
 * the device's Pictures album. save checks its inputs, turns the source into bytes through
 * decodeImage (download or base64 decode), cleans the file name and picks a MIME type. On Android
 * 10 (Q) and later it writes through MediaStore; on older releases it writes the file directly and
 * then asks the media scanner to index it. Every method is static and holds no state, and every
 * failure surfaces as an exception, so the caller runs save off the main thread and reports the
 * message.
 */
package com.aldario.app.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class AlbumSaver {

    private static final String TAG = "AlbumSaver";
    private static final String ALBUM_DIR = "Mlzg";

    private AlbumSaver() {}

    /**
     * Throws IllegalStateException or IllegalArgumentException for a missing context, empty data
     * or data that decodes to nothing, and lets network, I/O and provider exceptions pass through
     * unchanged.
     */
    static void save(Context ctx, String imageData, String fileName) throws Exception {
        if (ctx == null) {
            throw new IllegalStateException("上下文不可用");
        }
        if (TextUtils.isEmpty(imageData)) {
            throw new IllegalArgumentException("图片数据为空");
        }

        byte[] bytes = decodeImage(imageData);
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("图片解码失败");
        }

        // The name is cleaned before guessing the MIME type so the extension check sees the final
        // name, e.g. "code.JPG" yields image/jpeg.
        String name = sanitizeFileName(fileName);
        String mime = guessMime(name, imageData);

        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices take the direct
        // file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            insertMediaStore(ctx, bytes, name, mime);
        } else {
            writePublicPictures(ctx, bytes, name, mime);
        }
    }

    private static byte[] decodeImage(String imageData) throws Exception {
        String raw = imageData.trim();
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            return download(raw);
        }
        // Strip a "data:...;base64," prefix if present
        int comma = raw.indexOf(',');
        // For "data:image/png;base64,AAAA" only "AAAA" is kept; input without the "data:" prefix
        // is decoded whole, and Base64.decode throws IllegalArgumentException on invalid
        // characters.
        if (raw.startsWith("data:") && comma > 0) {
            raw = raw.substring(comma + 1);
        }
        return Base64.decode(raw, Base64.DEFAULT);
    }

    /**
     * Buffers the whole response in memory; HttpURLConnection's getInputStream throws IOException
     * for error statuses, so those fail the save rather than storing an error page.
     */
    private static byte[] download(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(20_000);
        conn.setInstanceFollowRedirects(true);
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, and never 0 for a non-empty buffer, so the loop
            // stops only at the end.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    private static void insertMediaStore(Context ctx, byte[] bytes, String name, String mime)
            throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM_DIR);
        // Keep the entry hidden until the bytes are fully written
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IllegalStateException("无法创建相册记录");
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IllegalStateException("无法写入相册");
            }
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            try {
                resolver.delete(uri, null, null);
            } catch (Exception ignored) {
            }
            throw e;
        }
        // Clearing first means the update touches only IS_PENDING, leaving the name and path as
        // inserted.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
    }

    private static void writePublicPictures(Context ctx, byte[] bytes, String name, String mime)
            throws Exception {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File albumDir = new File(picturesDir, ALBUM_DIR);
        if (!albumDir.exists() && !albumDir.mkdirs()) {
            Log.w(TAG, "mkdir failed: " + albumDir.getAbsolutePath());
        }
        // A failed mkdirs is only logged; the file then lands directly in Pictures instead.
        File outFile = new File(albumDir.exists() ? albumDir : picturesDir, name);
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            fos.write(bytes);
            fos.flush();
        }
        MediaScannerConnection.scanFile(ctx, new String[]{outFile.getAbsolutePath()}, new String[]{mime}, null);
    }

    /**
     * Every character outside ASCII letters, digits, '.', '_' and '-' becomes '_', e.g. "a
     * b/c.png" becomes "a_b_c.png". An empty or dot-leading result gets a timestamped name, and a
     * name with no dot gets ".png", so "qr" becomes "qr.png".
     */
    private static String sanitizeFileName(String fileName) {
        String name = fileName == null ? "" : fileName.trim();
        name = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "share_qrcode_" + System.currentTimeMillis() + ".png";
        }
        if (!name.contains(".")) {
            name = name + ".png";
        }
        return name;
    }

    /**
     * The extension wins; a data URI header is the second test, and anything else, including URL
     * sources, is reported as PNG.
     */
    private static String guessMime(String name, String source) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (source != null && source.startsWith("data:image/jpeg")) {
            return "image/jpeg";
        }
        return "image/png";
    }
}
