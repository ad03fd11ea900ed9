package org.apache.unomi.router.api.services;

import java.util.List;
import java.util.Map;

import org.apache.unomi.router.api.RouterConstants;

/**
 * T is the stored configuration type. load and delete take only a config id, while
 * requeueForRefresh also needs the owning tenant.
 */
public interface ImportExportConfigurationService<T> {

    List<T> getAll();

    T load(String itemId);

    T save(T config, boolean refreshCamelRoute);

    void delete(String configId);

    /**
     * Invoked by the Camel context to get all routes that have been previously saved and include the refresh strategy to apply on the camel route
     *
     * @return the configs to be refreshed, with their refresh strategy
     */
    Map<String, Map<String, RouterConstants.CONFIG_CAMEL_REFRESH>> consumeConfigsToBeRefresh();

    /**
     * Re-queues a config id for a later refresh.
     *
     * @param tenantId    the tenant owning the config
     * @param configId    the config id to restart
     * @param refreshType the refresh strategy to preserve
     */
    void requeueForRefresh(String tenantId, String configId, RouterConstants.CONFIG_CAMEL_REFRESH refreshType);
}
