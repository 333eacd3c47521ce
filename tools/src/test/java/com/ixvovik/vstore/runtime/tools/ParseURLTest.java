/*
 * Checks how ParseURL splits a vstore: URL into symbolicName, version and query, and which query
 * pairs parseQuery keeps. Only parsing is exercised; no connection is opened.
 */
package com.ixvovik.vstore.runtime.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvovik.vstore.runtime.url.connection.protocol.vstore.Handler;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * How a vstore: URL is read when it is opened: name, version and query.
 */
public class ParseURLTest {

    @Test
    public void readsNameVersionAndQueryOfAVstoreUrl() throws Exception {
        ParseURL parsed = parse("vstore:com.ixvovik.demo-01core/1.2.0?lib=test&type=RuntimeJava");
        assertEquals("com.ixvovik.demo-01core", parsed.getSymbolicName());
        assertEquals("1.2.0", parsed.getVersion());
        Map<String, String> query = new HashMap<String, String>();
        query.put("lib", "test");
        query.put("type", "RuntimeJava");
        assertEquals(query, ParseURL.parseQuery(parsed.getQuery()));

        // With no slash or query, version and query are null rather than empty.
        parsed = parse("vstore:com.ixvovik.demo");
        assertEquals("com.ixvovik.demo", parsed.getSymbolicName());
        assertNull(parsed.getVersion());
        assertNull(parsed.getQuery());

        try {
            // A missing name must fail with a RuntimeException whose message starts with the URL
            // format-error prefix.
            parse("vstore:?lib=test");
            fail("a URL without a name");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("请求的URL格式有误！"));
        }
    }

    @Test
    public void queryPairsWithoutOneEqualsSignAreDropped() {
        assertEquals(Collections.singletonMap("lib", "dev"), ParseURL.parseQuery("lib=dev"));
        // A pair is expected to survive only as exactly key=value with a value: b, c=2=3 and d=
        // are all dropped.
        assertEquals(Collections.singletonMap("a", "1"), ParseURL.parseQuery("a=1&b&c=2=3&d="));
        assertEquals(Collections.emptyMap(), ParseURL.parseQuery("lib"));
    }

    private static ParseURL parse(String url) throws Exception {
        ParseURL parsed = new ParseURL();
        // Passing the handler lets URL accept the vstore scheme; otherwise construction throws
        // MalformedURLException unless a handler is registered globally.
        parsed.parse(new URL(null, url, new Handler()));
        return parsed;
    }
}
