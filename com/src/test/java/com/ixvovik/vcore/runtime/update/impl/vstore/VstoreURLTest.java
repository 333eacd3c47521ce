/*
 * Checks how VstoreURL splits a vstore: entry into symbolic name, version and lib, and which
 * inputs it rejects. Most rejections are wrapped: assertRejected expects a RuntimeException whose
 * message names the URL and whose cause gives the specific reason.
 */
package com.ixvovik.vcore.runtime.update.impl.vstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The felix.auto.start entries vstore:&lt;symbolic name&gt;[/&lt;version&gt;][?lib=&lt;library&gt;].
 */
public class VstoreURLTest {

    @Test
    public void readsNameVersionAndLibrary() {
        // The scheme and the LIB key match regardless of case. The version 2.1-SNAPSHOT comes back
        // as 2.1.SNAPSHOT, and other query keys such as x are ignored.
        VstoreURL url = new VstoreURL("vstore:com.ixvovik.demo-01core/2.1-SNAPSHOT?LIB=dev&x=1");
        assertEquals("com.ixvovik.demo-01core", url.getSymbolicName());
        assertEquals("2.1.SNAPSHOT", url.getVersion());
        assertEquals("dev", url.getLib());

        // The lib value " test " is trimmed to "test".
        url = new VstoreURL("VSTORE:com.ixvovik.demo/1.0.0?lib= test ");
        assertEquals("1.0.0", url.getVersion());
        assertEquals("test", url.getLib());

        // With no slash the version is null, and a query without lib= leaves lib null.
        url = new VstoreURL("vstore:com.ixvovik.demo?nolib");
        assertEquals("com.ixvovik.demo", url.getSymbolicName());
        assertNull(url.getVersion());
        assertNull(url.getLib());
    }

    @Test
    public void rejectsAnotherProtocolABlankNameAndABadVersion() {
        assertRejected("http:com.ixvovik.demo", "协议不正确！需求vstore，实际：http");
        assertRejected("com.ixvovik.demo", "协议不正确！需求vstore，实际：null");
        assertRejected("vstore:/1.0.0", "构件标识不能为空！");
        assertRejected("vstore: ?lib=dev", "构件标识不能为空！");
        assertRejected("vstore:com.ixvovik.demo/latest", "无效的版本！version=latest");
        // A blank string fails directly with its own message, not wrapped in the syntax error.
        try {
            new VstoreURL(" ");
            fail();
        } catch (RuntimeException e) {
            assertEquals("VSTORE URL 不能为空！", e.getMessage());
        }
    }

    private static void assertRejected(String plainUrl, String reason) {
        try {
            new VstoreURL(plainUrl);
            fail(plainUrl + " was accepted");
        } catch (RuntimeException e) {
            assertEquals("VSTORE URL语法错误！url=" + plainUrl, e.getMessage());
            assertEquals(reason, e.getCause().getMessage());
        }
    }
}
