/*
 * Calls ResourceCopyListener's private static resolveInRoot through reflection and checks its
 * answer for entry paths. It expects a file under the root with .. steps collapsed, or null when
 * the path is empty, ends outside the root or passes through a link leading out.
 */
package com.ixvovik.vcore.resources.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Where ResourceCopyListener puts an entry under its root (pages/, conf/setting/, conf/preferences/&lt;bundle&gt;/),
 * and the entries it skips because they leave that root.
 */
public class ResourceCopyListenerPathTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entriesStayUnderTheirRootAndPathsLeavingItAreSkipped() throws Exception {
        // Expected files are built from the canonical root, so the result must be canonical too.
        File pages = tmp.newFolder("pages").getCanonicalFile();
        assertEquals(new File(pages, "demo/index.html"), resolve(pages, "demo/index.html"));
        assertEquals(new File(pages, "b.html"), resolve(pages, "demo/../b.html"));

        assertNull(resolve(pages, "../escaped.txt"));
        assertNull(resolve(pages, "demo/../../escaped.txt"));
        // Shares the root's name as a text prefix, yet is a sibling folder.
        assertNull(resolve(pages, "../pages2/x.html"));
        assertNull(resolve(pages, ""));

        File outside = tmp.newFolder("outside");
        // A link inside pages to a folder outside it; entries through it are refused.
        Files.createSymbolicLink(new File(pages, "link").toPath(), outside.toPath());
        assertNull(resolve(pages, "link/x.html"));

        File preferences = tmp.newFolder("conf", "preferences", "com.ixvovik.a");
        assertEquals(new File(preferences.getCanonicalFile(), "Demo/config.xml"), resolve(preferences, "Demo/config.xml"));
        // One bundle's preferences root cannot reach a sibling bundle's folder.
        assertNull(resolve(preferences, "../com.ixvovik.b/Demo/config.xml"));
    }

    private static File resolve(File root, String relativePath) throws Exception {
        Method method = ResourceCopyListener.class.getDeclaredMethod("resolveInRoot", File.class, String.class);
        method.setAccessible(true);
        return (File) method.invoke(null, root, relativePath);
    }
}
