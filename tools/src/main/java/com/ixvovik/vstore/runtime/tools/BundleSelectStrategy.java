/*
 * Contract for choosing a bundle from its URL.
 */
package com.ixvovik.vstore.runtime.tools;

import java.net.URL;

public interface BundleSelectStrategy {
    public void BundleSelect(URL url);
}
