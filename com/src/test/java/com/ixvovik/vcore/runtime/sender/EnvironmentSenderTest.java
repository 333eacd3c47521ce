/*
 * Checks that EnvironmentSender.sendEnvironmentInfo posts nothing in three cases: the home has no
 * productconfig.properties, its package is desktop, or isJoinUserExperience is "false". It then
 * checks that a later send with null does arrive. A StandInServer on a free port records each
 * received post as a line of received.txt, so the line count after each send is the measure. Every
 * send is followed by shutting down the sender's executor and awaiting it, so each assertion sees
 * finished work rather than a task still queued.
 */
package com.ixvovik.vcore.runtime.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovik.vcore.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The opt-out branches of the environment information send (the full send is tested by dist's
 * StandaloneStartIT): nothing reaches the stand-in receiver.
 */
public class EnvironmentSenderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nothingIsSentWithoutProductConfigForDesktopOrWhenTheUserOptsOut() throws Exception {
        File received = new File(tmp.getRoot(), "received.txt");
        // Port 0 lets the server choose a free port, read back through getPort. The received file
        // may not exist yet; lines() reads a missing file as no lines.
        StandInServer stub = new StandInServer(0, tmp.newFile("accounts.properties"), tmp.newFolder("repo"), received);
        stub.start();
        try {
            String url = "http://127.0.0.1:" + stub.getPort() + "/webapi/componentstatistics/API_ExecSystemEnvironmentInfo";
            File home = tmp.newFolder("home");
            File productConfig = new File(home, "productconfig/productconfig.properties");

            send(home, url, "true");
            assertEquals("without productconfig.properties", 0, lines(received).size());

            // The first send ran with no config file at all; only now are its folder and file
            // created.
            productConfig.getParentFile().mkdirs();
            Files.write(productConfig.toPath(), "vstorePartLib=release\nproductConfigVersion=1.0.0\npackage=desktop\n"
                    .getBytes(StandardCharsets.UTF_8));
            send(home, url, "true");
            assertEquals("for the desktop package", 0, lines(received).size());

            Files.write(productConfig.toPath(), "vstorePartLib=release\nproductConfigVersion=1.0.0\npackage=standard\n"
                    .getBytes(StandardCharsets.UTF_8));
            // The package is now standard, so only the "false" opt-out is left to keep this send
            // out.
            send(home, url, "false");
            assertEquals("with isJoinUserExperience=false", 0, lines(received).size());

            // the same home and receiver without an opt-out: the send arrives
            send(home, url, null);
            // The one line carries productConfigVersion 1.0.0 as SystemVersion, showing that the
            // config file was read for the send.
            List<String> lines = lines(received);
            assertEquals(1, lines.size());
            assertTrue(lines.get(0), lines.get(0).contains("\"SystemVersion\":\"1.0.0\""));
        } finally {
            stub.stop();
        }
    }

    /** Sends, then waits until the sender's single thread has run everything it was given. */
    private static void send(File home, String url, String isJoinUserExperience) throws Exception {
        EnvironmentSender.sendEnvironmentInfo(home.getPath(), url, isJoinUserExperience);
        // The reference is taken before shutdownExecutor so that the same instance that ran the
        // send can be awaited. The test calls send four times, so each call depends on
        // sendEnvironmentInfo working again after the previous shutdown.
        ExecutorService executor = EnvironmentSender.getExecutorService();
        EnvironmentSender.shutdownExecutor();
        // Fails the test if the queued send has not finished within 30 seconds.
        assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
    }

    /**
     * A missing file counts as zero lines instead of throwing NoSuchFileException.
     */
    private static List<String> lines(File file) throws Exception {
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }
}
