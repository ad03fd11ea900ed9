/*
 * Holds one site's context-server settings, fixed at construction, next to state that the settings
 * service fills in after checking the server: the stored node's identifier, the cluster node list,
 * the compatibility flag and the last status. Setting the cluster list also marks the settings
 * compatible, and the public and secure URL lists are derived from it, so both are empty until a
 * cluster answer arrives. The admin HTTP client is built from the credentials, timeout and trust
 * flag on first request and reused after that.
 */
package org.selveno.modules.marketingfactory.admin.internal;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.unomi.api.ClusterNode;
import org.selveno.modules.marketingfactory.admin.ContextServerStatus;

/**
 * One site's context-server settings, with what the last check of the server found.
 */
public class ContextServerSettings {

    /**
     * Base URL with no trailing path; the settings service appends paths such as /cxs/cluster to
     * it through getContextServerSecureUrl.
     */
    private final String contextServerURL;
    private final String contextServerUsername;
    private final String contextServerPassword;
    /**
     * When true, the admin client accepts any certificate chain and any host name.
     */
    private final boolean contextServerTrustAllCertificates;
    private final String contextServerScope;
    private final String unomiKey;
    private final String googleAPIKey;
    /**
     * One value for the connect, socket and connection-request timeouts of the admin client.
     */
    private final long timeoutInMilliseconds;

    /**
     * Null until the settings service has read or saved the settings node.
     */
    private String settingsNodeIdentifier;
    /**
     * Starts as an empty list, so the URL lists below are empty rather than failing before the
     * server has answered.
     */
    private List<ClusterNode> clusterNodeInfo = Collections.emptyList();
    /**
     * False until setClusterNodeInfo runs, and nothing sets it back to false.
     */
    private boolean unomiCompatible;
    /**
     * Null until the settings service checks the server; it checks before it keeps these settings.
     */
    private ContextServerStatus contextServerStatus;
    /**
     * Created once on first use; the fields it is built from are final, so it never needs
     * rebuilding.
     */
    private CloseableHttpClient adminHttpClient;

    public ContextServerSettings(String contextServerURL, String contextServerUsername, String contextServerPassword, boolean contextServerTrustAllCertificates,
            String contextServerScope, String unomiKey, String googleAPIKey, long timeoutInMilliseconds) {
        this.contextServerURL = contextServerURL;
        this.contextServerUsername = contextServerUsername;
        this.contextServerPassword = contextServerPassword;
        this.contextServerTrustAllCertificates = contextServerTrustAllCertificates;
        this.contextServerScope = contextServerScope;
        this.unomiKey = unomiKey;
        this.googleAPIKey = googleAPIKey;
        this.timeoutInMilliseconds = timeoutInMilliseconds;
    }

    public String getContextServerURL() {
        return contextServerURL;
    }

    /**
     * The URL that calls go to: the configured one.
     */
    public String getContextServerSecureUrl() {
        return contextServerURL;
    }

    public String getContextServerUsername() {
        return contextServerUsername;
    }

    public String getContextServerPassword() {
        return contextServerPassword;
    }

    public boolean getContextServerTrustAllCertificates() {
        return contextServerTrustAllCertificates;
    }

    public String getContextServerScope() {
        return contextServerScope;
    }

    public String getUnomiKey() {
        return unomiKey;
    }

    public String getGoogleAPIKey() {
        return googleAPIKey;
    }

    public long getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    public String getSettingsNodeIdentifier() {
        return settingsNodeIdentifier;
    }

    public void setSettingsNodeIdentifier(String settingsNodeIdentifier) {
        this.settingsNodeIdentifier = settingsNodeIdentifier;
    }

    public List<ClusterNode> getClusterNodeInfo() {
        return clusterNodeInfo;
    }

    /**
     * Takes the server's cluster answer, which also shows that the server is one this module can talk to.
     */
    public void setClusterNodeInfo(List<ClusterNode> clusterNodeInfo) {
        this.clusterNodeInfo = clusterNodeInfo;
        // Only a successful, parsed cluster answer reaches this setter, so the flag records that
        // the server answered in the expected format.
        this.unomiCompatible = true;
    }

    public List<String> getContextServerPublicUrls() {
        // One entry per node, in order; a node without a public address adds a null entry.
        return clusterNodeInfo.stream().map(ClusterNode::getPublicHostAddress).collect(Collectors.toList());
    }

    public List<String> getContextServerSecureUrls() {
        return clusterNodeInfo.stream().map(ClusterNode::getSecureHostAddress).collect(Collectors.toList());
    }

    public boolean isUnomiCompatible() {
        return unomiCompatible;
    }

    public ContextServerStatus getContextServerStatus() {
        return contextServerStatus;
    }

    public void setContextServerStatus(ContextServerStatus contextServerStatus) {
        this.contextServerStatus = contextServerStatus;
    }

    /**
     * A client that sends Basic authentication with these credentials, gives up after the timeout, and trusts
     * every certificate and host name when the settings say so.
     */
    public synchronized CloseableHttpClient getAdminHttpClient() {
        // The method is synchronized, so concurrent first callers share a single client instead of
        // each building one.
        if (adminHttpClient == null) {
            // The long is narrowed to int: 5000 stays 5000, but values above 2147483647 do not
            // survive the cast.
            int timeout = (int) timeoutInMilliseconds;
            // User "a" with password "b" gives "a:b", sent as "Basic YTpi"; a null username or
            // password is written as the text "null".
            String credentials = contextServerUsername + ":" + contextServerPassword;
            // Sent as a default header, so every request from this client carries it, including
            // the cluster check.
            HttpClientBuilder builder = HttpClients.custom()
                    .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build())
                    .setDefaultHeaders(Collections.singletonList(new BasicHeader(HttpHeaders.AUTHORIZATION,
                            "Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)))));
            if (contextServerTrustAllCertificates) {
                try {
                    // TrustAllStrategy accepts every certificate chain and NoopHostnameVerifier
                    // every host name, so both checks are turned off together.
                    builder.setSSLContext(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
                            .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                } catch (GeneralSecurityException e) {
                    // The checked exception is rethrown unchecked; adminHttpClient stays null, so
                    // the next call tries to build the client again.
                    throw new IllegalStateException(e);
                }
            }
            adminHttpClient = builder.build();
        }
        return adminHttpClient;
    }
}
