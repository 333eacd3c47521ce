package com.ixvovik.vcore.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Job 1: the standalone start with a silent sign-in, Main in a child JVM against the stand-in.
 */
public class StandaloneStartIT {

    @ClassRule
    public static FelixHomeFixture fixture = new FelixHomeFixture();

    @Test
    public void signsInStartsTheBundlesAndReusesTheCacheOnTheNextStart() throws Exception {
        File home = fixture.newHome();
        File log = new File(home, "run-1.log");
        Process first = FelixHomeFixture.startMain(home, log, "-uadmin", "-padmin123",
                "-port" + FelixHomeFixture.freePort());
        FelixHomeFixture.awaitText(new File(home, "work/system.info"), "system.state=started", 60);
        FelixHomeFixture.awaitText(new File(home, "work/system.info"), "productConfigFilesMd5=", 30);
        String received = FelixHomeFixture.awaitText(fixture.received, "UserName", 30);
        for (String field : new String[] {"\"UserName\":\"admin\"", "\"SystemVersion\":\"1.0.0\"",
                "\"LibName\":\"稳定版\"", "\"OperatingSystem\"", "\"BitOperatingSystem\"", "\"CpuInfo\"",
                "\"SystemMemory\"", "\"IpAddress\""}) {
            assertTrue(field + " in " + received, received.contains(field));
        }
        assertTrue(new File(home, "conf/setting/itop/log/logbackTemp.xml").isFile());
        FelixHomeFixture.stop(first);
        String firstLog = FelixHomeFixture.awaitText(log, "静默登出成功！", 5);
        assertTrue(firstLog.contains("登录成功！"));
        assertTrue(firstLog.contains("是否恢复原始配置：true"));
        assertTrue(new File(home, "cache/bundle3").isDirectory());
        assertTrue(systemInfo(home).getProperty("pid") != null);

        File secondLog = new File(home, "run-2.log");
        Process second = FelixHomeFixture.startMain(home, secondLog, "-uadmin", "-padmin123",
                "-port" + FelixHomeFixture.freePort());
        FelixHomeFixture.awaitText(secondLog, "启动完成", 60);
        FelixHomeFixture.stop(second);
        String text = FelixHomeFixture.awaitText(secondLog, "是否恢复原始配置：false", 5);
        assertTrue(text, !text.contains("开始加载系统模块"));
        assertEquals("started", systemInfo(home).getProperty("system.state"));
    }

    @Test
    public void aWrongPasswordStopsTheStartWithAnError() throws Exception {
        File home = fixture.newHome();
        File log = new File(home, "run.log");
        Process process = FelixHomeFixture.startMain(home, log, "-uadmin", "-pwrong",
                "-port" + FelixHomeFixture.freePort());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, process.exitValue());
        FelixHomeFixture.awaitText(log, "登录失败", 1);
        assertTrue(!new File(home, "cache").exists());
    }

    @Test
    public void aBusyPortStopsTheStartBeforeSignIn() throws Exception {
        File home = fixture.newHome();
        File log = new File(home, "run.log");
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))) {
            Process process = FelixHomeFixture.startMain(home, log, "-uadmin", "-padmin123",
                    "-port" + busy.getLocalPort());
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertNotEquals(0, process.exitValue());
        }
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
