/*
 * Keeps versioned copies of the bundled web pages under filesDir/h5, where each version lives in
 * versions/<ver> and counts as usable only when it holds index.html plus a static directory.
 * active.json records the active version, the last good fallback and the stamp of the last seed.
 * ensureSeeded compares the asset version.json with that state and re-extracts assets/h5.zip when
 * needed. commitVersion moves a staged directory into versions/ and demotes the old active to
 * lastGood, while rollbackToLastGood switches back. Every public method that reads or writes
 * active.json is synchronized on this instance, so these read-modify-write sequences do not
 * interleave.
 */
package com.aldario.app.h5;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 内置离线底座缓存管理。
 *
 * <p>H5 资源首启时从 APK 内置资产 {@code assets/h5.zip} 解到私有目录，
 * 之后可提交新版本；失败时可回滚到 lastGoodVersion，保证仍能用缓存打开 H5。
 *
 * <p>版本（目录）模型：
 * {@code filesDir/h5/versions/&lt;ver&gt;/}（index.html + static/…）+
 * {@code filesDir/h5/active.json}（activeVersion / lastGoodVersion / seedStamp）。
 *
 * <p>{@link #ensureSeeded()} 首启播种（解 assets/h5.zip + 写 active.json + seedStamp）；
 * 另有 {@code download/} 暂存 / staging / 提交 / 回滚入口。
 */
public final class H5Store {

    private static final String TAG = "H5Store";

    /** 内置离线底座版本文件名 */
    public static final String SEED_VERSION_ASSET = "version.json";
    /** 内置离线底座 zip 文件名（解压后得到 index.html + static/） */
    public static final String SEED_ZIP_ASSET = "h5.zip";

    private static final String ACTIVE_FILE = "active.json";
    private static final String INDEX_FILE = "index.html";

    /**
     * The application context is kept rather than the caller's, and it is used only to open
     * assets.
     */
    private final Context appCtx;
    private final File root;          // filesDir/h5
    private final File versionsDir;   // filesDir/h5/versions
    private final File downloadDir;   // filesDir/h5/download
    private final File stagingDir;    // filesDir/h5/staging
    private final File activeFile;    // filesDir/h5/active.json

    /**
     * The three working directories are created eagerly and mkdirs results are ignored;
     * active.json does not exist until the first successful saveState.
     */
    public H5Store(Context context) {
        Context app = context.getApplicationContext();
        this.appCtx = app;
        this.root = new File(app.getFilesDir(), "h5");
        this.versionsDir = new File(root, "versions");
        this.downloadDir = new File(root, "download");
        this.stagingDir = new File(root, "staging");
        this.activeFile = new File(root, ACTIVE_FILE);
        versionsDir.mkdirs();
        downloadDir.mkdirs();
        stagingDir.mkdirs();
    }

    /** active.json 状态快照。 */
    public static final class State {
        /**
         * After loadState these are either null or non-empty, because emptyToNull folds stored ""
         * back to null.
         */
        public String activeVersion;
        public String lastGoodVersion;
        public String seedStamp;
    }

    /** 读 active.json；不存在 / 损坏时返回空 State（三字段均 null）。 */
    public synchronized State loadState() {
        State s = new State();
        if (!activeFile.exists()) {
            return s;
        }
        try {
            // A parse or read failure is caught below before any field is assigned, so the caller
            // gets all three fields null, the same as a missing file.
            JSONObject o = new JSONObject(readFile(activeFile));
            s.activeVersion = emptyToNull(o.optString("activeVersion", null));
            s.lastGoodVersion = emptyToNull(o.optString("lastGoodVersion", null));
            s.seedStamp = emptyToNull(o.optString("seedStamp", null));
        } catch (Exception e) {
            Log.w(TAG, "loadState failed", e);
        }
        return s;
    }

    /**
     * Failures are logged and reported as false. Null fields are stored as "" and loadState turns
     * them back into null.
     */
    private synchronized boolean saveState(State s) {
        try {
            JSONObject o = new JSONObject();
            o.put("activeVersion", s.activeVersion == null ? "" : s.activeVersion);
            o.put("lastGoodVersion", s.lastGoodVersion == null ? "" : s.lastGoodVersion);
            o.put("seedStamp", s.seedStamp == null ? "" : s.seedStamp);
            // Goes through a temp file and rename, so a crash mid-write leaves the previous
            // active.json in place.
            writeFileAtomic(activeFile, o.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveState failed", e);
            return false;
        }
    }

    /**
     * 首启播种兜底：
     * <p>激活目录无效，或资产底座的 {@code webVersion} 比激活版本新，或版本相同但 seedStamp 变了——
     * 都用内置 {@code assets/h5.zip} 重新铺对应版本目录。
     */
    public synchronized void ensureSeeded() {
        SeedMeta meta = readSeedMeta();
        State s = loadState();

        // An active version recorded in active.json but lacking index.html or static/ on disk
        // counts as invalid and forces the seed path below.
        boolean dirValid = s.activeVersion != null && isVersionValid(s.activeVersion);
        // active 版本同 webVersion 但 stamp（内容指纹）变了 → 强制重铺。
        boolean reseedNeeded = meta.version != null
                && (s.activeVersion == null
                    || compareVersions(meta.version, s.activeVersion) > 0);
        // A null seed stamp never counts as changed, while a non-null seed stamp against a null
        // stored stamp does.
        boolean stampChanged = meta.stamp != null && !meta.stamp.equals(s.seedStamp);
        boolean forceNewContent =
                meta.version != null && meta.version.equals(s.activeVersion) && stampChanged;

        // Example: seed webVersion 1.2.0 with stamp b, state active 1.2.0 with stamp a and a valid
        // dir, gives compare 0, so reseedNeeded is false, but forceNewContent is true and it
        // reseeds. With active 1.3.0 valid, it returns here.
        if (dirValid && !reseedNeeded && !forceNewContent) {
            return; // 已是预期底座，不动磁盘
        }

        if (!hasSeedAsset() || meta.version == null) {
            // 没有内置底座可播：保持现状
            Log.e(TAG, "无内置 h5.zip 种子包，无法播种（请先 packH5Seed / 导出 H5 后重新打壳）");
            return;
        }

        try {
            // The directory is named exactly by webVersion. If the active directory was invalid,
            // this may install a version older than the one recorded.
            File dest = versionDir(meta.version);
            // 干净重铺，避免旧资源残留
            ZipUtils.deleteRecursively(dest);
            try (InputStream in = appCtx.getAssets().open(SEED_ZIP_ASSET)) {
                ZipUtils.unzip(in, dest);
            }
            // Throwing here skips saveState, so active.json keeps its previous contents while the
            // extracted files stay on disk.
            if (!new File(dest, INDEX_FILE).exists()) {
                throw new IOException("种子包缺少 " + INDEX_FILE);
            }
            s.activeVersion = meta.version;
            // Storing the stamp is what makes stampChanged false on the next launch with the same
            // asset.
            s.seedStamp = meta.stamp;
            // lastGoodVersion：旧的仍有效就保留，否则置为刚播的版本
            if (s.lastGoodVersion == null || !isVersionValid(s.lastGoodVersion)) {
                s.lastGoodVersion = meta.version;
            }
            // A failed save is turned into an exception only so it lands in the same log path;
            // nothing propagates to the caller.
            if (!saveState(s)) {
                throw new IOException("写入 " + ACTIVE_FILE + " 失败");
            }
            Log.i(TAG, "播种完成 version=" + meta.version + " stamp=" + meta.stamp);
        } catch (Exception e) {
            Log.e(TAG, "播种失败", e);
        }
    }

    /**
     * 激活版本对应的 H5 目录（含 index.html + static/）。
     *
     * @return 目录；active 缺失 / 校验不通过返回 null（调用方应走回滚逻辑）
     */
    public synchronized File getActiveDir() {
        // active.json is reread on every call; there is no in-memory cache.
        State s = loadState();
        if (s.activeVersion == null || !isVersionValid(s.activeVersion)) {
            return null;
        }
        return versionDir(s.activeVersion);
    }

    /** 当前激活版本号。 */
    public synchronized String getActiveVersion() {
        return loadState().activeVersion;
    }

    /**
     * 回滚：把 activeVersion 切回 lastGoodVersion（不删盘）。
     *
     * @return 新 active 目录；无可回滚版本返回 null
     */
    public synchronized File rollbackToLastGood() {
        State s = loadState();
        // A missing lastGood, or one equal to active, means there is nothing different to switch
        // to.
        if (s.lastGoodVersion == null || s.lastGoodVersion.equals(s.activeVersion)) {
            return null;
        }
        if (!isVersionValid(s.lastGoodVersion)) {
            return null;
        }
        Log.w(TAG, "回滚 " + s.activeVersion + " -> " + s.lastGoodVersion);
        // After this, active and lastGood are the same, so a second call returns null until a new
        // commit.
        s.activeVersion = s.lastGoodVersion;
        saveState(s);
        return versionDir(s.lastGoodVersion);
    }

    /* ============== 下载 / staging / 提交 ============== */

    /** download/ 暂存目录。 */
    public File getDownloadDir() {
        return downloadDir;
    }

    /** 新建并清空 staging/<name> 目录。 */
    public File newStagingDir(String name) {
        // The name is used as-is under staging/. Existing contents are wiped so files from an
        // earlier attempt cannot mix into the new one.
        File d = new File(stagingDir, name);
        ZipUtils.deleteRecursively(d);
        d.mkdirs();
        return d;
    }

    /**
     * 把 staging 版本提交为新 active：把 staging/&lt;ver&gt; 移入
     * versions/&lt;ver&gt;，再写 active.json（旧 active → lastGoodVersion），最后只保留
     * active/lastGood 目录。任何步骤异常中止，不切 active。
     *
     * @return true = 已切换到新 active
     */
    public synchronized boolean commitVersion(String version, File stagingVerDir) {
        try {
            // These are the same two checks isVersionValid applies, so a committed version is
            // usable for getActiveDir.
            if (!new File(stagingVerDir, INDEX_FILE).exists()
                    || !new File(stagingVerDir, "static").isDirectory()) {
                Log.e(TAG, "commitVersion: staging 缺少 " + INDEX_FILE + " 或 static/");
                return false;
            }
            File dest = versionDir(version);
            ZipUtils.deleteRecursively(dest);
            // renameTo moves the whole tree in one step when possible; if it fails, the tree is
            // copied and the source deleted.
            if (!stagingVerDir.renameTo(dest)) {
                // rename 失败兜底：拷贝再删源
                copyDir(stagingVerDir, dest);
                ZipUtils.deleteRecursively(stagingVerDir);
            }
            // Checked again because the copy fallback can leave a partial tree.
            if (!new File(dest, INDEX_FILE).exists()) {
                Log.e(TAG, "commitVersion: 落库后缺少 " + INDEX_FILE);
                return false;
            }
            // State is loaded only after the files are in place; if saving fails, the new
            // directory stays in versions/ but active is unchanged.
            State s = loadState();
            // 旧 active 升级为 lastGood（旧版本仍有效才记）
            if (s.activeVersion != null && isVersionValid(s.activeVersion)) {
                s.lastGoodVersion = s.activeVersion;
            }
            s.activeVersion = version;
            if (!saveState(s)) {
                return false;
            }
            // Runs after saveState so the kept set matches what was persisted.
            cleanupOldVersions(s);
            Log.i(TAG, "commitVersion 成功，active=" + version);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "commitVersion 失败", e);
            return false;
        }
    }

    /** 清理 versions/ 下多余目录：只保留 activeVersion + lastGoodVersion。 */
    private void cleanupOldVersions(State s) {
        // listFiles returns null if the directory is missing or unreadable, and then nothing is
        // deleted.
        File[] children = versionsDir.listFiles();
        if (children == null) {
            return;
        }
        // Null entries become "" so contains works without null checks; "" matches no child name.
        List<String> keep = Arrays.asList(
                s.activeVersion == null ? "" : s.activeVersion,
                s.lastGoodVersion == null ? "" : s.lastGoodVersion);
        for (File c : children) {
            // Plain files under versions/ are never removed here.
            if (!c.isDirectory()) {
                continue;
            }
            if (!keep.contains(c.getName())) {
                ZipUtils.deleteRecursively(c);
            }
        }
    }

    /* ============== internals ============== */

    public File versionDir(String version) {
        // Only joins the path; it does not check that the directory exists.
        return new File(versionsDir, version);
    }

    private boolean isVersionValid(String version) {
        // isEmpty also covers null.
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        File d = versionDir(version);
        return new File(d, INDEX_FILE).exists() && new File(d, "static").isDirectory();
    }

    private boolean hasSeedAsset() {
        try {
            // The asset is opened only to probe for it, and closed at once.
            appCtx.getAssets().open(SEED_ZIP_ASSET).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 读 assets/version.json 的预期版本号（解析失败返回 null）。 */
    public String readSeedVersion() {
        return readSeedMeta().version;
    }

    private static final class SeedMeta {
        String version;
        String stamp;
    }

    /** 读 assets/version.json 的预期版本号 + 内容指纹 seedStamp（解析失败返回空）。 */
    private SeedMeta readSeedMeta() {
        SeedMeta m = new SeedMeta();
        try (InputStream in = appCtx.getAssets().open(SEED_VERSION_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The version comes from the webVersion key, and the content stamp from seedStamp.
            JSONObject o = new JSONObject(out.toString("UTF-8"));
            m.version = emptyToNull(o.optString("webVersion", null));
            m.stamp = emptyToNull(o.optString("seedStamp", null));
        } catch (Exception e) {
            Log.w(TAG, "readSeedMeta failed", e);
        }
        return m;
    }

    /**
     * 段式 {@code 1.2.3} 升序比较。
     *
     * @return &gt;0：a 比 b 新；&lt;0：a 比 b 旧；=0：相同
     */
    public static int compareVersions(String a, String b) {
        String ca = a == null ? "" : a;
        String cb = b == null ? "" : b;
        // Splits on dots and hyphens, and a missing segment counts as "0", so 1.2 equals 1.2.0.
        // Example: 1.2-beta3 gives [1,2,beta3], whose third segment parses to 3, so it compares
        // equal to 1.2.3.
        String[] as = ca.split("[.\\-]");
        String[] bs = cb.split("[.\\-]");
        int n = Math.max(as.length, bs.length);
        for (int i = 0; i < n; i++) {
            long ai = parseSeg(i < as.length ? as[i] : "0");
            long bi = parseSeg(i < bs.length ? bs[i] : "0");
            if (ai != bi) {
                // Only -1, 0 or 1 is ever returned.
                return ai < bi ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Keeps only ASCII digits and joins them, so a3b4 becomes 34. A segment with no digits, or a
     * run too long for a long, counts as 0.
     */
    private static long parseSeg(String s) {
        if (s == null) {
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        if (sb.length() == 0) {
            return 0;
        }
        try {
            return Long.parseLong(sb.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String readFile(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static void writeFileAtomic(File target, String content) throws IOException {
        // The temp file sits next to the target, so the rename stays within one directory.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(content.getBytes("UTF-8"));
            fos.flush();
            // sync pushes the bytes to storage before the rename makes them visible as
            // active.json.
            fos.getFD().sync();
        }
        if (!tmp.renameTo(target)) {
            // 兜底：先删旧再 rename
            if (!target.exists() || !target.delete() || !tmp.renameTo(target)) {
                throw new IOException("原子写入失败: " + target);
            }
        }
    }

    /** 递归拷贝目录（rename 失败的兜底）。 */
    private static void copyDir(File src, File dst) throws IOException {
        // Directories recurse child by child; anything that is not a directory is copied byte for
        // byte.
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                throw new IOException("mkdir 失败: " + dst);
            }
            // An unreadable directory yields null here, and that subtree is silently left empty.
            File[] kids = src.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    copyDir(k, new File(dst, k.getName()));
                }
            }
        } else {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is not checked; if it fails, the FileOutputStream below
                // throws.
                parent.mkdirs();
            }
            try (InputStream in = new FileInputStream(src);
                 FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        }
    }
}
