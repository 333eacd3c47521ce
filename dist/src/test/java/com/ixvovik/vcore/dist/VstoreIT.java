/*
 * Starts the framework through Main in this JVM via the fixture and checks how vstore: locations
 * and URLs resolve against the fixture's repository folder, whose release, test, dev and custom
 * subfolders act as libraries. The first test installs listed components, checks the
 * work/vstorecache copies and the log line for a missing one. It then puts a newer demo in the
 * repository, turns on vcore.auto.update and restarts. The second test reads vstore: URLs
 * directly. Each started framework is stopped in a finally block, so a failed assertion leaves
 * nothing running in the test JVM.
 */
package com.ixvovik.vcore.dist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * vstore: components in felix.auto.start and the vstore: URL protocol, with the stand-in as repository and file
 * server and Main run in this JVM as the web start runs it.
 */
public class VstoreIT {

    @ClassRule
    public static FelixHomeFixture fixture = new FelixHomeFixture();

    private static final Map<String, String> NO_ENTRIES = Collections.emptyMap();

    @Test
    public void listedComponentsAreFetchedCachedAndStartedAndANewerOneUpdatesOnALaterStart() throws Exception {
        File home = fixture.newHome();
        File demo = FelixHomeFixture.bundle(new File(fixture.repo, "release/demo-1.0.0.jar"), "com.ixvovik.demo-01core",
                "1.0.0", 1700000000000L, NO_ENTRIES);
        File other = FelixHomeFixture.bundle(new File(fixture.repo, "test/other-2.0.0.jar"), "com.ixvovik.other",
                "2.0.0", 1700000000000L, NO_ENTRIES);
        // Two locations separated by a space; the missing one only yields a log line, not a failed
        // start.
        FelixHomeFixture.append(home, "conf/vcore-runtime.properties",
                "felix.auto.start.4=vstore:com.ixvovik.demo-01core vstore:com.ixvovik.missing");
        // A second properties file adds the other component at the same level, from the test
        // library.
        FelixHomeFixture.append(home, "conf/vcore-runtime-extra.properties",
                "felix.auto.start.4=vstore:com.ixvovik.other?lib=test");

        Framework framework = fixture.startInProcess(home);
        long otherInstalled;
        try {
            assertEquals(4, awaitActive(framework, "vstore:com.ixvovik.demo-01core").adapt(BundleStartLevel.class).getStartLevel());
            Bundle otherBundle = awaitActive(framework, "vstore:com.ixvovik.other?lib=test");
            assertEquals(4, otherBundle.adapt(BundleStartLevel.class).getStartLevel());
            // Kept to show later that the restart did not reinstall it.
            otherInstalled = otherBundle.getLastModified();
        } finally {
            fixture.stopInProcess(framework);
        }
        // A hyphenated symbolic name is split into folders at the dots and the hyphen, so
        // com.ixvovik.demo-01core gives com/ixvovik/demo/01core/1.0.0/01core-1.0.0.jar, while
        // com.ixvovik.other stays one folder.
        File demoCached = new File(home, "work/vstorecache/com/ixvovik/demo/01core/1.0.0/01core-1.0.0.jar");
        assertArrayEquals(bytes(demo), bytes(demoCached));
        File otherCached = new File(home, "work/vstorecache/com.ixvovik.other/2.0.0/com.ixvovik.other-2.0.0.jar");
        assertArrayEquals(bytes(other), bytes(otherCached));
        // With no library given, the location falls back to release and the missing component is
        // only logged.
        assertTrue(new String(bytes(new File(home, "logs/vcore.log")), StandardCharsets.UTF_8)
                .contains("vstore中不存在构件信息。未指定vstore仓库，默认使用release库，location=vstore:com.ixvovik.missing"));

        // the repository now holds a newer demo; the next start with automatic update takes it
        demo.delete();
        // Same symbolic name, a higher version and a timestamp 60 seconds later.
        File newer = FelixHomeFixture.bundle(new File(fixture.repo, "release/demo-1.1.0.jar"), "com.ixvovik.demo-01core",
                "1.1.0", 1700000060000L, NO_ENTRIES);
        // An old timestamp on the cached other, checked unchanged at the end, shows the restart
        // did not rewrite that file.
        otherCached.setLastModified(1000000000000L);
        File config = new File(home, "conf/vcore-config.properties");
        // Plain text replace: if the exact text vcore.auto.update=false is absent, the flag stays
        // as it was.
        Files.write(config.toPath(), new String(bytes(config), StandardCharsets.UTF_8)
                .replace("vcore.auto.update=false", "vcore.auto.update=true").getBytes(StandardCharsets.UTF_8));
        framework = fixture.startInProcess(home);
        try {
            assertEquals(new Version("1.1.0"), awaitActive(framework, "vstore:com.ixvovik.demo-01core").getVersion());
            assertEquals(otherInstalled, awaitActive(framework, "vstore:com.ixvovik.other?lib=test").getLastModified());
        } finally {
            fixture.stopInProcess(framework);
        }
        // The new version is cached under its own version folder.
        assertArrayEquals(bytes(newer), bytes(new File(home, "work/vstorecache/com/ixvovik/demo/01core/1.1.0/01core-1.1.0.jar")));
        assertEquals(1000000000000L, otherCached.lastModified());
    }

