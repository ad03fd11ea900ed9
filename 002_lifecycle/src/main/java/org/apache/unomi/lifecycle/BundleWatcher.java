/*
 * Declares a contract for reporting server info, this node's id and name, startup progress, and a
 * changeable set of required bundle names.
 */
package org.apache.unomi.lifecycle;

import java.util.List;

import org.apache.unomi.api.ServerInfo;

public interface BundleWatcher {
    List<ServerInfo> getServerInfos();
    String getNodeId();
    String getNodeName();
    boolean isStartupComplete();
    boolean allAdditionalBundleStarted();
    void addRequiredBundle(String bundleName);
    boolean removeRequiredBundle(String bundleName);
}
