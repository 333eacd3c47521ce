/*
 * Sorts revision folder names with RevisionComparator and checks the order: numbers after the
 * prefix compare numerically, the prefix's case does not matter, and a name without numbers comes
 * first.
 */
package com.ixvovik.vcore.resources.manager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The order of the revision folders of a bundle in the Felix cache: InstallFileFinder takes the last.
 */
public class RevisionComparatorTest {

    @Test
    public void revisionFoldersSortByTheirNumbersNotByTheirText() {
        List<File> folders = new ArrayList<File>();
        for (String name : new String[] {"version1.10", "version0.0", "Version1.2", "version0.10", "versionX",
                "version0.9", "version1.9", "version2.0"}) {
            folders.add(new File("cache/bundle7", name));
        }
        // Text order would put version1.10 before version1.9; comparing 10 with 9 as numbers puts
        // it after.
        Collections.sort(folders, new RevisionComparator());
        List<String> names = new ArrayList<String>();
        for (File folder : folders) {
            names.add(folder.getName());
        }
        assertEquals(Arrays.asList("versionX", "version0.0", "version0.9", "version0.10", "Version1.2", "version1.9",
                "version1.10", "version2.0"), names);
    }
}
