/*
 * Tests that starting the module, and bundle events, register example definitions on the test
 * server only for online sites, and that closing or removing the bundle takes them off again. Each
 * test saves a site's settings through the settings action, reloads the module with a mocked
 * definitions bundle added to the bundle context's list, and compares the server's item ids by
 * path. It checks them against the module's own items alone or together with the example items.
 */
package org.selveno.modules.marketingfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import examples.SettingsExample;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;

class MarketingFactoryInitializerTest extends ModuleTestBase {

    /**
     * The module's own items: one condition, which the server holds after any site is saved.
     */
    private static final Map<String, Set<String>> MODULE_ITEMS = Map.of("definitions/conditions", Set.of("testCondition"));

    /**
     * What the server holds once the examples bundle is registered as well: one more condition and
     * a rule.
     */
    private static final Map<String, Set<String>> ALL_ITEMS = Map.of("definitions/conditions", Set.of("testCondition", "exampleVisitCondition"),
            "rules", Set.of("exampleVisitRule"));

    /** A bundle that holds examples/definitions under META-INF/marketing-factory, with the given Fragment-Host. */
    private static Bundle definitionsBundle(String fragmentHost) throws Exception {
        Bundle bundle = mock(Bundle.class);
        // Id 7 keeps it apart from the module's own bundle, whose mocked id is 0.
        when(bundle.getBundleId()).thenReturn(7L);
        when(bundle.getBundleContext()).thenReturn(mock(BundleContext.class));
        Hashtable<String, String> headers = new Hashtable<>(Map.of("Bundle-SymbolicName", "definitions"));
        if (fragmentHost != null) {
            headers.put("Fragment-Host", fragmentHost);
        }
        when(bundle.getHeaders()).thenReturn(headers);
        when(bundle.findEntries(anyString(), any(), any(Boolean.class))).thenAnswer(call -> {
            // Lists files under examples/definitions, relative to the working directory, after
            // removing the META-INF/marketing-factory prefix: "/META-INF/marketing-factory/rules"
            // lists examples/definitions/rules.
            File[] files = new File("examples/definitions", call.getArgument(0, String.class).replace("/META-INF/marketing-factory/", "")).listFiles();
            List<URL> urls = new ArrayList<>();
            for (File file : files == null ? new File[0] : files) {
                urls.add(file.toURI().toURL());
            }
            // An empty or missing folder answers null, as Bundle.findEntries does when nothing
            // matches.
            return urls.isEmpty() ? null : Collections.enumeration(urls);
        });
        return bundle;
    }

    private void restartModuleWith(Bundle bundle) {
        // The old module is closed first, so its close-time cleanup runs before the new instance
        // starts and registers.
        module.close();
        Bundle self = bundleContext.getBundle();
        when(bundleContext.getBundles()).thenReturn(new Bundle[] {self, bundle});
        module = SettingsExample.loadModule(bundleContext);
    }

    @Test
    void startRegistersForOnlineSitesOnly() throws Exception {
        // an offline site that the settings map lists before startSite: it must not keep startSite from registering
        send("downSite", settings(closedUrl(), password));
        send("startSite", settings(server.getUrl(), password));
        ContextServerSettingsService settingsService = module.getBean(ContextServerSettingsService.class);
        // Removes the condition that saving startSite sent, so the empty map shows that the
        // restart has to send everything again.
        settingsService.unregisterItem(settingsService.getSettings("startSite"), "/cxs/definitions/conditions", "{\"itemId\":\"testCondition\"}");
        assertEquals(Map.of(), server.getItemIds());
        Bundle bundle = definitionsBundle(null);

        restartModuleWith(bundle);
        // The module's and the bundle's items are both present, so the start registered for
        // startSite although downSite is offline.
        assertEquals(ALL_ITEMS, server.getItemIds());
        verify(bundleContext).addBundleListener(any());

        module.close();
        // Closing removes only the bundle's items; the module's own condition stays on the server.
        assertEquals(MODULE_ITEMS, server.getItemIds());
        server.stop();
        // Forgets the earlier addBundleListener call, so the never() check below sees only the
        // next start.
        clearInvocations(bundleContext);
        Bundle offlineBundle = definitionsBundle(null);
        restartModuleWith(offlineBundle);
        // With the server stopped, every site is offline, so the start neither reads bundle
        // entries nor adds a bundle listener.
        verify(offlineBundle, never()).findEntries(anyString(), anyString(), any(Boolean.class));
        verify(bundleContext, never()).addBundleListener(any());
    }

    @Test
    void bundleEventsRegisterAndUnregisterDefinitions() throws Exception {
        send("eventSite", settings(server.getUrl(), password));
        // A bare mock bundle, used only to restart the module and capture its bundle listener.
        restartModuleWith(mock(Bundle.class));
        ArgumentCaptor<BundleListener> listener = ArgumentCaptor.forClass(BundleListener.class);
        verify(bundleContext).addBundleListener(listener.capture());

        Bundle bundle = definitionsBundle(null);
        listener.getValue().bundleChanged(new BundleEvent(BundleEvent.STARTED, bundle));
        assertEquals(ALL_ITEMS, server.getItemIds());
        listener.getValue().bundleChanged(new BundleEvent(BundleEvent.STOPPED, bundle));
        assertEquals(MODULE_ITEMS, server.getItemIds());

        listener.getValue().bundleChanged(new BundleEvent(BundleEvent.INSTALLED, bundle));
        // Of these INSTALLED events, a bundle without a host and one whose host carries a
        // bundle-version attribute leave the server as it was.
        listener.getValue().bundleChanged(new BundleEvent(BundleEvent.INSTALLED, definitionsBundle("marketing-factory-core;bundle-version=1.0")));
        assertEquals(MODULE_ITEMS, server.getItemIds());
        Bundle fragment = definitionsBundle("marketing-factory-core");
        // A fragment whose Fragment-Host is the bare name marketing-factory-core registers its
        // items when it is installed, and uninstalling it removes them.
        listener.getValue().bundleChanged(new BundleEvent(BundleEvent.INSTALLED, fragment));
        assertEquals(ALL_ITEMS, server.getItemIds());
        listener.getValue().bundleChanged(new BundleEvent(BundleEvent.UNINSTALLED, fragment));
        assertEquals(MODULE_ITEMS, server.getItemIds());
    }
}
