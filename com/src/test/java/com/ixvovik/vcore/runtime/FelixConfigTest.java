/*
 * Builds a felix home with jars that hold only a manifest, in the system, dropins, drivers and
 * auto folders. It then checks which symbolic names FelixConfig reports as immediate, and whether
 * it sees lazy bundles, for a beginning start level of 2.
 */
package com.ixvovik.vcore.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FelixConfig's lazy and immediate bundle lists from the settings and the bundle folders.
 */
public class FelixConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void immediateBundlesAreTheSystemAndDropinsJarsAndTheAutoStartsUpToTheBeginningLevel() throws Exception {
        File home = tmp.newFolder("home");
        bundle(new File(home, "bundle/system/sys.jar"), "sys");
        bundle(new File(home, "bundle/extensions/dropins/drop.jar"), "drop");
        bundle(new File(home, "bundle/drivers/driver.jar"), "driver");
        bundle(new File(home, "bundle/auto/early.jar"), "early");
        bundle(new File(home, "bundle/auto/late.jar"), "late");
        Map<String, String> configs = new HashMap<String, String>();
        configs.put(FelixConfig.KEY.FELIX_HOME.key(), home.getPath());
        configs.put(FelixConfig.KEY.FRAMEWORK_STARTLEVEL_BEGINNING.key(), "2");
        // relative file: URLs, as conf/vcore-runtime.properties writes them, are relative to the felix home
        configs.put("felix.auto.start.2", "file:bundle/auto/early.jar");
        // Level 3 uses an absolute URI, so both URL forms are covered.
        configs.put("felix.auto.start.3", new File(home, "bundle/auto/late.jar").toURI().toString());
        FelixConfig config = new FelixConfig(configs);

        // sys and drop come from their folders, and early is included because its level 2 is
        // within the beginning level 2. driver is absent, and late, at level 3, is beyond the
        // beginning level.
        assertEquals(new HashSet<String>(Arrays.asList("sys", "drop", "early")), config.getImmediateBundles(null));
        // late, at level 3 above the beginning level, is what makes the lazy list non-empty.
        assertTrue(config.hasLazyBundles());

        configs.remove("felix.auto.start.3");
        // With the level-3 entry gone, no auto-start is above the beginning level, so no lazy
        // bundles remain.
        assertFalse(new FelixConfig(configs).hasLazyBundles());
    }

    private static void bundle(File jar, String symbolicName) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attrs = manifest.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attrs.putValue("Bundle-ManifestVersion", "2");
        attrs.putValue("Bundle-SymbolicName", symbolicName);
        attrs.putValue("Bundle-Version", "1.0.0");
        jar.getParentFile().mkdirs();
        // Each fixture jar holds only a manifest with version 1.0.0; its parent folders are
        // created first.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
    }
}
