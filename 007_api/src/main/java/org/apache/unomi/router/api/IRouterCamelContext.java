package org.apache.unomi.router.api;

/**
 * getCamelContext returns Object, so callers must cast it to the Camel type themselves. A null
 * result means no context is exposed.
 */
public interface IRouterCamelContext {

    void killExistingRoute(String tenantId, String configId, boolean checkForQueueRoutes) throws Exception;

    void updateProfileImportReaderRoute(String tenantId, String configId, boolean checkForExistingRoutes) throws Exception;

    void updateProfileExportReaderRoute(String tenantId, String configId, boolean checkForExistingRoutes) throws Exception;

    void setTracing(boolean trace);

    /**
     * Returns the underlying Camel context used by the router engine.
     * The default implementation returns {@code null}.
     */
    default Object getCamelContext() {
        return null;
    }
}
