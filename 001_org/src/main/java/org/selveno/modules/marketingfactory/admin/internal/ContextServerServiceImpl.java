/*
 * Looks up a site's stored context server settings through the injected settings service. It uses
 * them to build HTTP clients and requests, run admin POST calls, and read, save or delete form
 * mappings under the /cxs/rules/ path. Methods that take a user node first require the
 * canAccessMarketingFactory permission, then return null when the site has no settings. The
 * settings service is set through its setter, and only isAvailable checks it for null. It also
 * derives a session id from a request parameter or the HTTP session, and a profile id from
 * cookies.
 */
package org.selveno.modules.marketingfactory.admin.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.jcr.AccessDeniedException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.id.uuid.UUID;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.marketingfactory.admin.ContextServerFormMappingService;
import org.selveno.modules.marketingfactory.admin.ContextServerService;
import org.selveno.modules.marketingfactory.admin.ContextServerStatus;
import org.selveno.services.content.decorator.JCRUserNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context Server Service
 * <p>
 * Gives access to the context server of a site, based on its stored settings, and manages form mappings.
 */
public class ContextServerServiceImpl implements ContextServerService, ContextServerFormMappingService {

    private static Logger logger = LoggerFactory.getLogger(ContextServerServiceImpl.class);

    /**
     * Set through setContextServerSettingsService. Every settings lookup in this class goes
     * through it.
     */
    private ContextServerSettingsService contextServerSettingsService;

    /**
     * Gives the same answer as isAvailable, so a site counts as set up only while its stored
     * status reports online, not merely when settings exist.
     */
    public boolean isSetup(String siteKey) {
        return isAvailable(siteKey);
    }

    /**
     * False when the service is not set, when the site has no settings, or when the stored status
     * is not online.
     */
    public boolean isAvailable(String siteKey) {
        boolean isAvailable = false;
        if (contextServerSettingsService != null) {
            ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);
            if (settings != null) {
                isAvailable = settings.getContextServerStatus().isContextServerOnline();
            }
        }

