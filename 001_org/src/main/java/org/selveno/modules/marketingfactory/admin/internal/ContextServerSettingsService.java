package org.selveno.modules.marketingfactory.admin.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.apache.unomi.api.ClusterNode;
import org.selveno.modules.marketingfactory.admin.ContextServerHttpException;
import org.selveno.modules.marketingfactory.admin.ContextServerStatus;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each site's context-server settings: stored in a settings node under the site, checked against the server,
 * and used to register definitions on it.
 */
public class ContextServerSettingsService {

    private static final Logger logger = LoggerFactory.getLogger(ContextServerSettingsService.class);

    static final String SETTINGS_NODE_NAME = "wemSettings";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, ContextServerSettings> settingsBySiteKey = new ConcurrentHashMap<>();

    /**
     * Reads the stored settings of every site back, from the workspace that they are saved to in this operating
     * mode, and checks each server.
     */
    public void init() throws RepositoryException {
        String workspace = "distantPublicationServer".equals(SettingsBean.getInstance().getOperatingMode()) ? "live" : "default";
        JCRSessionWrapper session = JCRTemplate.getInstance().getSessionFactory().getCurrentSystemSession(workspace, null, null);
        for (JCRNodeWrapper site : session.getNode("/sites").getNodes()) {
            if (site.hasNode(SETTINGS_NODE_NAME)) {
                JCRNodeWrapper node = site.getNode(SETTINGS_NODE_NAME);
                ContextServerSettings settings = new ContextServerSettings(node.getPropertyAsString("contextServerURL"),
                        node.getPropertyAsString("contextServerUsername"), node.getPropertyAsString("contextServerPassword"),
                        Boolean.parseBoolean(node.getPropertyAsString("contextServerTrustAllCertificates")), node.getPropertyAsString("contextServerScope"),
                        node.getPropertyAsString("unomiKey"), node.getPropertyAsString("googleAPIKey"),
                        Long.parseLong(node.getPropertyAsString("timeoutInMilliseconds")));
                settings.setSettingsNodeIdentifier(node.getIdentifier());
                checkServer(settings);
                settingsBySiteKey.put(node.getResolveSite().getSiteKey(), settings);
            }
        }
    }

    /**
     * @return the site's settings, or null when it has none
     */
    public ContextServerSettings getSettings(String siteKey) {
        return settingsBySiteKey.get(siteKey);
    }

    public Map<String, ContextServerSettings> getSettingsBySiteKeyMap() {
        return settingsBySiteKey;
    }

    /**
     * Checks the server, then stores the settings under the site's node and keeps them, also when the server does
     * not answer (status offline).
     *
     * @throws ContextServerHttpException when the server answers with an HTTP error; the previous settings stay
     */
    public ContextServerSettings setContextServerSettings(String contextServerURL, String siteKey, String contextServerUsername, String contextServerPassword,
            boolean contextServerTrustAllCertificates, String contextServerScope, String unomiKey, String googleAPIKey, long timeoutInMilliseconds,
            JCRSessionWrapper session) throws IOException, RepositoryException {
        ContextServerSettings settings = new ContextServerSettings(contextServerURL, contextServerUsername, contextServerPassword,
                contextServerTrustAllCertificates, contextServerScope, unomiKey, googleAPIKey, timeoutInMilliseconds);
        checkServer(settings);
        if (settings.getContextServerStatus().getErrorThrowable() instanceof ContextServerHttpException) {
            throw (ContextServerHttpException) settings.getContextServerStatus().getErrorThrowable();
        }

        JCRNodeWrapper site = session.getNode("/sites/" + siteKey);
        JCRNodeWrapper node = site.hasNode(SETTINGS_NODE_NAME) ? site.getNode(SETTINGS_NODE_NAME) : site.addNode(SETTINGS_NODE_NAME, "wemnt:settings");
        node.setProperty("contextServerURL", contextServerURL);
        node.setProperty("contextServerUsername", contextServerUsername);
        node.setProperty("contextServerPassword", contextServerPassword);
        node.setProperty("contextServerTrustAllCertificates", String.valueOf(contextServerTrustAllCertificates));
        node.setProperty("contextServerScope", contextServerScope);
        node.setProperty("unomiKey", unomiKey);
        node.setProperty("googleAPIKey", googleAPIKey);
        node.setProperty("timeoutInMilliseconds", String.valueOf(timeoutInMilliseconds));
        session.save();

        settings.setSettingsNodeIdentifier(node.getIdentifier());
        settingsBySiteKey.put(siteKey, settings);
        return settings;
    }

    /**
     * Sends a definition to the context server.
     */
    public void registerItem(ContextServerSettings settings, String path, String json) throws IOException {
        EntityUtils.consume(HttpUtils.executePostRequest(settings.getAdminHttpClient(), settings.getContextServerSecureUrl() + path, json, null, null));
    }

    /**
     * Removes a definition from the context server, by its metadata.id, else its itemId.
     */
    public void unregisterItem(ContextServerSettings settings, String path, String json) throws IOException {
        JsonNode item = MAPPER.readTree(json);
        String id = item.path("metadata").path("id").asText(item.path("itemId").asText());
        EntityUtils.consume(HttpUtils.executeDeleteRequest(settings.getAdminHttpClient(), settings.getContextServerSecureUrl() + path + "/" + id, null, null));
    }

    /**
     * Asks the server for its cluster: an answer makes the status online, an HTTP error answer error, none offline.
     */
    private static void checkServer(ContextServerSettings settings) {
        String url = settings.getContextServerSecureUrl() + "/cxs/cluster";
        try {
            HttpEntity entity = HttpUtils.executeGetRequest(settings.getAdminHttpClient(), url, null, null);
            if (entity == null) {
                throw new ContextServerHttpException(HttpStatus.SC_NOT_FOUND, "GET " + url + " answered 404");
            }
            settings.setClusterNodeInfo(MAPPER.readValue(entity.getContent(), new TypeReference<List<ClusterNode>>() { }));
            EntityUtils.consume(entity);
            settings.setContextServerStatus(new ContextServerStatus());
        } catch (IOException e) {
            logger.warn("The context server at {} could not be checked: {}", url, e.getMessage());
            settings.setContextServerStatus(new ContextServerStatus(e));
        }
    }
}
