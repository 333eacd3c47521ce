/*
 * Tests VstoreBundleUpdater's MD5 check and VstoreBundleUpdaterUtil's repository listing against a
 * StandInServer. The server serves jars from repo and acts as both repository and file server.
 * VstoreBundleUpdaterUtil.releaseResource is called before and after each test so that state the
 * util holds between calls does not carry from one test into the next. updater() configures an
 * updater with the server's address, the home and a vstore: location. context() gives a proxy
 * BundleContext that only records installed locations, so results are checked by file bytes and
 * that list.
 */
package com.ixvovik.vcore.runtime.update.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvovik.vcore.runtime.FelixConfig;
import com.ixvovik.vcore.runtime.update.impl.vstore.VstoreBundleUpdaterUtil;
import com.ixvovik.vcore.stubs.StandInServer;
import com.ixvovik.vstore.runtime.url.connection.protocol.vstore.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * The MD5 check of a vstore component against the repository's listing, and the listing itself, with the
 * stand-in as repository and file server.
 */
public class VstoreBundleUpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer stub;
    private File repo;
    private File home;
    private final List<String> installed = new ArrayList<String>();

    @Before
    public void startStandIn() throws Exception {
        File accounts = tmp.newFile("accounts.properties");
        repo = tmp.newFolder("repo");
        home = tmp.newFolder("home");
        // null for the received file: these tests check nothing that the server records.
        stub = new StandInServer(0, accounts, repo, null);
        stub.start();
        VstoreBundleUpdaterUtil.releaseResource();
    }

    @After
    public void stopStandIn() {
        VstoreBundleUpdaterUtil.releaseResource();
        stub.stop();
    }

    @Test
    public void aCachedJarOffTheListedMd5IsFetchedAgainAndADownloadOffItIsRefused() throws Exception {
        // The server lists repo/release/demo.jar. The cached copy sits where the updater looks for
        // com.ixvovik.demo 1.0.0 under the home's work/vstorecache, with different content, so its
        // MD5 differs from the listed one.
        File served = jar(new File(repo, "release/demo.jar"), "com.ixvovik.demo", "served");
        File cached = new File(home, "work/vstorecache/com.ixvovik.demo/1.0.0/com.ixvovik.demo-1.0.0.jar");
        jar(cached, "com.ixvovik.demo", "stale");

        // The stale cache is overwritten with the served bytes, and the cached file's URI is the
        // one location installed.
        updater().installBundle(context());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(cached.toPath()));
        assertEquals(Collections.singletonList(cached.toURI().toString()), installed);

        VstoreBundleUpdater updater = updater();
        // parse() takes the listing now, so the recorded MD5 is that of the first served jar.
        // Rewriting the jar afterwards and deleting the cache forces a download whose MD5 no
        // longer matches.
        updater.parse();
        jar(served, "com.ixvovik.demo", "changed after the listing");
        cached.delete();
        try {
            updater.installBundle(context());
            fail("installed a jar whose MD5 is not the listed one");
        } catch (RuntimeException e) {
            // The refusal surfaces as a RuntimeException carrying the mismatch reason. The
            // installed list still holds only the first call's location.
            assertTrue(e.getMessage(), e.getMessage().contains("原因：md5不匹配。"));
        }
        assertEquals(1, installed.size());
    }

    @Test
    public void aFailedListingIsFetchedAgainOnTheNextCall() throws Exception {
        jar(new File(repo, "release/demo.jar"), "com.ixvovik.demo", "served");
        // Opening and closing a ServerSocket on port 0 yields a port with nothing listening, so
        // this listing fails with its error wrapped in ExecutionException.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            VstoreBundleUpdaterUtil.getBundleInfos("http://127.0.0.1:" + closedPort, "release");
            fail("listed components from a closed port");
        } catch (ExecutionException e) {
            // the repository can't be reached
        }
        // The same util then lists from the live server; this passes only if the failed result was
        // not kept for later calls.
        List<Map<String, Object>> infos = VstoreBundleUpdaterUtil.getBundleInfos("http://127.0.0.1:" + stub.getPort(), "release");
        assertEquals("release/demo.jar", infos.get(0).get("fileId"));
    }

    @Test
    public void aListingOfSeveralKilobytesKeepsItsChineseNamesIntact() throws Exception {
        // Appending the seven-character name until its length reaches 1500 takes 215 appends,
        // giving 1505 characters. At three UTF-8 bytes each, that is 4515 bytes in the listing,
        // which must come back character for character.
        StringBuilder name = new StringBuilder();
        while (name.length() < 1500) {
            name.append("稳定版演示构件");
        }
        jar(new File(repo, "release/demo.jar"), name.toString(), "served");
        List<Map<String, Object>> infos = VstoreBundleUpdaterUtil.getBundleInfos("http://127.0.0.1:" + stub.getPort(), "release");
        assertEquals(name.toString(), infos.get(0).get("symbolicName"));
    }

    private VstoreBundleUpdater updater() throws Exception {
        Map<String, String> configs = new HashMap<String, String>();
        // Both addresses point at the same server, so listing and download come from one repo
        // folder.
        configs.put("powerPlatformRepository", "http://127.0.0.1:" + stub.getPort());
        configs.put("vstoreFileServer", "http://127.0.0.1:" + stub.getPort());
        configs.put(FelixConfig.KEY.FELIX_HOME.key(), home.getPath());
        VstoreBundleUpdater updater = new VstoreBundleUpdater();
        updater.setConfig(new FelixConfig(configs));
        // Passing a Handler lets the vstore: URL be built without that protocol being registered
        // in this JVM.
        updater.setUpdateLocation(new URL(null, "vstore:com.ixvovik.demo", new Handler()));
        return updater;
    }

    /** A BundleContext that only records the locations installed. */
    private BundleContext context() {
        // Every method returns null; only installBundle has an effect, adding its first argument,
        // the location, to installed.
        return (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BundleContext.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if ("installBundle".equals(method.getName())) {
                            installed.add((String) args[0]);
                        }
                        return null;
                    }
                });
    }

    private static File jar(File jar, String symbolicName, String content) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attrs = manifest.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attrs.putValue("Bundle-SymbolicName", symbolicName);
        attrs.putValue("Bundle-Version", "1.0.0");
        // A fixed version and Bnd-LastModified keep the manifest the same across writes, so only
        // content.txt makes two jars differ in MD5.
        attrs.putValue("Bnd-LastModified", "1700000000000");
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        try {
            out.putNextEntry(new JarEntry("content.txt"));
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return jar;
    }
}
