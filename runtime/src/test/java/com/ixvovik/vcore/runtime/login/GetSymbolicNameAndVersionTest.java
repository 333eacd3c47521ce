/*
 * Checks that GetSymbolicNameAndVersion.getList, given a Felix storage folder, reports the
 * symbolic name and version of each bundle installed there. The test boots an embedded Felix
 * framework on a fresh temporary cache and installs two manifest-only jars built by bundle(). It
 * stops the framework before reading the cache back, then compares name and version pairs as sets,
 * so the order of the returned list does not matter.
 */
package com.ixvovik.vcore.runtime.login;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

/**
 * GetSymbolicNameAndVersion lists the bundle.jar files of a Felix cache.
 */
public class GetSymbolicNameAndVersionTest {

    /**
     * Holds both the Felix cache and the built jars, and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheNameAndVersionOfEveryBundleInTheFelixCache() throws Exception {
        File cache = tmp.newFolder("cache");
        Map<String, String> configs = new HashMap<String, String>();
        configs.put("org.osgi.framework.storage", cache.getPath());
        // The folder is new, so cleaning it on first init only ensures Felix starts from an empty
        // storage.
        configs.put("org.osgi.framework.storage.clean", "onFirstInit");
        Framework framework = new FrameworkFactory().newFramework(configs);
        // init without start is enough to get a bundle context for installing; the bundles are
        // never started.
        framework.init();
        try {
            framework.getBundleContext().installBundle(bundle("com.acme.one", "1.2.3").toURI().toString());
            // The qualifier ".SNAPSHOT" checks that the version text comes back verbatim.
            framework.getBundleContext().installBundle(bundle("com.acme.two", "2.0.0.SNAPSHOT").toURI().toString());
        } finally {
            // Stopping in finally shuts Felix down even when an install throws; the wait is
            // bounded at 10000 ms.
            framework.stop();
            framework.waitForStop(10000);
        }

        Set<String> found = new HashSet<String>();
        for (Map<String, String> bundle : new GetSymbolicNameAndVersion().getList(cache.getPath())) {
            // Joined as, for example, "com.acme.one 1.2.3", to match the expected entries.
            found.add(bundle.get("Bundle-SymbolicName") + " " + bundle.get("Bundle-Version"));
        }
        Set<String> expected = new HashSet<String>();
        expected.add("com.acme.one 1.2.3");
        expected.add("com.acme.two 2.0.0.SNAPSHOT");
        assertEquals(expected, found);
    }

    /**
     * Builds a jar whose only entry is the manifest; Bundle-ManifestVersion 2 gives it OSGi R4
     * bundle semantics, where the symbolic name is required.
     */
    private File bundle(String symbolicName, String version) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attrs = manifest.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attrs.putValue("Bundle-ManifestVersion", "2");
        attrs.putValue("Bundle-SymbolicName", symbolicName);
        attrs.putValue("Bundle-Version", version);
        // newFile fails if the file already exists, so each symbolic name can be used only once
        // per test.
        File jar = tmp.newFile(symbolicName + ".jar");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }
}
