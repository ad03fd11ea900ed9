package org.selveno.modules.marketingfactory;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import examples.SettingsExample;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.actions.WemSettings;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.springframework.context.support.GenericXmlApplicationContext;
import stubs.ContextServerStandIn;

/**
 * The settings module loaded through its own Spring file, against a context-server stand-in of its own, as the
 * platform hosts it; the OSGi side is a mocked BundleContext whose own bundle has id 0.
 */
public abstract class ModuleTestBase {

    protected final String password = UUID.randomUUID().toString();
    protected ContextServerStandIn server;
    protected BundleContext bundleContext;
    protected GenericXmlApplicationContext module;

    @BeforeEach
    void startModule() throws Exception {
        server = new ContextServerStandIn("karaf", password);
        bundleContext = mock(BundleContext.class);
        Bundle self = mock(Bundle.class);
        when(bundleContext.getBundle()).thenReturn(self);
        when(bundleContext.getBundles()).thenReturn(new Bundle[] {self});
        module = SettingsExample.loadModule(bundleContext);
    }

    @AfterEach
    void stopModule() {
        module.close();
        server.stop();
    }

    /** A URL on which nothing listens. */
    protected static String closedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    protected String settings(String url, String password) {
        return new JSONObject().put("contextServerURL", url).put("contextServerUsername", "karaf").put("contextServerPassword", password)
                .put("unomiKey", "peer-key").toString();
    }

    /** Sends WemSettings a request with this body on the site, creating the site when it is new. */
    protected ActionResult send(String siteKey, String body) throws Exception {
        JCRSessionWrapper session = JCRTemplate.getInstance().getSessionFactory().getCurrentSystemSession("default", null, null);
        JCRNodeWrapper sites = session.getNode("/sites");
        JCRNodeWrapper site = sites.hasNode(siteKey) ? sites.getNode(siteKey) : sites.addNode(siteKey, JCRNodeWrapper.SITE_TYPE);
        return SettingsExample.send(module.getBean(WemSettings.class), site, session, body);
    }
}
