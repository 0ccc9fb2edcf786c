/*
 * Extracts a zip stream into a directory. Each entry name is first normalized or dropped by
 * normalizeEntryName, then resolved against the target and checked by canonical path to stay under
 * it. A running count of uncompressed bytes across all entries is capped at MAX_TOTAL_SIZE. It
 * also offers recursive deletion of a file tree.
 */
package com.aldario.app.h5;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 轻量 ZipInputStream 解压工具。
 *
 * <p>安全考虑：zip 条目名里可能混入 {@code ../} 或 以 {@code /} 开头的绝对路径，
 * 需要净化，避免出现 存储路径逃逸 风险污染 App 私有目录。</p>
 */
public final class ZipUtils {

    private static final String TAG = "ZipUtils";
    /**
     * A single 8 KB copy buffer is reused for every entry.
     */
    private static final int BUFFER = 8 * 1024;
    /** 总解压大小上限（200MB），避免 zip bomb 耗尽磁盘。 */
    private static final long MAX_TOTAL_SIZE = 200L * 1024 * 1024;

    private ZipUtils() {
    }

    /**
     * 把 zip 流解压到指定目录。
     *
     * @param zipIn       已打开的 zip 输入流（本方法关闭它）。
     * @param destDir     目标目录，不存在则自动创建。
     */
    public static void unzip(InputStream zipIn, File destDir) throws IOException {
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("无法创建目标目录: " + destDir);
        }
        // The trailing separator makes the prefix check match whole path components, so a sibling
        // such as "/x/h5other/a" does not pass for destDir "/x/h5".
        String canonicalDest = destDir.getCanonicalPath() + File.separator;

        // Counts bytes actually read across all entries together, not per entry.
        long total = 0;
        // try-with-resources closes the ZipInputStream, and with it zipIn, on both normal exit and
        // exceptions.
        try (ZipInputStream zis = new ZipInputStream(zipIn)) {
            ZipEntry entry;
            byte[] buffer = new byte[BUFFER];
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = normalizeEntryName(entry.getName());
                // Dropped entries are skipped silently after closing them, instead of failing the
                // whole extraction.
                if (entryName == null) {
                    zis.closeEntry();
                    continue;
                }
                File outFile = new File(destDir, entryName);
                // 防 zip-slip：解析后路径必须在 destDir 之下
                String outCanonical = outFile.getCanonicalPath();
                // The equality branch accepts an entry that resolves to destDir itself, such as
                // "./", whose canonical path has no trailing separator.
                if (!outCanonical.startsWith(canonicalDest) && !outCanonical.equals(destDir.getCanonicalPath())) {
                    throw new IOException("非法条目路径（疑似目录穿越）: " + entry.getName());
                }

                // A name ending in "/" is treated as a directory even when the entry is not
                // flagged as one.
                if (entry.isDirectory() || entryName.endsWith("/")) {
                    if (!outFile.exists() && !outFile.mkdirs()) {
                        throw new IOException("无法创建目录: " + outFile);
                    }
                } else {
                    File parent = outFile.getParentFile();
                    // Parents are created here because an archive may list a file before its
                    // directory entry.
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("无法创建父目录: " + parent);
                    }
                    // An existing file at this path is overwritten.
                    try (OutputStream fos = new FileOutputStream(outFile)) {
                        int read;
                        while ((read = zis.read(buffer)) != -1) {
                            total += read;
                            // The limit is checked before writing, so the chunk that crosses it is
                            // not written; files already extracted stay on disk when this throws.
                            if (total > MAX_TOTAL_SIZE) {
                                throw new IOException("解压总大小超出上限");
                            }
                            fos.write(buffer, 0, read);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
        Log.i(TAG, "unzip done, total bytes=" + total + " -> " + destDir);
    }

    /** 条目名归一化：反斜杠转为 /，去除开头的 /，空名或含 .. 的条目返回 null。 */
    static String normalizeEntryName(String name) {
        if (name == null) return null;
        String normalized = name.replace('\\', '/');
        // Example: "\\a\\b.js" becomes "/a/b.js" after the replace, and this loop turns it into
        // "a/b.js".
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.isEmpty()) return null;
        // Any ".." substring causes the entry to be dropped, including plain names such as
        // "a..b.js", not only parent segments.
        if (normalized.contains("..")) return null;
        return normalized;
    }

    /** 递归删除目录。删除 null 或不存在目录不抛异常。 */
    public static void deleteRecursively(File target) {
        // A null or missing target returns without doing anything.
        if (target == null || !target.exists()) return;
        if (target.isDirectory()) {
            // listFiles can return null, for example on an I/O error; the children are then
            // skipped, and the later delete of the non-empty directory fails and is only logged.
            File[] children = target.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursively(c);
                }
            }
        }
        // Failures are logged and never thrown, so callers get no signal that some files remain.
        if (!target.delete()) {
            Log.w(TAG, "delete failed: " + target);
        }
    }
}
