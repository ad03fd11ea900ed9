/*
 * Pushes marketing JSON definitions into Apache Unomi context servers, one set for each site's
 * server settings taken from the settings service. start first sends the Spring-injected
 * resources, then scans other active bundles for JSON under META-INF/marketing-factory folders,
 * then listens for bundle events so that bundles starting or stopping later are added or removed;
 * stop undoes the bundle scan. The settings service and all eight resource arrays must be injected
 * before start runs. Each file is read and handed to the settings service, and I/O failures are
 * logged per item.
 */
package org.selveno.modules.marketingfactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import org.drools.core.util.StringUtils;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * This class is Selveno Spring component that triggered at bundle module startup. It is
 * designed to register Marketing Factory resources and definitions inside of Apache Unomi when a module is started or redeployed.
 */
public class MarketingFactoryInitializer implements BundleContextAware, BundleListener {

    private static transient Logger logger = LoggerFactory.getLogger(MarketingFactoryInitializer.class);

    /**
     * Source of the per-site settings map and the endpoint for every register and unregister call.
     */
    private ContextServerSettingsService contextServerSettingsService;

    /**
     * Set through setBundleContext; if none is injected, start registers only the injected
     * resources and never listens for bundle events.
     */
    private BundleContext bundleContext;

    /**
     * Becomes true only once start has added the listener, so stop does nothing when no site
     * qualified or no bundle context was set.
     */
    private boolean autoRegistrationActive = false;

    // spring injected members
    private Resource[] conditions;
    private Resource[] actions;
    private Resource[] rules;
    private Resource[] segments;
    private Resource[] campaigns;
    private Resource[] goals;
    private Resource[] properties;
    private Resource[] personas;

    // Each bundle folder of definitions, with the context-server path that its entries go to.
    private static final String[][] BUNDLE_PATHS = {
            {"/META-INF/marketing-factory/conditions", "/cxs/definitions/conditions"},
            {"/META-INF/marketing-factory/actions", "/cxs/definitions/actions"},
            {"/META-INF/marketing-factory/rules", "/cxs/rules"},
            {"/META-INF/marketing-factory/segments", "/cxs/segments"},
            {"/META-INF/marketing-factory/campaigns", "/cxs/campaigns"},
            {"/META-INF/marketing-factory/goals", "/cxs/goals"},
            {"/META-INF/marketing-factory/properties", "/cxs/profiles/properties"},
            {"/META-INF/marketing-factory/personas", "/cxs/profiles/personas"}};
   
    /**
     * For each site's settings this registers the injected definitions, then scans the running
     * bundles, then subscribes to bundle events. A site whose server is offline or not
     * Unomi-compatible is skipped.
     */
    public void start() {

        // The site keys are not used; each value is one site's server settings, handled
        // independently.
        for (Map.Entry<String, ContextServerSettings> entry : contextServerSettingsService.getSettingsBySiteKeyMap().entrySet()) {
            ContextServerSettings contextServerSettings = entry.getValue();
            if (!contextServerSettings.getContextServerStatus().isContextServerOnline()) {
                continue;
            }
            if (!contextServerSettings.isUnomiCompatible()) {
                // unomi is not compatible
                continue;
            }
            // Both checks passed, so the injected resources go to this site's server before any
            // bundle is scanned.
            registerItems(contextServerSettings);

            if (bundleContext != null) {
                // now we must scan all available bundles to see if they contain definitions
                for (Bundle existingBundle : bundleContext.getBundles()) {
                    // OSGi gives a bundle context only to bundles that are starting, active or
                    // stopping, so installed, resolved and fragment bundles are skipped here.
                    if (existingBundle.getBundleContext() != null) {
                        // The component's own bundle is excluded from the scan.
                        if (existingBundle.getBundleId() != bundleContext.getBundle().getBundleId()) {
                            registerBundleItems(existingBundle);
                        }
                    }
                }
               // This runs once per qualifying site; OSGi ignores adding a listener that is
               // already registered, so events still arrive once.
               bundleContext.addBundleListener(this);
               autoRegistrationActive = true;
            }
        }
    }

