/*
 * Serves a site's context server settings. An empty request body reads the stored settings. A JSON
 * body is merged field by field with the stored settings, saved, and passed to the initializer's
 * registerItems. A field missing from the body falls back to its stored value, except the scope,
 * which falls back to the site key, and the trust-all-certificates flag, which falls back to
 * false. Either way the resulting settings are written as a JSON object in a 200 result. Any
 * exception becomes a JSON error result whose status comes from a ContextServerHttpException or
 * defaults to 500.
 */
package org.selveno.modules.marketingfactory.actions;

import com.google.common.io.CharStreams;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.MarketingFactoryInitializer;
import org.selveno.modules.marketingfactory.admin.ContextServerHttpException;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.settings.SettingsBean;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A JCR action that reads or sets the settings of the context server for the current site.
 *
 */
public class WemSettings extends Action {

    private static Logger logger = LoggerFactory.getLogger(ContextServerSettings.class);

    @Autowired
    ContextServerSettingsService contextServerSettingsService;

    @Autowired
    MarketingFactoryInitializer marketingFactoryInitializer;

    /**
     * The site key is resolved from the site of the main resource's node, and both the read path
     * and the save path key the settings by it.
     */
    public ActionResult doExecute(HttpServletRequest request, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        try {
            // The whole body is read as text, and only its emptiness chooses between reading and
            // saving. A body of only whitespace is not empty, so it goes to the JSON parser, fails
            // there and ends as a 500 result.
            String responseText = CharStreams.toString(request.getReader());
            ContextServerSettings serverSettings;
            String siteKey = renderContext.getMainResource().getNode().getResolveSite().getSiteKey();
            if (StringUtils.isNotEmpty(responseText)) {
                ContextServerSettings oldSettings = contextServerSettingsService.getSettings(siteKey);

                JSONObject settings = new JSONObject(responseText);
                // The URL default prefers the stored plain URL and uses the stored secure URL only
                // when the plain one is null. With no stored settings at all, the default is an
                // empty string.
                String contextServerURL = getSettingOrDefault(settings, "contextServerURL", (oldSettings != null ? (oldSettings.getContextServerURL() != null ? oldSettings.getContextServerURL() : oldSettings.getContextServerSecureUrl()) : ""));
                String contextServerUsername = getSettingOrDefault(settings, "contextServerUsername", (oldSettings != null ? oldSettings.getContextServerUsername() : ""));
                String contextServerPassword = getSettingOrDefault(settings, "contextServerPassword", (oldSettings != null ? oldSettings.getContextServerPassword() : ""));
                // Unlike the other fields, an absent flag does not keep the stored value. It
                // becomes false, so a body without it turns certificate trust off.
                boolean contextServerTrustAllCertificates = settings.has("contextServerTrustAllCertificates") && settings.getBoolean("contextServerTrustAllCertificates");
                // The default is the site key, not the stored scope, so a body that omits the
                // scope resets it to the site key.
                String contextServerScope = getSettingOrDefault(settings, "contextServerScope", siteKey);
                String unomiKey = getSettingOrDefault(settings, "unomiKey", (oldSettings != null ? oldSettings.getUnomiKey() : ""));
                String googleAPIKey = getSettingOrDefault(settings, "googleAPIKey", (oldSettings != null ? oldSettings.getGoogleAPIKey() : ""));

                long timeoutInMilliseconds = getTimeoutInMilliseconds(settings, oldSettings);

                // Both branches pass the same values and differ only in the session. The returned
                // settings object feeds both registerItems and the response below.
                if (SettingsBean.getInstance().getOperatingMode().equals("distantPublicationServer")) {
                    // On a distant publication server the settings are saved with a live system session
                    serverSettings = contextServerSettingsService.setContextServerSettings(contextServerURL, siteKey, contextServerUsername, contextServerPassword, contextServerTrustAllCertificates,
                            contextServerScope, unomiKey, googleAPIKey, timeoutInMilliseconds,
                            JCRTemplate.getInstance().getSessionFactory().getCurrentSystemSession("live", null, new Locale("en")));
                } else {
                    // Otherwise the settings are saved with the current session
                    serverSettings = contextServerSettingsService.setContextServerSettings(contextServerURL, siteKey, contextServerUsername, contextServerPassword, contextServerTrustAllCertificates,
                            contextServerScope, unomiKey, googleAPIKey, timeoutInMilliseconds,
                            session);
                }

                // Registration runs only on the save path, after setContextServerSettings returns.
                // An exception here is turned into an error result like any other.
                marketingFactoryInitializer.registerItems(serverSettings);
            } else {
                serverSettings = contextServerSettingsService.getSettings(siteKey);
            }

            JSONObject resp = new JSONObject();
            if (serverSettings != null) {
                resp.put("contextServerTrustAllCertificates", serverSettings.getContextServerTrustAllCertificates());
                resp.put("publicUrls", serverSettings.getContextServerPublicUrls());
                resp.put("secureUrls", serverSettings.getContextServerSecureUrls());
                resp.put("settingsNodeIdentifier", serverSettings.getSettingsNodeIdentifier());
                resp.put("contextServerScope", serverSettings.getContextServerScope());
                resp.put("clusterNodeInfo", serverSettings.getClusterNodeInfo());
                resp.put("unomiKey", serverSettings.getUnomiKey());
                resp.put("googleAPIKey", serverSettings.getGoogleAPIKey());
                resp.put("timeoutInMilliseconds", serverSettings.getTimeoutInMilliseconds());
                resp.put("currentServerStatus", serverSettings.getContextServerStatus().getCurrentStatus());
                // The error object is added only while the status reports error or offline. Its
                // throwable entry is the stack trace array when a throwable was kept, and a fixed
                // hint text otherwise.
                if (serverSettings.getContextServerStatus().isContextServerOnErrorOrOffline()) {
                    JSONObject error = new JSONObject();
                    error.put("timestamp", serverSettings.getContextServerStatus().getErrorTimestamp());
                    error.put("httpStatus", serverSettings.getContextServerStatus().getErrorHttpStatus());
                    error.put("message", serverSettings.getContextServerStatus().getErrorMessage());
                    error.put("throwable", serverSettings.getContextServerStatus().getErrorThrowable() != null ?
                            serverSettings.getContextServerStatus().getErrorThrowable().getStackTrace() :
                            "Sorry we could not retrieve the stacktrace please inspect your tomcat log.");
                    resp.put("contextServerError", error);
                }
            } else {
                // With no stored settings, the response carries only the scope, set to the site
                // key, which is the same default a save would use.
                resp.put("contextServerScope", siteKey);
            }
            return new ActionResult(HttpServletResponse.SC_OK, null, resp);
        } catch (Exception e) {
            // Failures are logged only at debug level, so at other levels the JSON error body is
            // their only trace.
            if (logger.isDebugEnabled()) {
                logger.debug("error while saving Apache Unomi settings", e);
            }
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());
            error.put("type", e.getClass().getSimpleName());
            int status;
            // For a ContextServerHttpException, the numeric status code replaces the class name in
            // the type field and also becomes the result status. Any other exception keeps the
            // simple class name as type and gets status 500.
            if (e instanceof ContextServerHttpException) {
                ContextServerHttpException httpException = (ContextServerHttpException) e;
                status = httpException.getStatusCode();
                error.put("type", status);
            } else {
                status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
            return new ActionResult(status, null, error);
        }
    }

    /**
     * A body with timeoutInMilliseconds 3000 gives 3000. A non-numeric value such as "abc" makes
     * getLong throw, giving 1500 rather than the stored value. No key with stored settings of 2000
     * gives 2000, and no key with no stored settings gives 1500.
     */
    private long getTimeoutInMilliseconds(JSONObject settings, ContextServerSettings oldSettings) {
        if (settings.has("timeoutInMilliseconds")) {
            try {
                return settings.getLong("timeoutInMilliseconds");
            } catch (JSONException e) {
                return 1500;
            }
        } else {
            if (oldSettings != null) {
                return oldSettings.getTimeoutInMilliseconds();
            } else {
                return 1500;
            }
        }
    }

    /**
     * A present key always replaces the default, even with an empty string, so sending a field
     * empty clears it instead of keeping the stored value.
     */
    private String getSettingOrDefault(JSONObject settings, String key, String defaultValue) throws JSONException {
        String value = defaultValue;

        if (settings.has(key)) {
            value = settings.getString(key);
        }

        return value;
    }

}
