/*
 * Tests the pieces a standalone start depends on. These are CmdLineArgs parsing, merging extra
 * runtime properties files and computing their digest, laying the user SystemCfg over the default,
 * and Launcher's private decision between restoring factory settings and reusing the bundle cache.
 * Parsing publishes values as system properties, so those keys are cleared after each test and
 * before each needRestore call.
 */
package com.ixvovik.vcore.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovik.vcore.runtime.config.AutoStartPropertiesLoader;
import com.ixvovik.vcore.runtime.config.SystemCfg;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the standalone start rests on: command line, settings files, the bundle cache decision.
 */
public class StartSettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearPublishedSettings() {
        // Clears system properties that tests may leave behind, so every case starts from the same
        // state.
        for (String key : new String[] {"VCore.framework.installDir", "org.osgi.framework.storage",
                "productConfigFilesMd5", "org.osgi.service.http.port"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void commandLineKeysTakeTheirValuesDirectly() {
        // Each value is joined to its key, so -port8090 gives port 8090, while a bare -u yields an
        // empty user. null, empty strings and the unknown -x are all accepted.
        CmdLineArgs args = CmdLineArgs.parse(new String[] {"-port8090", "-padmin123", "-u", null, "",
                "-home/opt/vcore", "-modeRunInWebServer", "-context/app", "-kKEY", "-dDES", "-x"});
        assertEquals(Integer.valueOf(8090), args.getPort());
        // Parsing the port also publishes it as the OSGi HTTP port system property.
        assertEquals("8090", System.getProperty("org.osgi.service.http.port"));
        assertEquals("admin123", args.getPwd());
        assertEquals("", args.getUser());
        assertEquals(new File("/opt/vcore"), args.getFelixHome());
        assertEquals("RunInWebServer", args.getRunMode());
        assertEquals("/app", args.getContextPath());
        // -k fills getDesStr and -d fills getDesKey.
        assertEquals("KEY", args.getDesStr());
        assertEquals("DES", args.getDesKey());
        try {
            // The text after -port must be an integer; otherwise parsing throws
            // NumberFormatException.
            CmdLineArgs.parse(new String[] {"-portx"});
            throw new AssertionError("a port that is not a number is refused");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void extraRuntimeFilesAppendAutoStartListsInNameOrderAndChangeTheDigest() throws Exception {
        File home = tmp.getRoot();
        write(home, "conf/vcore-runtime.properties", "felix.auto.start.2=file:a.jar\nvcore.other=base\n");
        String singleDigest = AutoStartPropertiesLoader.calcAutoStartFilesMD5(home);
        // An MD5 digest is 16 bytes, which is 32 hex characters.
        assertEquals(32, singleDigest.length());

        write(home, "conf/vcore-runtime-extra-b.properties", "felix.auto.start.2=file:c.jar\n");
        // Extra files are matched whatever the case of their names, and the a file's entries come
        // before the b file's.
        write(home, "conf/VCORE-RUNTIME-EXTRA-a.properties",
                "felix.auto.start.2=file:b.jar\nfelix.auto.start.3=file:d.jar\nvcore.other=extra\n");
        Map<String, String> merged = AutoStartPropertiesLoader.loadAutoStartProperties(home);
        // Auto-start lists are joined with two spaces, with the base file's entries first.
        assertEquals("file:a.jar  file:b.jar  file:c.jar", merged.get("felix.auto.start.2"));
        assertEquals("file:d.jar", merged.get("felix.auto.start.3"));
        // Keys other than auto-start lists keep the base file's value; the extra file's
        // vcore.other is not applied.
        assertEquals("base", merged.get("vcore.other"));

        String digest = AutoStartPropertiesLoader.calcAutoStartFilesMD5(home);
        // Adding extra files changes the digest, and so does changing the content of one of them.
        assertNotEquals(singleDigest, digest);
        write(home, "conf/vcore-runtime-extra-b.properties", "felix.auto.start.2=file:e.jar\n");
        assertNotEquals(digest, AutoStartPropertiesLoader.calcAutoStartFilesMD5(home));
    }

    @Test
    public void userSystemCfgOverridesOnlyTheKeysTheDefaultHolds() throws Exception {
        File home = tmp.getRoot();
        String path = "conf/preferences/com.ixvovik.v3.platform-01core/SystemCfg/config.xml";
        // The default file has three entries, one with a padded value and one with a blank key.
        write(home, path, "<config><property key=\"isJoinUserExperience\">true</property>"
                + "<property key=\"webContext\"> app </property><property key=\" \">x</property></config>");
        // Values are trimmed, so ' app ' becomes app.
        assertEquals("app", SystemCfg.loadSystemCfg(home).get("webContext"));

        // The user file overrides one key the default holds and adds one the default lacks.
        write(home, "userdata/" + path, "<config><property key=\"isJoinUserExperience\">false</property>"
                + "<property key=\"onlyUser\">1</property></config>");
        Map<String, String> cfg = SystemCfg.loadSystemCfg(home);
        assertEquals("false", cfg.get("isJoinUserExperience"));
        assertEquals("app", cfg.get("webContext"));
        assertFalse(cfg.containsKey("onlyUser"));
        // Size 2 shows that the default's blank-key entry is dropped as well.
        assertEquals(2, cfg.size());
    }

    @Test
    public void theCacheIsReusedOnlyAfterAStartedRunWithTheSameRuntimeFiles() throws Exception {
        File home = tmp.getRoot();
        // With no cache folder, the launcher always restores.
        assertTrue("no cache", needRestore(home, "md5-1"));

        new File(home, "cache/bundle1").mkdirs();
        write(home, "work/system.info", "system.state=started\nproductConfigFilesMd5=md5-1\n");
        // A cache plus system.state=started plus a matching digest is the only case here that
        // reuses the cache.
        assertFalse(needRestore(home, "md5-1"));
        assertTrue("runtime files changed", needRestore(home, "md5-2"));
        // server.state=stopped forces a restore even when system.state is started.
        write(home, "work/system.info", "system.state=started\nserver.state=stopped\nproductConfigFilesMd5=md5-1\n");
        assertTrue("server not started", needRestore(home, "md5-1"));
        write(home, "work/system.info", "system.state=starting\nproductConfigFilesMd5=md5-1\n");
        assertTrue("last run did not finish", needRestore(home, "md5-1"));
        write(home, "work/system.info", "system.state=started\n");
        assertTrue("no digest recorded", needRestore(home, "md5-1"));
    }

    /**
     * Clears published properties, builds a Launcher with the given digest as
     * productConfigFilesMd5, and calls its private method by reflection.
     */
    private boolean needRestore(File home, String md5) throws Exception {
        clearPublishedSettings();
        Map<String, String> configs = new HashMap<String, String>();
        configs.put("productConfigFilesMd5", md5);
        Launcher launcher = new Launcher(home, configs);
        Method method = Launcher.class.getDeclaredMethod("needRestoreFactorySettings");
        method.setAccessible(true);
        boolean result = (Boolean) method.invoke(launcher);
        if (new File(home, "cache").exists()) {
            // the framework then cleans its cache on init
            assertEquals(result ? "onFirstInit" : null,
                    launcher.getConfig().getConfigs().get("org.osgi.framework.storage.clean"));
        }
        return result;
    }

    private static void write(File home, String path, String text) throws Exception {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        // Writes the text as UTF-8, replacing any earlier content of the file.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
