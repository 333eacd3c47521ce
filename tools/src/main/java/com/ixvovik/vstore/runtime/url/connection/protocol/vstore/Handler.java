/*
 * Opens vstore: URLs by asking the shared AllLibLatestVersionStrategy to select a component for
 * the URL, then streaming the remote file named by the strategy's download URL and file id. The
 * selection and both reads of its results happen under one lock on the strategy.
 */
package com.ixvovik.vstore.runtime.url.connection.protocol.vstore;

import com.ixvovik.vstore.runtime.tools.AllLibLatestVersionStrategy;
import com.ixvovik.vstore.runtime.tools.ConnectionTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * vstore:协议处理器，如 vstore:symbolicName[/version][?lib=release]<br>
 * 按AllLibLatestVersionStrategy选出构件，从vstore文件服务器读取构件文件
 */
public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URLConnection(url) {
            private InputStream in;

            @Override
            public void connect() throws IOException {
                // in stays null until a connect succeeds, so repeated calls open one stream, and a
                // failed connect leaves it null so the next call tries again.
                if (in == null) {
                    AllLibLatestVersionStrategy strategy = AllLibLatestVersionStrategy.getInstance();
                    // Holding the lock keeps other connections from selecting between BundleSelect
                    // and the two getters that read its result.
                    synchronized (strategy) {
                        try {
                            strategy.BundleSelect(url);
                        } catch (RuntimeException e) {
                            // Callers of the URL API get the checked type; the runtime exception's
                            // message and cause are kept, not the exception itself.
                            throw new IOException(e.getMessage(), e.getCause());
                        }
                        in = ConnectionTool.openInputStream(ConnectionTool.getRemoteComponentFileUrl(
                                strategy.getPowerPlatfromUrlForDownload(), strategy.getFileId()));
                    }
                    connected = true;
                }
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                return in;
            }
        };
    }
}