    public void stop() {
        if (autoRegistrationActive && bundleContext != null) {
            for (Bundle existingBundle : bundleContext.getBundles()) {
                if (existingBundle.getBundleContext() != null) {
                    if (existingBundle.getBundleId() != bundleContext.getBundle().getBundleId()) {
                        // Only bundle-scanned definitions are removed here; the injected resources
                        // are not unregistered by stop.
                        unregisterBundleItems(existingBundle);
                    }
                }
            }
            bundleContext.removeBundleListener(this);
        }
    }


    public void registerItems(ContextServerSettings serverSettings) {
        // we insert our definitions in the right order
        registerItems(conditions, serverSettings, "/cxs/definitions/conditions");
        registerItems(actions, serverSettings, "/cxs/definitions/actions");
        registerItems(rules, serverSettings, "/cxs/rules");
        registerItems(segments, serverSettings, "/cxs/segments");
        registerItems(campaigns, serverSettings, "/cxs/campaigns");
        registerItems(goals, serverSettings, "/cxs/goals");
        registerItems(properties, serverSettings, "/cxs/profiles/properties");
        registerItems(personas, serverSettings, "/cxs/profiles/personas");
    }


    /**
     * Each resource is read whole into a string and sent to the given server path; an I/O failure
     * on one resource is logged and the rest are still sent.
     */
    private void registerItems(Resource[] items, ContextServerSettings settings, String path) {
        for (Resource item : items) {
            try {
                String json = StringUtils.readFileAsString(new InputStreamReader(item.getInputStream()));
                contextServerSettingsService.registerItem(settings, path, json);
            } catch (IOException e) {
                logger.error("Error registering Items at path: " + path + " in Unomi", e);
            }
        }
    }

    /**
     * Same as the resource variant but for a single bundle entry URL, so one bad entry affects
     * only itself.
     */
    private void registerItem(URL itemUrl, ContextServerSettings settings, String path) {
        try {
            String json = StringUtils.readFileAsString(new InputStreamReader(itemUrl.openStream()));
            contextServerSettingsService.registerItem(settings, path, json);
        } catch (IOException e) {
            logger.error("Error registering Items at path: " + path + " in Unomi", e);
        }
    }

    public void setContextServerSettingsService(ContextServerSettingsService contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    public void setConditions(Resource[] conditions) {
        this.conditions = conditions;
    }

    public void setActions(Resource[] actions ) {
        this.actions = actions;
    }

    public void setRules(Resource[] rules ) {
        this.rules = rules;
    }

    public void setSegments(Resource[] segments ) {
        this.segments = segments;
    }

    public void setCampaigns(Resource[] campaigns ) {
        this.campaigns = campaigns;
    }

    public void setGoals(Resource[] goals ) {
        this.goals = goals;
    }

    public void setProperties(Resource[] properties ) {
        this.properties = properties;
    }

    public void setPersonas(Resource[] personas ) {
        this.personas = personas;
    }

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        final Bundle bundle = event.getBundle();
        switch (event.getType()) {
            // Fragments never start, so install and uninstall are their only events; these cases
            // react only to fragments whose Fragment-Host header is exactly
            // marketing-factory-core.
            case BundleEvent.INSTALLED:
                if (bundle.getHeaders() != null && !bundle.getHeaders().isEmpty()) {
                    final Object object = bundle.getHeaders().get("Fragment-Host");
                    if (object != null) {
                        // A header carrying attributes after the host name, such as a
                        // bundle-version, fails this exact comparison.
                        if (object.equals("marketing-factory-core")) {
                            registerBundleItems(bundle);
                        }
                    }
                }
                break;
            // Started and stopped events act on every bundle, with no check on headers or on which
            // bundle fired them.
            case BundleEvent.STARTED:
                registerBundleItems(bundle);
                break;
            case BundleEvent.STOPPED:
                unregisterBundleItems(bundle);
                break;
            case BundleEvent.UNINSTALLED:
                if (bundle.getHeaders() != null && !bundle.getHeaders().isEmpty()) {
                    final Object object = bundle.getHeaders().get("Fragment-Host");
                    if (object != null) {
                        if (object.equals("marketing-factory-core")) {
                            unregisterBundleItems(bundle);
                        }
                    }
                }
                break;
        }
    }

