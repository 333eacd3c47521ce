/*
 * Pins down how VersionComparators.compareToGetVersion picks the latest entry from maps holding
 * bundleVersion and lastModified strings. The result list holds an OSGi Version first and, second,
 * the newest lastModified as a long among entries of that version. The latest helper sets every
 * lastModified to "1", so only versions decide.
 */
package com.ixvovik.vstore.runtime.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Version;

/**
 * The choice among a component's versions when a vstore: URL names none.
 */
public class VersionComparatorsTest {

    @Test
    public void atOneNumberReleaseBeatsOtherQualifiersWhichBeatSnapshot() {
        // At equal numbers the unqualified version wins over RC1, zeta and SNAPSHOT alike.
        assertEquals("3.5.0", latest("3.5.0.SNAPSHOT", "3.5.0.RC1", "3.5.0.zeta", "3.5.0"));
        assertEquals("3.5.0.zeta", latest("3.5.0.SNAPSHOT", "3.5.0.zeta"));
        assertEquals("3.5.0.RC1", latest("3.5.0.RC1", "3.5.0.SNAPSHOT"));
        // release counts as an ordinary qualifier, yet here it still beats beta and SNAPSHOT.
        assertEquals("3.5.0.release", latest("3.5.0.SNAPSHOT", "3.5.0.release", "3.5.0.beta"));
        // A lowercase snapshot also loses to the unqualified 3.5.0.
        assertEquals("3.5.0", latest("3.5.0.snapshot", "3.5.0"));
    }

    @Test
    public void aHigherNumberWinsWhateverItsQualifier() {
        // The higher minor number wins even when it is a SNAPSHOT.
        assertEquals("3.6.0.SNAPSHOT", latest("3.5.0", "3.6.0.SNAPSHOT"));
        assertEquals("3.6.0.beta", latest("3.5.0", "3.6.0.beta", "3.6.0.SNAPSHOT"));
        assertEquals("3.6.0", latest("3.5.0.beta", "3.6.0", "3.6.0.SNAPSHOT", "3.4.0"));
        // Numbers compare numerically: 3.10.0 beats 3.9.0 although "3.1" sorts before "3.9" as
        // text.
        assertEquals("3.10.0", latest("3.9.0", "3.10.0"));
    }

    @Test
    public void theChosenVersionCarriesItsLatestLastModified() {
        List<Object> result = VersionComparators.compareToGetVersion(Arrays.asList(
                info("3.5.0", "100"), info("3.5.0", "300"), info("3.5.0", "200"), info("3.4.0", "900")));
        // Three entries share 3.5.0, so the largest of their times, 300, is kept; 3.4.0's 900 is
        // ignored because that version lost.
        assertEquals(Arrays.<Object>asList(new Version("3.5.0"), 300L), result);

        // "3.5" and "3.5.0" are one version; an unreadable time counts as -1
        result = VersionComparators.compareToGetVersion(Arrays.asList(info("3.5", "x"), info("3.5.0", "x")));
        assertEquals(Arrays.<Object>asList(new Version("3.5.0"), -1L), result);

        try {
            // An empty list fails with a RuntimeException instead of returning null.
            VersionComparators.compareToGetVersion(new ArrayList<Map<String, Object>>());
            fail("an empty list has no latest version");
        } catch (RuntimeException e) {
            assertEquals("未找到匹配的版本资源", e.getMessage());
        }
    }

    private static String latest(String... versions) {
        List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
        for (String version : versions) {
            infos.add(info(version, "1"));
        }
        // For an unqualified version toString prints major.minor.micro, e.g. 3.5.0.
        return VersionComparators.compareToGetVersion(infos).get(0).toString();
    }

    /**
     * Both fields are strings, so compareToGetVersion parses them itself, as the unreadable "x"
     * case shows.
     */
    private static Map<String, Object> info(String version, String lastModified) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("bundleVersion", version);
        info.put("lastModified", lastModified);
        return info;
    }
}
