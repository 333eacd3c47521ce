/*
 * Integration tests of the built distribution. Class setup copies a felix home through
 * FelixHomeFixture and starts Main in this JVM. It then finds the com.ixvovik.vcore bundle, loads
 * BeanFactory and LazyStarter through it, and polls up to 30 seconds for two LazyStarter services.
 * BeanFactory's static methods are called by reflection through call(), which hands back a thrown
 * exception as a value, so tests compare results and exceptions alike. The resources test instead
 * runs Main twice in child JVMs on a fresh home, to see its entries copied, skipped and refreshed.
 */
package com.ixvovik.vcore.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The vcore bundle (LazyStart components, BeanFactory) in a framework that Main starts in this JVM, and the
 * resources bundle in the standalone start (Main in a child JVM).
 */
public class BundlesIT {

    @ClassRule
    public static FelixHomeFixture fixture = new FelixHomeFixture();

    /**
     * Shared by all in-process tests. The two classes come from the vcore bundle's class loader,
     * so isInstance and the service lookups match the bundle's own types.
     */
    private static File inProcessHome;
    private static Framework framework;
    private static Class<?> beanFactory;
    private static Class<?> lazyStarter;

    @BeforeClass
    public static void startTheFrameworkInThisJvm() throws Exception {
        inProcessHome = fixture.newHome();
        framework = fixture.startInProcess(inProcessHome);
        Bundle vcore = null;
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            if ("com.ixvovik.vcore".equals(bundle.getSymbolicName())) {
                // If no bundle has this name, vcore stays null and loadClass throws, failing the
                // whole class setup.
                vcore = bundle;
            }
        }
        beanFactory = vcore.loadClass("com.ixvovik.vcore.beans.BeanFactory");
        lazyStarter = vcore.loadClass("com.ixvovik.vcore.beans.LazyStarter");
        // iPOJO creates the instances on a thread of its own
        long end = System.currentTimeMillis() + 30000;
        // Two is the number of instances the first test expects. On timeout the loop just ends,
        // leaving that test to fail and show the actual map.
        while (lazyStarters().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopTheFramework() throws Exception {
        if (framework != null) {
            fixture.stopInProcess(framework);
        }
    }

    @Test
    public void theLazyStartComponentsRunAndBeanFactoryFindsThemByTypeAndByName() throws Exception {
        // TreeMap gives both maps the same key order and accepts null values; LazyStartFlag-0 has
        // no level property.
        Map<String, Object> levels = new TreeMap<String, Object>();
        levels.put("com.ixvovik.vcore.lazy.LazyStartFlag-0", null);
        levels.put("com.ixvovik.vcore.lazy.LazyStartLatest-0", "LATEST");
        assertEquals(levels, lazyStarters());
        // Both markers must appear before beans are looked up: system.state=started in
        // work/system.info and the start message in logs/vcore.log.
        FelixHomeFixture.awaitText(new File(inProcessHome, "work/system.info"), "system.state=started", 30);
        FelixHomeFixture.awaitText(new File(inProcessHome, "logs/vcore.log"), "[V3Framework] 启动完成。", 30);

        // By type the factory returns a LazyStarter instance. By name it returns the
        // LazyStartLatest instance, checked through its runtime class.
        assertTrue(lazyStarter.isInstance(call("getBean", Class.class, lazyStarter)));
        assertEquals("com.ixvovik.vcore.lazy.LazyStartLatest",
                call("getBean", String.class, "com.ixvovik.vcore.lazy.LazyStartLatest-0").getClass().getName());
        assertEquals(true, call("containsBean", Class.class, lazyStarter));
        assertEquals(true, call("containsBean", String.class, "com.ixvovik.vcore.lazy.LazyStartFlag-0"));
    }

    @Test
    public void beanFactoryReportsMissingServicesBlankNamesAndTakesFilterCharactersLiterally() throws Exception {
        // With no Runnable service, getBean throws ServiceNotFoundException; call() returns it, so
        // only its simple name is compared.
        assertEquals("ServiceNotFoundException", call("getBean", Class.class, Runnable.class).getClass().getSimpleName());
        assertEquals(false, call("containsBean", Class.class, Runnable.class));
        // LazyStartDone provides no service; the others would match or break an unescaped filter
        for (String name : new String[] {"com.ixvovik.vcore.lazy.LazyStartDone-0", "com.ixvovik.vcore.lazy.LazyStart*",
                "*", "a(1)", "x)(instance.name=*", "a\\"}) {
            // Each name must give not-found for both calls, an exception from getBean and false
            // from containsBean, never a match or a filter syntax error.
            assertEquals(name, "ServiceNotFoundException", call("getBean", String.class, name).getClass().getSimpleName());
            assertEquals(name, false, call("containsBean", String.class, name));
        }
        // A single space counts as blank, like the empty string; each method and argument kind has
        // its own message.
        assertEquals("要获取的目标服务beanName不能为空！", ((Exception) call("getBean", String.class, " ")).getMessage());
        assertEquals("要获取的目标服务class不能为空！", ((Exception) call("getBean", Class.class, null)).getMessage());
        assertEquals("目标服务beanName不能为空！", ((Exception) call("containsBean", String.class, "")).getMessage());
        assertEquals("目标服务clazz不能为空！", ((Exception) call("containsBean", Class.class, null)).getMessage());
    }

    @Test
    public void theResourcesBundleCopiesTheEntriesOfBundlesInstalledOrUpdatedAfterIt() throws Exception {
        // A separate fresh home, independent of the in-process framework, since this test runs
        // Main in child JVMs.
        File home = fixture.newHome();
        File jar = new File(home, "bundle/extensions/dropins/demo-resources.jar");
        Map<String, String> entries = new LinkedHashMap<String, String>();
        entries.put("resources/page/demo/index.html", "page 1");
        entries.put("resources/setting/demo/setting.xml", "<setting/>");
        entries.put("resources/preferences/Demo/config.xml", "<config/>");
        // This path resolves two levels above resources/page and must be skipped with a log line,
        // not written beside the home.
        entries.put("resources/page/../../escaped.txt", "out of pages/");
        FelixHomeFixture.bundle(jar, "com.ixvovik.test.resources", "1.0.0", 1700000000000L, entries);
        // a file that has its entry's time already is taken as copied: it is not copied again
        File setting = new File(home, "conf/setting/demo/setting.xml");
        setting.getParentFile().mkdirs();
        Files.write(setting.toPath(), "edited here".getBytes(StandardCharsets.UTF_8));
        try (JarFile jarFile = new JarFile(jar)) {
            // Setting the file's time to its entry's time makes the start treat it as already
            // copied, so the edited text survives.
            setting.setLastModified(jarFile.getEntry("resources/setting/demo/setting.xml").getTime());
        }

        File log = new File(home, "run-1.log");
        // The child signs in with the account the fixture's accounts file holds, admin with
        // admin123, on a free port.
        Process first = FelixHomeFixture.startMain(home, log, "-uadmin", "-padmin123", "-port" + FelixHomeFixture.freePort());
        // The first start is stopped only after system.info carries productConfigFilesMd5=.
        FelixHomeFixture.awaitText(new File(home, "work/system.info"), "productConfigFilesMd5=", 60);
        FelixHomeFixture.stop(first);
        File page = new File(home, "pages/demo/index.html");
        assertEquals("page 1", read(page));
        // Preference entries land under conf/preferences/ followed by the bundle's symbolic name,
        // while pages and settings keep only the path after their resources folder.
        assertEquals("<config/>", read(new File(home, "conf/preferences/com.ixvovik.test.resources/Demo/config.xml")));
        assertEquals("edited here", read(setting));
        assertFalse(new File(home.getParentFile(), "escaped.txt").exists());
        assertTrue(read(log).contains("资源路径超出目标目录，已跳过：../../escaped.txt"));

        // a newer build of the bundle, picked up by the next start with automatic update
        entries.put("resources/page/demo/index.html", "page 2");
        // Same version 1.0.0 but a time 60000 ms later, so with automatic update the bundle counts
        // as newer, the rule BundleUpdateManagerTest checks.
        FelixHomeFixture.bundle(jar, "com.ixvovik.test.resources", "1.0.0", 1700000060000L, entries);
        File config = new File(home, "conf/vcore-config.properties");
        // The copied config is edited in place to turn vcore.auto.update on for the second start.
        Files.write(config.toPath(), read(config).replace("vcore.auto.update=false", "vcore.auto.update=true")
                .getBytes(StandardCharsets.UTF_8));
        Process second = FelixHomeFixture.startMain(home, new File(home, "run-2.log"), "-uadmin", "-padmin123",
                "-port" + FelixHomeFixture.freePort());
        // entries are copied in jar order: the page comes before the setting
        FelixHomeFixture.awaitText(setting, "<setting/>", 60);
        // The setting is overwritten this time because its file time no longer equals the new
        // entry time 1700000060000.
        FelixHomeFixture.stop(second);
        assertEquals("page 2", read(page));
    }

    private static Map<String, Object> lazyStarters() throws Exception {
        Map<String, Object> levels = new TreeMap<String, Object>();
        // getAllServiceReferences gives null rather than an empty array when nothing matches,
        // hence the null check in the loop condition.
        ServiceReference<?>[] refs = framework.getBundleContext().getAllServiceReferences(lazyStarter.getName(), null);
        for (int i = 0; refs != null && i < refs.length; i++) {
            levels.put((String) refs[i].getProperty("instance.name"), refs[i].getProperty("level"));
        }
        return levels;
    }

    /** Calls a static method of BeanFactory; gives what it returns or throws. */
    private static Object call(String method, Class<?> parameterType, Object argument) throws Exception {
        try {
            // invoke with a null target calls the static method. Anything it throws arrives
            // wrapped in InvocationTargetException and is returned as its cause.
            return beanFactory.getMethod(method, parameterType).invoke(null, argument);
        } catch (InvocationTargetException e) {
            return e.getCause();
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
