package com.aldario.app;

import static com.aldario.app.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldario.app.h5.H5Store;
import com.aldario.app.h5.ZipUtils;
import com.aldario.app.update.AppUpdateConfig;
import com.aldario.app.update.UpdateReminder;
import com.aldario.app.update.UpdateReminder.PromptMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void versionsCompareSegmentBySegmentAsNumbers() {
        assertTrue(H5Store.compareVersions("1.10", "1.9") > 0);
        assertTrue(H5Store.compareVersions("1.0.0", "1.0.1") < 0);
        assertEquals(0, H5Store.compareVersions("1.2", "1.2.0"));
        assertEquals(0, H5Store.compareVersions("1.2-beta", "1.2"));
        assertTrue(H5Store.compareVersions("1.0.0", null) > 0);
    }

    @Test
    public void seedIsLaidAgainOnlyWhenItsStampChanges() throws Exception {
        H5Store store = new H5Store(app());
        store.ensureSeeded();
        File marker = new File(store.versionDir("1.0.0"), "static/marker");
        assertTrue(marker.createNewFile());

        store.ensureSeeded();
        assertTrue(marker.exists());

        File active = new File(app().getFilesDir(), "h5/active.json");
        Files.write(active.toPath(),
                "{\"activeVersion\":\"1.0.0\",\"lastGoodVersion\":\"1.0.0\",\"seedStamp\":\"old\"}".getBytes());
        store.ensureSeeded();
        assertFalse(marker.exists());
        assertEquals("20261217-1", store.loadState().seedStamp);
    }

    @Test
    public void rollbackNeedsAnotherValidLastGoodVersion() throws Exception {
        H5Store store = new H5Store(app());
        store.ensureSeeded();
        assertNull(store.rollbackToLastGood());

        assertTrue(store.commitVersion("1.0.1", AppHarness.staged("1.0.1", true)));
        assertEquals(store.versionDir("1.0.0"), store.rollbackToLastGood());
        assertEquals("1.0.0", store.getActiveVersion());

        assertTrue(store.commitVersion("1.0.2", AppHarness.staged("1.0.2", true)));
        ZipUtils.deleteRecursively(new File(store.versionDir("1.0.0"), "static"));
        assertNull(store.rollbackToLastGood());
        assertEquals("1.0.2", store.getActiveVersion());
    }

    @Test
    public void commitKeepsOnlyActiveAndLastGood() throws Exception {
        H5Store store = new H5Store(app());
        store.ensureSeeded();
        assertTrue(store.commitVersion("1.0.1", AppHarness.staged("1.0.1", true)));
        assertTrue(store.commitVersion("1.0.2", AppHarness.staged("1.0.2", true)));

        List<String> kept = Arrays.asList(new File(app().getFilesDir(), "h5/versions").list());
        assertEquals(2, kept.size());
        assertTrue(kept.contains("1.0.1") && kept.contains("1.0.2"));
        assertEquals("1.0.1", store.loadState().lastGoodVersion);

        assertFalse(store.commitVersion("1.0.3", AppHarness.staged("1.0.3", false)));
        assertEquals("1.0.2", store.getActiveVersion());
    }

    @Test
    public void unzipDropsEntriesThatClimbOut() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"index.html", "../evil.txt", "static/../../evil2.txt", "/abs.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        File parent = Files.createTempDirectory("unzip").toFile();
        File dest = new File(parent, "site");

        ZipUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), dest);

        assertEquals(Arrays.asList("abs.txt", "index.html"), Arrays.asList(sorted(dest.list())));
        assertEquals(Arrays.asList("site"), Arrays.asList(parent.list()));
    }

    @Test
    public void promptFollowsModeForceAndTodaysDismissal() {
        assertEquals(PromptMode.ALWAYS, UpdateReminder.parsePrompt(" Always ", true));
        assertEquals(PromptMode.AUTO, UpdateReminder.parsePrompt("auto", true));
        assertEquals(PromptMode.NEVER, UpdateReminder.parsePrompt(null, true));
        assertEquals(PromptMode.ALWAYS, UpdateReminder.parsePrompt("other", false));

        assertTrue(UpdateReminder.shouldPrompt(PromptMode.NEVER, true, true));
        assertFalse(UpdateReminder.shouldPrompt(PromptMode.NEVER, false, false));
        assertTrue(UpdateReminder.shouldPrompt(PromptMode.ALWAYS, false, true));
        assertTrue(UpdateReminder.shouldPrompt(PromptMode.AUTO, false, false));
        assertFalse(UpdateReminder.shouldPrompt(PromptMode.AUTO, false, true));
    }

    @Test
    public void apiBasesPutThePageFirstThenTheLastWorkingOneThenTheDefaults() {
        assertEquals(Arrays.asList("http://127.0.0.1:8787"), AppUpdateConfig.resolveApiBases(app(), null));

        AppUpdateConfig.saveLastWorkingApiBase(app(), "http://localhost:9000");
        List<String> bases = AppUpdateConfig.resolveApiBases(app(),
                Arrays.asList("http://page.test", "http://127.0.0.1:8787", "http://page.test"));
        assertEquals(Arrays.asList("http://page.test", "http://127.0.0.1:8787", "http://localhost:9000"), bases);
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
