/*
 * Deploys the fixture's web application folder in an embedded Jetty under /vcore. It checks that
 * starting it leaves the framework's BundleContext in the servlet context, with the core bundles
 * active and felix.home and the HTTP context path set. Stopping Jetty must then stop the
 * framework, reached through Launcher's static getFramework.
 */
package com.ixvovik.vcore.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixvovik.vcore.runtime.Launcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The web archive in Jetty; StartupListener signs in, starts the framework and stops it with
 * the web application.
 */
public class WebContainerIT {

    @ClassRule
    public static FelixHomeFixture fixture = new FelixHomeFixture();

    @Test
    public void theWebApplicationStartsAndStopsTheFramework() throws Exception {
        File webapp = fixture.newWebapp();
        // Port 0 lets Jetty take any free port.
        Server server = new Server(0);
        WebAppContext context = new WebAppContext(webapp.getPath(), "/vcore");
        // Parent-first loading makes the web application use the test classpath's classes, so the
        // Launcher used here is the class the web application started.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        BundleContext bundleContext;
        try {
            bundleContext = (BundleContext) context.getServletContext().getAttribute(BundleContext.class.getName());
            assertNotNull("the BundleContext attribute of the servlet context", bundleContext);
            // Keyed by symbolic name; a repeated name keeps the last state.
            Map<String, Integer> states = new HashMap<String, Integer>();
            for (Bundle bundle : bundleContext.getBundles()) {
                states.put(bundle.getSymbolicName(), bundle.getState());
            }
            assertEquals(Integer.valueOf(Bundle.ACTIVE), states.get("com.ixvovik.vcore"));
            assertEquals(Integer.valueOf(Bundle.ACTIVE), states.get("com.ixvovik.vcore.resources"));
            assertEquals(Integer.valueOf(Bundle.ACTIVE), states.get("org.apache.felix.ipojo"));
            assertEquals("/vcore", System.getProperty("org.apache.felix.http.context_path"));
            assertEquals(new File(webapp, "WEB-INF").getCanonicalPath(), System.getProperty("felix.home"));
        } finally {
            server.stop();
        }
        // Waits up to 30 seconds for the framework to stop after Jetty stops.
        Launcher.getFramework().waitForStop(30000);
        assertNotEquals(Bundle.ACTIVE, Launcher.getFramework().getState());
        // system.info still reads started after the stop.
        assertTrue(FelixHomeFixture.awaitText(new File(webapp, "WEB-INF/work/system.info"), "system.state=", 1)
                .contains("system.state=started"));
    }
}
