/*
 * Drives BundleUpdateManager.installOrUpdateBundleWithBundleId against a real Felix framework,
 * started per test on a temporary cache, and unit-checks BundleVersion parsing and ordering. Each
 * install call writes a fresh manifest-only jar with the same singleton symbolic name test.a and a
 * chosen Bundle-Version and Bnd-LastModified. The sequence of calls therefore shows when the
 * existing bundle is kept and when it is updated in place. FrameworkStartRecorder, built on the
 * same FelixConfig, reports which bundle ids were updated.
 */
package com.ixvovik.vcore.runtime.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvovik.vcore.runtime.FelixConfig;
import com.ixvovik.vcore.runtime.FrameworkStartRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * BundleUpdateManager's install-or-update choice in a running framework, and the versions it compares.
 */
public class BundleUpdateManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Felix felix;
    private FelixConfig config;
    private FrameworkStartRecorder recorder;

    @Before
    public void startFramework() throws Exception {
        Map<String, String> configs = new HashMap<String, String>();
        // Pointing org.osgi.framework.storage at a new folder gives each test an empty bundle
        // cache, so only the system bundle is installed at the start.
        configs.put("org.osgi.framework.storage", tmp.newFolder("cache").getPath());
        configs.put("VCore.framework.installDir", tmp.getRoot().getPath());
        felix = new Felix(configs);
        felix.start();
        // The same map feeds both Felix and FelixConfig, so the manager sees the install dir the
        // framework was given.
        config = new FelixConfig(configs);
        recorder = new FrameworkStartRecorder(config);
    }

    @After
    public void stopFramework() throws Exception {
        felix.stop();
        felix.waitForStop(10000);
    }

    @Test
    public void installsAnUnknownBundleAndUpdatesOnlyFromANewerLocation() throws Exception {
        Bundle installed = install("a-1.0.jar", "1.0.0", 1000L);
        assertEquals("test.a", installed.getSymbolicName());
        assertEquals(Bundle.INSTALLED, installed.getState());

        // Two no-ops follow. A lower version (0.9.0) is not applied even with the later time 5000.
        // The same version with the same time 1000 changes nothing. Both calls return the
        // installed bundle and record no update.
        assertSame(installed, install("a-0.9.jar", "0.9.0", 5000L));
        assertSame(installed, install("a-1.0-same.jar", "1.0.0", 1000L));
        assertFalse(recorder.isUpdate(installed.getBundleId()));

        // Same version 1.0.0, but Bnd-LastModified 2000 is greater than 1000, so it counts as
        // newer. The bundle is updated in place, its headers now show 2000, and the recorder marks
        // its id as updated.
        assertSame(installed, install("a-1.0-later.jar", "1.0.0", 2000L));
        assertEquals("2000", installed.getHeaders().get("Bnd-LastModified"));
        assertTrue(recorder.isUpdate(installed.getBundleId()));

        // A higher version wins even with time 1. The count of 2 is the system bundle plus test.a,
        // so no second copy was installed.
        assertSame(installed, install("a-1.1.jar", "1.1.0", 1L));
        assertEquals(new Version(1, 1, 0), installed.getVersion());
        assertEquals(2, felix.getBundleContext().getBundles().length);
    }

    @Test
    public void readsShortSnapshotVersionsAndRefusesOthers() {
        // A short version is filled to three numbers: "1.0.SNAPSHOT" gets micro 0 and keeps
        // SNAPSHOT as its qualifier.
        assertEquals(new Version(1, 0, 0, "SNAPSHOT"), new BundleVersion("1.0.SNAPSHOT").getVersion());
        assertEquals(new Version(2, 1, 3, "v20"), new BundleVersion("2.1.3.v20").getVersion());
        // An empty string and null both read as Version.emptyVersion (0.0.0) instead of failing.
        assertEquals(Version.emptyVersion, new BundleVersion("").getVersion());
        assertEquals(Version.emptyVersion, new BundleVersion((String) null).getVersion());
        // A release 1.0.0 orders below 1.0.0.SNAPSHOT, since an empty qualifier sorts before any
        // other in OSGi Version.
        assertTrue(new BundleVersion("1.0.0").compareTo(new BundleVersion("1.0.0.SNAPSHOT")) < 0);
        // A non-numeric part, stray characters and a fifth segment must each throw
        // IllegalArgumentException. Reaching the AssertionError means one of them was accepted.
        for (String bad : new String[] {"abc", "1.x!y", "1.0.0.a.b"}) {
            try {
                new BundleVersion(bad);
                throw new AssertionError(bad + " is no version");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * The jar holds only the manifest, and its file: URL is what the manager receives as the
     * location.
     */
    private Bundle install(String name, String version, long lastModified) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attrs = manifest.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attrs.putValue("Bundle-ManifestVersion", "2");
        attrs.putValue("Bundle-SymbolicName", "test.a;singleton:=true");
        attrs.putValue("Bundle-Version", version);
        attrs.putValue("Bnd-LastModified", String.valueOf(lastModified));
        File jar = new File(tmp.getRoot(), name);
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return BundleUpdateManager.installOrUpdateBundleWithBundleId(felix, config, jar.toURI().toURL(), -1L, recorder);
    }
}