    @Test
    public void aVstoreUrlStreamsTheGivenVersionOrTheLatestAcrossTheLibraries() throws Exception {
        // Timestamps: test's 1.1.0 is 5 seconds newer than release's 1.1.0, and the dev snapshot 9
        // seconds newer.
        long time = 1700000000000L;
        File release100 = repoBundle("release/url-1.0.0.jar", "1.0.0", time);
        repoBundle("release/url-1.1.0.jar", "1.1.0", time);
        File test110 = repoBundle("test/url-1.1.0.jar", "1.1.0", time + 5000);
        File devSnapshot = repoBundle("dev/url-1.1.0-SNAPSHOT.jar", "1.1.0.SNAPSHOT", time + 9000);
        File custom = repoBundle("custom/url-7.0.0.jar", "7.0.0", time);

        Framework framework = fixture.startInProcess(fixture.newHome());
        try {
            // With neither version nor lib, the URL gives test's 1.1.0, not release's older 1.1.0,
            // dev's newer snapshot or custom's 7.0.0.
            assertArrayEquals(bytes(test110), read("vstore:com.ixvovik.urlcomp"));
            assertArrayEquals(bytes(release100), read("vstore:com.ixvovik.urlcomp/1.0.0"));
            assertArrayEquals(bytes(devSnapshot), read("vstore:com.ixvovik.urlcomp?lib=dev"));
            assertArrayEquals(bytes(custom), read("vstore:com.ixvovik.urlcomp?lib=custom"));
            try {
                read("vstore:com.ixvovik.nothing");
                fail("streamed a component the repository does not hold");
            } catch (IOException e) {
                // An unknown component's message names the whole URL; a missing version names
                // component-version instead.
                assertEquals("HTTP 404-未找到文件:vstore:com.ixvovik.nothing", e.getMessage());
            }
            try {
                read("vstore:com.ixvovik.urlcomp/9.9.9");
                fail("streamed another version than the one asked for");
            } catch (IOException e) {
                assertEquals("HTTP 404-未找到文件:com.ixvovik.urlcomp-9.9.9", e.getMessage());
            }
        } finally {
            fixture.stopInProcess(framework);
        }
    }

    private static File repoBundle(String path, String version, long lastModified) throws IOException {
        return FelixHomeFixture.bundle(new File(fixture.repo, path), "com.ixvovik.urlcomp", version, lastModified, NO_ENTRIES);
    }

    /**
     * new URL accepts vstore: only while a handler for it is registered in this JVM, so the calls
     * happen inside the started framework's try block.
     */
    private static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** The bundle of that location once the launcher's final start level has started it. */
    private static Bundle awaitActive(Framework framework, String location) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Looked up once; a null bundle skips the loop and fails the assertion, otherwise its
        // state is polled every 100 ms for up to 30 seconds.
        Bundle bundle = framework.getBundleContext().getBundle(location);
        while (bundle != null && bundle.getState() != Bundle.ACTIVE && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(location + " not active: " + bundle, bundle != null && bundle.getState() == Bundle.ACTIVE);
        return bundle;
    }

    private static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
