/*
 * Copies the shipped conf folder from the dist module into a temporary felix home, renders the
 * logback file with LogSettingLoader, configures a fresh LoggerContext from it, and checks the
 * lines in logs/vcore.log. System properties are cloned before each test and restored after it,
 * because the tests set felix.home and the run mode. The last test starts the real Launcher
 * framework and registers the test SessionManager, to show that the logged address follows that
 * service's current request.
 */
package com.ixvovik.vcore.runtime.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovik.itop.session.apiserver.SessionManager;
import com.ixvovik.vcore.runtime.Launcher;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The logback file rendered from the shipped template and LogSetting files, and the IP and
 * thread-id conversions of its pattern.
 */
public class LoggingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Properties savedProperties;
    private File home;

    @Before
    public void copyShippedConf() throws Exception {
        savedProperties = (Properties) System.getProperties().clone();
        home = tmp.newFolder("home");
        // The relative path depends on the working directory being this module's folder, so that
        // ../dist exists.
        FileUtils.copyDirectory(new File("../dist/src/main/webapp/WEB-INF/conf"), new File(home, "conf"));
        // felix.home points at the temporary copy before any file is rendered.
        System.setProperty("felix.home", home.getPath());
    }

    @After
    public void restoreProperties() {
        // Putting back the clone undoes felix.home, v3_run_mode and anything the launcher set.
        System.setProperties(savedProperties);
    }

    @Test
    public void theGeneratedFileLogsWithTheDefaultLevelsAddressAndThreadId() throws Exception {
        LoggerContext context = configure(LogSettingLoader.genLogBackCfg());
        context.getLogger("com.acme.Job").info("hello");
        // Only the INFO message on com.acme.Job passes. The DEBUG message is below the default
        // root level, and INFO on org.apache.felix is below that package's level.
        context.getLogger("com.acme.Job").debug("below the ROOT level");
        context.getLogger("org.apache.felix.Any").info("below the org.apache.felix level");
        // Stopping the context closes the file appender, so the line is on disk before the file is
        // read.
        context.stop();

        List<String> lines = logLines();
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]{12} \\[0\\.0\\.0\\.0\\] \\["
                + Thread.currentThread().getId() + "\\] INFO  com\\.acme\\.Job - hello"));
    }

    @Test
    public void userLevelsOverrideTheDefaultsPackageByPackage() throws Exception {
        File user = new File(home, "userdata/conf/preferences/com.ixvovik.v3.platform-00runtime/LogSetting/config.xml");
        user.getParentFile().mkdirs();
        // The user file gives levels as comma-separated package=LEVEL pairs, plus a history of 30.
        Files.write(user.toPath(), ("<config><property key=\"logleveluser\">ROOT=WARN,com.acme=DEBUG</property>"
                + "<property key=\"logmaxhistory\">30</property></config>").getBytes(StandardCharsets.UTF_8));

        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(LogSettingLoader.genLogBackCfg());
        Map<String, String> levels = new HashMap<String, String>();
        NodeList loggers = xml.getElementsByTagName("logger");
        for (int i = 0; i < loggers.getLength(); i++) {
            Element logger = (Element) loggers.item(i);
            levels.put(logger.getAttribute("name"), logger.getAttribute("level"));
        }
        // The root element's level goes into the same map under ROOT.
        levels.put("ROOT", ((Element) xml.getElementsByTagName("root").item(0)).getAttribute("level"));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("ROOT", "WARN");
        // org.apache.felix keeps its default level, since the user list does not name it.
        expected.put("org.apache.felix", "WARN");
        expected.put("com.acme", "DEBUG");
        assertEquals(expected, levels);
        assertEquals("30", xml.getElementsByTagName("maxHistory").item(0).getTextContent());
    }

    @Test
    public void theAddressIsTheSessionServicesWhileItHasARequest() throws Exception {
        System.setProperty("v3_run_mode", "RunInWebServer");
        Map<String, String> configs = new HashMap<String, String>();
        configs.put("productConfigFilesMd5", "");
        new Launcher(home, configs).start();
        Framework framework = Launcher.getFramework();
        SessionManager sessions = new SessionManager();
        try {
            LoggerContext context = configure(LogSettingLoader.genLogBackCfg());
            context.getLogger("com.acme.Job").info("no service");
            ServiceRegistration<?> registration = framework.getBundleContext()
                    .registerService(SessionManager.class.getName(), sessions, null);
            sessions.request = new Object();
            sessions.address = "10.1.2.3";
            context.getLogger("com.acme.Job").info("in a request");
            sessions.request = null;
            context.getLogger("com.acme.Job").info("outside a request");
            context.stop();
            registration.unregister();
        } finally {
            // Cleared again so that a failure part way through leaves no request set.
            sessions.request = null;
            framework.stop();
            // Waits up to 10 seconds for the framework to stop before the log file is read.
            framework.waitForStop(10000);
        }
        List<String> lines = logLines();
        assertEquals(lines.toString(), 3, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("[0.0.0.0]"));
        assertTrue(lines.get(1), lines.get(1).contains("[10.1.2.3]"));
        assertTrue(lines.get(2), lines.get(2).contains("[0.0.0.0]"));
    }

    private static LoggerContext configure(File logbackFile) throws Exception {
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(logbackFile);
        return context;
    }

    private List<String> logLines() throws Exception {
        // The rendered configuration writes to logs/vcore.log under the felix home.
        return Files.readAllLines(new File(home, "logs/vcore.log").toPath(), StandardCharsets.UTF_8);
    }
}
