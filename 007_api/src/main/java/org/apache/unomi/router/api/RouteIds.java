package org.apache.unomi.router.api;

import java.util.Objects;

/**
 * Builds and splits the {@code tenant:configId} composite identifier used as the
 * Camel route id.
 */
public final class RouteIds {

    private static final char SEPARATOR = ':';

    private RouteIds() {
    }

    /**
     * Builds the Camel route id for a tenant-owned configuration.
     *
     * @param tenantId owning tenant id, or {@code null} to use the system tenant
     * @param configId import/export configuration id
     * @return the composite route id {@code tenant:configId}
     */
    public static String of(String tenantId, String configId) {
        Objects.requireNonNull(configId, "configId");
        String owner = tenantId != null ? tenantId : "system";
        // configId() splits at the first ':', so a colon in the tenant would leak into the config
        // id. Config ids may contain ':', e.g. of("acme", "cfg:1") gives "acme:cfg:1" and configId
        // returns "cfg:1".
        if (owner.indexOf(SEPARATOR) >= 0) {
            throw new IllegalArgumentException("Tenant identifier must not contain '" + SEPARATOR + "': " + owner);
        }
        return owner + SEPARATOR + configId;
    }

    /**
     * Extracts the configuration id from a composite route id. Ids without a
     * separator are returned unchanged.
     *
     * @param routeId composite route id (or a bare config id)
     * @return the configuration id portion
     */
    public static String configId(String routeId) {
        int separator = routeId.indexOf(SEPARATOR);
        // Ids with no separator come back unchanged, so bare config ids pass through.
        return separator < 0 ? routeId : routeId.substring(separator + 1);
    }
}