    /**
     * We will automatically register definitions that we find in bundles
     * inside the folder META-INF/marketing-factory.
     *
     * @param bundle the OSGi bundle we want to register all definitions
     */
    private void registerBundleItems(Bundle bundle) {

        // Unlike start, this checks only whether each server is online, not whether it is
        // Unomi-compatible.
        for (Map.Entry<String, ContextServerSettings> entry : contextServerSettingsService.getSettingsBySiteKeyMap().entrySet()) {
            // Reset per site so the log line reports that site's count.
            int itemCount = 0;
            ContextServerSettings contextServerSettings = entry.getValue();
            if (contextServerSettings.getContextServerStatus().isContextServerOnline()) {
                for (String[] paths : BUNDLE_PATHS) {
                    // Folders are visited in BUNDLE_PATHS order, the same order registerItems uses
                    // for injected resources.
                    itemCount += registerBundlePathItems(bundle, contextServerSettings, paths[0], paths[1]);
                }

                // For example, two condition files and one rule file give itemCount 3 and one info
                // line; a bundle with no matching files logs nothing.
                if (itemCount > 0) {
                    logger.info("Registered {} items in Apache Unomi for bundle {}", itemCount, bundle.getSymbolicName());
                }
            }
        }
    }

    private int registerBundlePathItems(Bundle bundle, ContextServerSettings contextServerSettings, String bundlePath, String unomiPath) {
        int itemCount = 0;
        // Recursive search, so JSON in subfolders also counts; OSGi returns null rather than an
        // empty enumeration when nothing matches.
        Enumeration<URL> entryEnum = bundle.findEntries(bundlePath, "*.json", true);
        if (entryEnum != null) {
            while (entryEnum.hasMoreElements()) {
                URL entryURL = entryEnum.nextElement();
                registerItem(entryURL, contextServerSettings, unomiPath);
                // Counted even when registerItem logged a failure, so the total is files found,
                // not files accepted.
                itemCount++;
            }
        }
        return itemCount;
    }

    /**
     * Unregister in Apache Unomi all custom definitions for the specified OSGi bundle: the mirror of
     * registerBundleItems, removing each entry by its id. Failures are logged, not rethrown.
     * @param bundle the OSGi bundle for which we want to unregister all custom definitions
     */
    private void unregisterBundleItems(Bundle bundle) {
        // Settings are walked as in registration, again skipping offline servers, so a server that
        // is offline at this point keeps its definitions.
        for (ContextServerSettings contextServerSettings : contextServerSettingsService.getSettingsBySiteKeyMap().values()) {
            if (contextServerSettings.getContextServerStatus().isContextServerOnline()) {
                for (String[] paths : BUNDLE_PATHS) {
                    Enumeration<URL> entryEnum = bundle.findEntries(paths[0], "*.json", true);
                    // The null check sits in the loop condition because findEntries returns null
                    // for a folder with no JSON files.
                    while (entryEnum != null && entryEnum.hasMoreElements()) {
                        URL entryURL = entryEnum.nextElement();
                        try {
                            String json = StringUtils.readFileAsString(new InputStreamReader(entryURL.openStream()));
                            // The whole file body is passed, exactly as on registration.
                            contextServerSettingsService.unregisterItem(contextServerSettings, paths[1], json);
                        } catch (IOException e) {
                            logger.error("Error unregistering Items at path: " + paths[1] + " in Unomi", e);
                        }
                    }
                }
            }
        }
    }

}
