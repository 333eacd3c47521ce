/*
 * Checks that ZipUtil.zip followed by ZipUtil.unZip restores files, nested folders and an empty
 * folder. It also checks that unZip refuses an entry whose path climbs out of the target folder.
 * The round trip passes true as unZip's third argument, after which the zip no longer exists; the
 * refusal case passes false.
 */
package com.ixvovik.vcore.runtime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ZipUtil zips a folder and unzips it again; an entry leaving the output folder is refused with an error.
 */
public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aZippedFolderUnzipsToTheSameFiles() throws Exception {
        File source = tmp.newFolder("source");
        write(new File(source, "a.txt"), "alpha");
        write(new File(source, "sub/deeper/b.txt"), "beta");
        // An empty folder has no file to carry it, so it comes back only if zip writes a directory
        // entry for it.
        new File(source, "empty").mkdirs();
        // The zip goes into out/, which does not exist yet and lies outside source, so zip has to
        // create that folder and the archive cannot contain itself.
        String zip = new File(tmp.getRoot(), "out/source.zip").getPath();

        ZipUtil.zip(zip, source);
        File target = new File(tmp.getRoot(), "target");
        // target does not exist beforehand, so unZip creates it along with sub/deeper.
        ZipUtil.unZip(zip, target.getPath(), true);

        assertEquals("alpha", read(new File(target, "a.txt")));
        assertEquals("beta", read(new File(target, "sub/deeper/b.txt")));
        assertTrue(new File(target, "empty").isDirectory());
        assertFalse(new File(zip).exists());
    }

    @Test
    public void anEntryLeavingTheOutputFolderIsRefusedWithAnError() throws Exception {
        File zip = tmp.newFile("evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // ZipOutputStream writes the name as given, so following "../outside.txt" would put the
        // file in the temporary root, beside target.
        out.putNextEntry(new ZipEntry("../outside.txt"));
        out.write("escaped".getBytes(StandardCharsets.UTF_8));
        out.close();

        try {
            ZipUtil.unZip(zip.getPath(), new File(tmp.getRoot(), "target").getPath(), false);
            fail("unzipped an entry leaving the output folder");
        } catch (ZipException e) {
            assertEquals("压缩条目路径超出解压目录：../outside.txt", e.getMessage());
        }
        // The refusal comes before anything is written outside target.
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
