package org.apache.unomi.router.api;

/**
 * Constants of the import/export router.
 */
public interface RouterConstants {

    /**
     * How a configuration's Camel route is refreshed.
     */
    enum CONFIG_CAMEL_REFRESH {
        UPDATED, REMOVED
    }
}
