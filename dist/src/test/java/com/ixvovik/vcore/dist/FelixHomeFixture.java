package com.ixvovik.vcore.dist;

import com.ixvovik.vcore.runtime.Main;
import com.ixvovik.vcore.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

/**
 * A temporary copy of the built felix home (target/vcore/WEB-INF) whose service addresses point at
 * the stand-in of stubs/, started on a free loopback port, and the launcher run as a child JVM.
 */
public class FelixHomeFixture extends ExternalResource {

    public final TemporaryFolder tmp = new TemporaryFolder();
    public StandInServer stub;
    public File repo;
    public File received;
    /**
     * One snapshot per fixture, taken by startInProcess and put back by stopInProcess, so
     * in-process starts have to run one after another.
     */
    private Properties savedProperties;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        File accounts = tmp.newFile("accounts.properties");
        Files.write(accounts.toPath(), "admin=admin123\n".getBytes(StandardCharsets.UTF_8));
        repo = tmp.newFolder("repo");
        received = new File(tmp.getRoot(), "received.txt");
        stub = new StandInServer(0, accounts, repo, received);
        stub.start();
    }

    @Override
    protected void after() {
        stub.stop();
        tmp.delete();
    }

    /** A fresh felix home whose addresses point at the stand-in. */
    public File newHome() throws IOException {
        return copy(new File("target/vcore/WEB-INF"), "conf/vcore-config.properties");
    }

    /** A fresh exploded web archive whose addresses point at the stand-in. */
    public File newWebapp() throws IOException {
        return copy(new File("target/vcore"), "WEB-INF/conf/vcore-config.properties");
    }

    private File copy(File sourceDir, String configPath) throws IOException {
        File home = tmp.newFolder();
        Path source = sourceDir.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk lists a directory before its contents, so each target directory exists
            // before files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                String relative = source.relativize(path).toString();
                // Matches the directory and everything under it, with or without the WEB-INF
                // prefix: "cache" and "WEB-INF/logs/vcore.log" match, "cachefile" does not.
                if (relative.matches("(WEB-INF/)?(cache|work|logs)(/.*)?")) {
                    continue; // left by a start from the build output
                }
                Path target = home.toPath().resolve(relative);
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File config = new File(home, configPath);
        String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        Files.write(config.toPath(), text.replace("127.0.0.1:18080", "127.0.0.1:" + stub.getPort())
                .getBytes(StandardCharsets.UTF_8));
        return home;
    }

    /** Appends lines to a file of the felix home. */
    public static void append(File home, String path, String... lines) throws IOException {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            for (String line : lines) {
                // Each line gets its own leading newline, so it never joins a last line that lacks
                // one. In a properties file, the appended key then overrides an earlier key of the
                // same name.
                out.write(("\n" + line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Starts Main in a child JVM as the README does; its output goes to home/run-N.log. */
    public static Process startMain(File home, File log, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(new File(home, "lib").getPath() + File.separator + "*");
        command.add("com.ixvovik.vcore.runtime.Main");
        // The value is joined to the flag with no space, the form used for all of Main's arguments
        // here.
        command.add("-home" + home.getPath());
        for (String arg : args) {
            command.add(arg);
        }
        return new ProcessBuilder(command).directory(home).redirectErrorStream(true)
                .redirectOutput(log).start();
    }

    /**
     * Runs Main in this JVM as the web start does (-modeRunInWebServer): it signs in, registers the vstore:
     * protocol, starts the framework and returns once its stages are done (the bundles above level 1 may
     * still be starting). Stop it with stopInProcess, which also puts back the system properties the start
     * set; other static state (logback, the jul bridge, shutdown hooks, URL handlers) stays.
     */
    public Framework startInProcess(File home) throws Exception {
        // Taken before the start, since Main sets system properties while it runs.
        savedProperties = (Properties) System.getProperties().clone();
        // Cleared so a framework left by an earlier start is not taken for this one.
        Main.felix = null;
        try {
            Main.main(new String[] {"-uadmin", "-padmin123", "-home" + home.getPath(), "-modeRunInWebServer"});
        } finally {
            // Without a framework, stopInProcess has nothing to stop, so the properties are put
            // back here, also when main throws.
            if (Main.felix == null) {
                System.setProperties(savedProperties);
            }
        }
        if (Main.felix == null) {
            throw new AssertionError("no framework started, see " + new File(home, "logs"));
        }
        return Main.felix;
    }

    public void stopInProcess(Framework framework) throws Exception {
        try {
            framework.stop();
            // Waits up to 30 s. The properties are put back even when stop or the wait throws.
            framework.waitForStop(30000);
        } finally {
            System.setProperties(savedProperties);
        }
    }

    /** Waits until the file contains the text; fails after the timeout. */
    public static String awaitText(File file, String text, long seconds) throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        String content = "";
        // Polls every 100 ms. content keeps the last read so the failure shows what the file held,
        // and it stays empty if the file never appeared.
        while (System.currentTimeMillis() < end) {
            if (file.exists()) {
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (content.contains(text)) {
                    return content;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no '" + text + "' in " + file + " after " + seconds + "s:\n" + content);
    }

    /** Stops the child as Ctrl-C would, and waits for it. */
    public static int stop(Process process) throws InterruptedException {
        // destroy asks for a normal termination so the child's shutdown hooks can run, as with
        // Ctrl-C. Only a child still running after 30 s is killed.
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return process.exitValue();
    }

    public static int freePort() throws IOException {
        // The socket is closed on return, so the port was only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes a bundle jar with the given manifest headers and entries (name to content). */
    public static File bundle(File jar, String symbolicName, String version, long lastModified,
            Map<String, String> entries) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attrs = manifest.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attrs.putValue("Bundle-ManifestVersion", "2");
        attrs.putValue("Bundle-SymbolicName", symbolicName);
        attrs.putValue("Bundle-Version", version);
        // Same value as the entry times below, so one argument sets both. For example,
        // 1700000060000 marks a newer build than 1700000000000.
        attrs.putValue("Bnd-LastModified", String.valueOf(lastModified));
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                JarEntry jarEntry = new JarEntry(entry.getKey());
                jarEntry.setTime(lastModified);
                out.putNextEntry(jarEntry);
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return jar;
    }
}
