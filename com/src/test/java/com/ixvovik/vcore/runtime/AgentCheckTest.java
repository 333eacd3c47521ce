/*
 * Runs AgentIdTool and AgentCheck in child JVMs on the test class path and checks the four lines
 * AgentIdTool prints. The last of those lines is then given to AgentCheck as the agent id, which
 * must exit with 0. A different id must exit with 1, and a run with no arguments must exit with 0.
 */
package com.ixvovik.vcore.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovik.vcore.runtime.util.AgentIdTool;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AgentIdTool's print-out and AgentCheck's exit codes, each run as the java command would.
 */
public class AgentCheckTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void agentIdToolPrintsTheIdThatAgentCheckAccepts() throws Exception {
        List<String> out = new ArrayList<String>();
        assertEquals(0, run(out, AgentIdTool.class.getName()));
        // Expected lines: host address, host name, uppercase hex pairs joined by dashes (the line
        // may be empty), and a Base64 value.
        assertEquals(out.toString(), 4, out.size());
        InetAddress local = InetAddress.getLocalHost();
        assertEquals(local.getHostAddress(), out.get(0));
        assertEquals(local.getHostName(), out.get(1));
        assertTrue(out.get(2), out.get(2).matches("([0-9A-F]{2}(-[0-9A-F]{2})*)?"));
        // 16 bytes in Base64 take 24 characters: 22 data characters and two '=' of padding.
        assertTrue(out.get(3), out.get(3).matches("[A-Za-z0-9+/]{22}=="));

        // run places its extra arguments after the main class, so this id reaches AgentCheck as a
        // program argument, not as a JVM option.
        assertEquals(0, run(null, AgentCheck.class.getName(), "-Dpinpoint.agentId=" + out.get(3)));
    }

    @Test
    public void agentCheckFailsOnAnotherIdAndPassesWithoutArguments() throws Exception {
        assertEquals(1, run(null, AgentCheck.class.getName(), "-Dpinpoint.agentId=another"));
        assertEquals(0, run(null, AgentCheck.class.getName()));
    }

    /** Runs the class in a child JVM on the test class path, in the same folder each time. */
    private int run(List<String> stdout, String mainClass, String... args) throws Exception {
        // The child uses the same Java installation and class path as the test JVM.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        File outFile = new File(tmp.getRoot(), "stdout.txt");
        // Each run writes over the same stdout.txt and stderr.txt in the temporary folder.
        Process process = new ProcessBuilder(command).directory(tmp.getRoot())
                .redirectOutput(outFile).redirectError(new File(tmp.getRoot(), "stderr.txt")).start();
        // A child still running after 60 seconds fails the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        if (stdout != null) {
            // The redirected file is read only after the child exits, so all of its output is
            // there.
            stdout.addAll(Files.readAllLines(outFile.toPath(), StandardCharsets.UTF_8));
        }
        return process.exitValue();
    }
}
