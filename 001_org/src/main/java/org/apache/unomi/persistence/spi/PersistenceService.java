package org.apache.unomi.persistence.spi;

/**
 * Loads stored items by their id.
 */
public interface PersistenceService {

    /**
     * @return the item with that id, or null when none is stored
     */
    <T> T load(String itemId, Class<T> clazz);
}
