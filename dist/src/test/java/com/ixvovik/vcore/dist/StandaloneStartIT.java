/*
 * Starts Main in a child process on a fresh home from the class-wide fixture and judges the start
 * only by its log, work/system.info and the cache folder. The first test stages bundles, signs in,
 * stops, and checks each cached bundle's state and start level. It then starts again on the same
 * home to see the cache reused. The other tests expect a wrong password or a taken port to end the
 * process with a non-zero code.
 */
package com.ixvovik.vcore.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The standalone start with a silent sign-in, Main in a child JVM against the stand-in.
 */
public class StandaloneStartIT {

    @ClassRule
    public static FelixHomeFixture fixture = new FelixHomeFixture();

    @Test
    public void signsInStartsTheBundlesAndReusesTheCacheOnTheNextStart() throws Exception {
        File home = fixture.newHome();
        // Folder names set the start levels asserted below: drivers 1, auto 2, extensions/dropins
        // 3, publish and patch 4.
        String[] stages = {"bundle/drivers/d.jar", "bundle/auto/a.jar", "bundle/extensions/dropins/x.jar",
                "bundle/extensions/publish/p.jar", "bundle/patch/t.jar", "bundle/auto/late.jar"};
        for (String stage : stages) {
            FelixHomeFixture.bundle(new File(home, stage), "test." + new File(stage).getName(), "1.0.0", 1L,
                    Collections.<String, String>emptyMap());
        }
        FelixHomeFixture.append(home, "conf/vcore-runtime.properties", "felix.auto.start.2=file:bundle/auto/a.jar",
                "felix.auto.start.9=file:bundle/auto/late.jar");
        File log = new File(home, "run-1.log");
        Process first = FelixHomeFixture.startMain(home, log, "-uadmin", "-padmin123",
                "-port" + FelixHomeFixture.freePort());
        // awaitText waits up to the given seconds for the text and returns the whole file content.
        FelixHomeFixture.awaitText(new File(home, "work/system.info"), "system.state=started", 60);
        FelixHomeFixture.awaitText(new File(home, "work/system.info"), "productConfigFilesMd5=", 30);
        // fixture.received holds what the sign-in sent, a JSON text.
        String received = FelixHomeFixture.awaitText(fixture.received, "UserName", 30);
        // Fields are matched as substrings: the first three with their values, the rest only by
        // key.
        for (String field : new String[] {"\"UserName\":\"admin\"", "\"SystemVersion\":\"1.0.0\"",
                "\"LibName\":\"稳定版\"", "\"OperatingSystem\"", "\"BitOperatingSystem\"", "\"CpuInfo\"",
                "\"SystemMemory\"", "\"IpAddress\""}) {
            assertTrue(field + " in " + received, received.contains(field));
        }
        assertTrue(new File(home, "conf/setting/itop/log/logbackTemp.xml").isFile());
        FelixHomeFixture.stop(first);
        // Stopping must log the silent sign-out within 5 seconds; the same text must show sign-in
        // success and the original configuration restored.
        String firstLog = FelixHomeFixture.awaitText(log, "静默登出成功！", 5);
        assertTrue(firstLog.contains("登录成功！"));
        assertTrue(firstLog.contains("是否恢复原始配置：true"));
        // each stage's bundles are installed and marked started at their start level; level 9 lies
        // above the beginning level 5 and waits
        Map<String, String> levels = new HashMap<String, String>();
        // Each cache directory with a bundle.info is an installed bundle. Its second line gives
        // the location, cut to the file name, the third the state and the fourth the start level,
        // so 32@2 reads ACTIVE (32 in OSGi) at level 2.
        for (File bundle : new File(home, "cache").listFiles(File::isDirectory)) {
            if (!new File(bundle, "bundle.info").isFile()) {
                continue; // the framework itself
            }
            List<String> info = Files.readAllLines(new File(bundle, "bundle.info").toPath());
            levels.put(info.get(1).replaceAll(".*/", ""), info.get(2) + "@" + info.get(3));
        }
        assertEquals("32@1", levels.get("vcore-bundle-1.0.0-SNAPSHOT.jar"));
        assertEquals("32@1", levels.get("d.jar"));
        assertEquals("32@2", levels.get("a.jar"));
        assertEquals("32@3", levels.get("x.jar"));
        assertEquals("32@4", levels.get("p.jar"));
        assertEquals("32@4", levels.get("t.jar"));
        assertFalse(levels.containsKey("late.jar"));
        assertTrue(systemInfo(home).getProperty("pid") != null);

        // Same home, so the first run's cache is reused; only the port and the log are new.
        File secondLog = new File(home, "run-2.log");
        Process second = FelixHomeFixture.startMain(home, secondLog, "-uadmin", "-padmin123",
                "-port" + FelixHomeFixture.freePort());
        FelixHomeFixture.awaitText(secondLog, "[LazyStartLatest] onstart", 60);
        FelixHomeFixture.awaitText(new File(home, "work/system.info"), "system.state=started", 10);
        FelixHomeFixture.stop(second);
        // The second stop restores no original configuration, and the log must lack the
        // system-module loading line.
        String text = FelixHomeFixture.awaitText(secondLog, "是否恢复原始配置：false", 5);
        assertTrue(text, !text.contains("开始加载系统模块"));
    }

    @Test
    public void aWrongPasswordStopsTheStartWithAnErrorWithOrWithoutAKey() throws Exception {
        // Runs once with an empty key argument and once with -kKEY; both must fail alike.
        for (String key : new String[] {"", "-kKEY"}) {
            File home = fixture.newHome();
            File log = new File(home, "run.log");
            Process process = FelixHomeFixture.startMain(home, log, "-uadmin", "-pwrong", key, "-dDES",
                    "-port" + FelixHomeFixture.freePort());
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertNotEquals(0, process.exitValue());
            // The sign-in failure must already be logged, and no cache folder may exist.
            FelixHomeFixture.awaitText(log, "登录失败", 1);
            assertTrue(!new File(home, "cache").exists());
        }
    }

    @Test
    public void aBusyPortStopsTheStartBeforeSignIn() throws Exception {
        File home = fixture.newHome();
        File log = new File(home, "run.log");
        // Port 0 takes a free port on all addresses; the socket stays open while Main runs, so the
        // port Main is given is taken.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))) {
            Process process = FelixHomeFixture.startMain(home, log, "-uadmin", "-padmin123",
                    "-port" + busy.getLocalPort());
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertNotEquals(0, process.exitValue());
        }
        // No sign-in success may be logged, so the port check comes before sign-in.
        String text = FelixHomeFixture.awaitText(log, "端口已经被占用了", 1);
        assertTrue(!text.contains("登录成功"));
    }

    private static Properties systemInfo(File home) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(home, "work/system.info")), "UTF-8")) {
            properties.load(reader);
        }
        return properties;
    }
}
