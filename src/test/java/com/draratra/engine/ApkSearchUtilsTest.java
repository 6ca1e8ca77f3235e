/*
 * Checks that ApkSearchUtils, walking a folder tree, reads package name, versions, size and icon
 * from readable APKs and skips unreadable ones. It also checks that the scan collects log files
 * and cache folders with their sizes, and compares each APK with what the package manager reports.
 * Before each test, buildTree rebuilds the same tree in a temporary folder, and scanApks and
 * byPackage turn a scan into a map keyed by package name. One APK is copied from the build's
 * packaged resources and the other is built by the aapt tool, so both must exist where the tests
 * run.
 */
package com.draratra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApkSearchUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private File root;

    /**
     * Writes a file of the given number of zero bytes, creating its parent folders first; the
     * sizes are chosen so the totals below can be told apart.
     */
    private static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** An APK that aapt makes from a manifest alone. */
    private File otherApk(File apk) throws Exception {
        // The manifest gets a fresh folder of its own; version code 3 and name 3.0 are what the
        // tests check for this package.
        File manifest = new File(tmp.newFolder(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.other.game\" android:versionCode=\"3\" android:versionName=\"3.0\">"
                + "<application/></manifest>").getBytes("UTF-8"));
        apk.getParentFile().mkdirs();
        // aapt packages the manifest against the framework resources into apk, -f overwrites, and
        // inheritIO sends its output to the test log; a nonzero exit fails setup.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    /**
     * root/own/game.apk (this app, as aapt built it), root/x/y/game.apk (another package),
     * root/broken.apk, root/app.log, root/x/log.txt, root/x/imgcache/{a,b,sub/c,inner.apk,in.log},
     * root/readme.txt.
     */
    @Before
    public void buildTree() throws Exception {
        root = tmp.newFolder("sdcard");
        File own = new File(root, "own/game.apk");
        own.getParentFile().mkdirs();
        // The build's packaged resources carry this app's own manifest, so this copy reads as the
        // app's own package at version 1, name 1.0.
        Files.copy(new File("target/resources.ap_").toPath(), own.toPath());
        otherApk(new File(root, "x/y/game.apk"));
        // Forty zero bytes that cannot be read as an APK; the scan must leave it out, while
        // addAllSize still counts it.
        write(new File(root, "broken.apk"), 40);
        write(new File(root, "app.log"), 5);
        write(new File(root, "x/log.txt"), 7);
        write(new File(root, "x/imgcache/a"), 10);
        write(new File(root, "x/imgcache/b"), 20);
        write(new File(root, "x/imgcache/sub/c"), 30);
        write(new File(root, "x/imgcache/inner.apk"), 40);
        write(new File(root, "x/imgcache/in.log"), 50);
        write(new File(root, "readme.txt"), 9);
    }

    private Map<String, MyApk> scanApks() {
        ApkSearchUtils utils = new ApkSearchUtils(app);
        utils.FindAllAPKFile(root);
        return byPackage(utils);
    }

    private static Map<String, MyApk> byPackage(ApkSearchUtils utils) {
        Map<String, MyApk> byPackage = new HashMap<>();
        for (MyApk apk : utils.getMyApks()) {
            byPackage.put(apk.getPackageName(), apk);
        }
        // Equal sizes prove no two scanned APKs share a package name, since a duplicate would
        // overwrite its map entry.
        assertEquals(utils.getMyApks().size(), byPackage.size());
        return byPackage;
    }

    @Test
    public void findsReadableApksLogsAndCaches() {
        ApkSearchUtils utils = new ApkSearchUtils(app);
        utils.FindAllAPKFile(root);

        Map<String, MyApk> apks = byPackage(utils);
        // Only the two readable APKs are listed; broken.apk and the zero-filled inner.apk inside
        // the cache folder are not.
        assertEquals(2, apks.size());
        MyApk own = apks.get("com.dordavex.gamebox");
        assertEquals("game.apk", own.getApkName());
        assertEquals(new File(root, "own/game.apk").getAbsolutePath(), own.getFilePath());
        assertEquals("1.0", own.getVersionName());
        assertEquals(1, own.getVersionCode());
        assertEquals(new File(root, "own/game.apk").length(), own.getFileLength());
        MyApk other = apks.get("com.other.game");
        assertEquals("3.0", other.getVersionName());
        assertEquals(3, other.getVersionCode());
        // one file name in two folders: each keeps its own icon
        assertTrue(new File(own.getApk_icon()).isFile());
        assertTrue(new File(other.getApk_icon()).isFile());
        assertNotEquals(own.getApk_icon(), other.getApk_icon());

        Map<String, MyFile> files = new HashMap<>();
        for (MyFile file : utils.getMyFiles()) {
            files.put(file.getFileName(), file);
        }
        // readme.txt is not listed, and files inside imgcache are folded into the folder's one
        // entry, so in.log does not appear on its own.
        assertEquals(Arrays.asList("app.log", "imgcache", "log.txt"), sorted(files.keySet()));
        assertEquals(ApkSearchUtils.FILELOG, files.get("app.log").getFileType());
        assertEquals(7, files.get("log.txt").getFileLength());
        assertEquals(ApkSearchUtils.CACHE, files.get("imgcache").getFileType());
        // 150 = 10 + 20 + 30 + 40 + 50, so the folder size includes the nested subfolder and the
        // .apk and .log inside it.
        assertEquals(150, files.get("imgcache").getFileLength());
    }

    @Test
    public void installStateComparesExactPackageAndVersion() {
        // The running app is installed at the same version as the copied APK, which the test
        // expects to yield 0.
        assertEquals(0, scanApks().get("com.dordavex.gamebox").getInstalled());

        // An installed package whose name only ends like com.other.game must not count as it, so
        // the answer stays 1.
        PackageInfo suffix = new PackageInfo();
        suffix.packageName = "other.game";
        suffix.versionCode = 3;
        shadowOf(app.getPackageManager()).installPackage(suffix);
        assertEquals(1, scanApks().get("com.other.game").getInstalled());

        // Installing the exact package at version 2, below the APK's 3, changes the answer to 2.
        PackageInfo older = new PackageInfo();
        older.packageName = "com.other.game";
        older.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(older);
        assertEquals(2, scanApks().get("com.other.game").getInstalled());
    }

    @Test
    public void addAllSizeListsApkAndLogAndCacheSizes() {
        ApkSearchUtils utils = new ApkSearchUtils(app);
        utils.addAllSize(root);

        // broken.apk's 40 bytes count here although the scan skips it, while inner.apk in the
        // cache folder is counted with the cache instead.
        assertEquals(sorted(Arrays.asList(40L, new File(root, "x/y/game.apk").length(),
                new File(root, "own/game.apk").length())), sorted(utils.getApkSize()));
        // 5 for app.log, 7 for log.txt and 150 for the whole imgcache; readme.txt's 9 bytes are in
        // neither list.
        assertEquals(Arrays.asList(5L, 7L, 150L), sorted(utils.getOtherFileSize()));
    }

    /**
     * Sorting a copy makes the comparisons independent of scan order and leaves the input
     * untouched.
     */
    private static <T extends Comparable<T>> List<T> sorted(Collection<T> items) {
        List<T> list = new ArrayList<>(items);
        Collections.sort(list);
        return list;
    }
}
