package org.apache.unomi.api.services;

import java.util.Date;
import java.util.List;

import org.apache.unomi.api.ClusterNode;

/**
 * Provides services related to handling Cluster Node elements.
 *
 */
public interface ClusterService {

   /**
    * Retrieves the available Cluster Node elements
    *
    * @return the list of Cluster Node elements
    */
    List<ClusterNode> getClusterNodes();

    /**
     * The purge overloads differ only by argument type, so a literal null argument needs a cast.
     */
    void purge(Date date);

    void purge(String scope);
}