        return isAvailable;
    }

    /**
     * Returns null when no settings are stored for the site.
     */
    public ContextServerStatus getContextServerStatus(String siteKey) {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings != null) {
            return contextServerSettings.getContextServerStatus();
        }
        return null;
    }

    @Override
    public AsyncHttpClient initAsyncHttpClient(JCRUserNode currentUserNode, String siteKey) throws AccessDeniedException {
        if (!currentUserNode.hasPermission("canAccessMarketingFactory")) {
            throw new AccessDeniedException("User doesn't have the right authorization");
        }

        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings == null) {
            return null;
        }

        return initAsyncHttpClient(contextServerSettings);
    }

    /**
     * With the trust-all flag set, the client accepts any certificate, passes every hostname and
     * reads proxy settings from system properties; otherwise it is a default client. The caller
     * receives a new client each time and is responsible for closing it.
     */
    public AsyncHttpClient initAsyncHttpClient(ContextServerSettings contextServerSettings) {
        AsyncHttpClient asyncHttpClient;
        if (contextServerSettings.getContextServerTrustAllCertificates()) {
            AsyncHttpClientConfig asyncHttpClientConfig = new AsyncHttpClientConfig.Builder()
                    .setUseProxyProperties(true)
                    .setAcceptAnyCertificate(true)
                    .setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession sslSession) {
                            return true;
                        }
                    })
                    .build();
            asyncHttpClient = new AsyncHttpClient(asyncHttpClientConfig);
        } else {
            asyncHttpClient = new AsyncHttpClient();
        }
        return asyncHttpClient;
    }

    @Override
    public AsyncHttpClient.BoundRequestBuilder initAsyncRequestBuilder(JCRUserNode currentUserNode, String siteKey, AsyncHttpClient asyncHttpClient, String path, boolean isGetMethod, boolean addAuthorization, boolean addUnomiKey) throws AccessDeniedException {
        if (!currentUserNode.hasPermission("canAccessMarketingFactory")) {
            throw new AccessDeniedException("User doesn't have the right authorization");
        }

        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings == null) {
            return null;
        }

        AsyncHttpClient.BoundRequestBuilder requestBuilder;
        if (isGetMethod) {
            requestBuilder = asyncHttpClient.prepareGet(contextServerSettings.getContextServerSecureUrl() + path);
        } else {
            requestBuilder = asyncHttpClient.preparePost(contextServerSettings.getContextServerSecureUrl() + path);
        }

        // The peer header is added only when the caller asks for it and the stored key is not
        // blank.
        if (addUnomiKey && StringUtils.isNotBlank(contextServerSettings.getUnomiKey())) {
            requestBuilder.setHeader("X-Unomi-Peer", contextServerSettings.getUnomiKey());
        }

        // Username and password are joined by a colon, UTF-8 encoded and then Base64 encoded; for
        // user u and password p the header is Basic followed by the encoding of u:p. Java always
        // supports UTF-8, so the catch does not run in practice.
        if (addAuthorization) {
            String username = contextServerSettings.getContextServerUsername() + ":" + contextServerSettings.getContextServerPassword();
            byte[] usernameBytes;
            try {
                usernameBytes = username.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new SelvenoRuntimeException(e);
            }
            requestBuilder.setHeader("Authorization", "Basic " + Base64.encodeBase64String(usernameBytes));
        }

        return requestBuilder;
    }

    @Override
    public <T> T executePostRequest(JCRUserNode currentUserNode, String siteKey, String path, String json, Class<T> tClass) throws AccessDeniedException, IOException {
        if (!currentUserNode.hasPermission("canAccessMarketingFactory")) {
            throw new AccessDeniedException("User doesn't have the right authorization");
        }

        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings == null) {
            return null;
        }

        return executePostRequest(contextServerSettings, path, json, tClass);
    }

    /**
     * Posts the JSON through the settings' admin HTTP client to the secure URL plus path, and maps
     * the response body into tClass with a new Jackson ObjectMapper. The entity is consumed
     * afterwards to release it.
     */
    public <T> T executePostRequest(ContextServerSettings contextServerSettings, String path, String json, Class<T> tClass) throws IOException {
        HttpEntity entity = HttpUtils.executePostRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerSecureUrl() + path, json, null, null);
        T object = new ObjectMapper().readValue(entity.getContent(), tClass);
        EntityUtils.consume(entity);
        return object;
    }

    /**
     * Sets the context server settings service.
     *
     * @param contextServerSettingsService the context server settings service
     */
    public void setContextServerSettingsService(ContextServerSettingsService contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    @Override
    public String getFormMapping(String siteKey, String formMappingID) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings != null) {
            HttpEntity entity = HttpUtils.executeGetRequest(contextServerSettings.getAdminHttpClient(),
                    contextServerSettings.getContextServerSecureUrl() + "/cxs/rules/" + formMappingID, null, null);
            if (entity != null) {
                String json = EntityUtils.toString(entity);
                EntityUtils.consume(entity);
                return json;
            }
        }

        return null;
    }

    @Override
    public boolean saveFormMapping(String siteKey, String json) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings != null) {
            EntityUtils.consume(HttpUtils.executePostRequest(contextServerSettings.getAdminHttpClient(),
                    contextServerSettings.getContextServerSecureUrl() + "/cxs/rules/", json, null, null));
            return true;
        }

        return false;
    }

    @Override
    public boolean deleteFormMapping(String siteKey, String formMappingID) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings != null) {
            EntityUtils.consume(HttpUtils.executeDeleteRequest(contextServerSettings.getAdminHttpClient(),
                    contextServerSettings.getContextServerSecureUrl() + "/cxs/rules/" + formMappingID, null, null));
            return true;
        }

        return false;
    }

    @Override
    public String getWemSessionId(HttpServletRequest request) {
        // getSession creates an HTTP session if none exists, so there is always one to store the
        // id in.
        HttpSession session = request.getSession();

        // A non-blank wemSessionId parameter overwrites the stored id on every call. A blank one
        // is only logged and leaves any stored id in place.
        if (request.getParameter("wemSessionId") != null) {
            String sessionId = request.getParameter("wemSessionId");
            if (StringUtils.isNotBlank(sessionId)) {
                session.setAttribute("wemSessionId", sessionId);
            } else {
                logger.warn("Empty wemSessionId found in URL parameter !");
            }
        }

        String id = (String) session.getAttribute("wemSessionId");

        // When neither the parameter nor the session supplies an id, a random UUID is generated
        // and stored, so later calls in the same session return that value.
        if (StringUtils.isBlank(id)) {
            id = UUID.randomUUID().toString();
            logger.info("No wemSessionId value found in session, creating new one with value: " + id);
            session.setAttribute("wemSessionId", id);
        }

        return id;
    }

    @Override
    public String getProfileId(HttpServletRequest request) {
        String profileId = null;
        if (request.getCookies() == null) {
            return null;
        }

        // The loop stops at the first cookie matching either name, in cookie order, so the copy
        // cookie wins only when it comes first. A blank value at that first match still stops the
        // search and yields null.
        for (Cookie cookie : request.getCookies()) {
            if (cookie.getName().equals("context-profile-id-copy")) {
                if (StringUtils.isNotBlank(cookie.getValue())) {
                    profileId = cookie.getValue();
                } else {
                    logger.warn("Empty value found for cookie context-profile-id-copy !");
                }
                break;
            } else if (cookie.getName().equals("context-profile-id")) {
                if (StringUtils.isNotBlank(cookie.getValue())) {
                    profileId = cookie.getValue();
                } else {
                    logger.warn("Empty value found for cookie context-profile-id !");
                }
                break;
            }
        }
        return profileId;
    }
}
