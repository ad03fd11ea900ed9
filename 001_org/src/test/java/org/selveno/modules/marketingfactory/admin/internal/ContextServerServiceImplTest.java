/*
 * Exercises ContextServerServiceImpl as the module's Spring context provides it, using the server,
 * password, send, settings and closedUrl inherited from ModuleTestBase. Each test first uses send
 * to give one site settings, then checks what the service derives from them: whether the site's
 * server is available and set up, the permission check and credential headers on HTTP calls, the
 * save, read and delete cycle of form mappings, and how a request yields its session and profile
 * ids. A site that was never sent settings stands for the unconfigured case throughout.
 */
package org.selveno.modules.marketingfactory.admin.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Request;

import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.jcr.AccessDeniedException;
import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.selveno.modules.marketingfactory.ModuleTestBase;
import org.selveno.services.content.decorator.JCRUserNode;
import org.springframework.mock.web.MockHttpServletRequest;

class ContextServerServiceImplTest extends ModuleTestBase {

    /**
     * The metadata id "form1" is both the key the form-mapping test reads and deletes by and the
     * id the server later records under "rules"; the name "A form" is what the POST response is
     * checked for.
     */
    private static final String RULE = "{\"metadata\":{\"id\":\"form1\"},\"name\":\"A form\"}";

    /**
     * Built with "canAccessMarketingFactory" it is let through, where a JCRUserNode built with no
     * argument is refused with AccessDeniedException.
     */
    private final JCRUserNode editor = new JCRUserNode("canAccessMarketingFactory");

    /**
     * Fetched from the module context on each call, so each test sees the bean as that context
     * holds it.
     */
    private ContextServerServiceImpl service() {
        return module.getBean(ContextServerServiceImpl.class);
    }

    @Test
    void availabilityFollowsTheServerStatus() throws Exception {
        send("availableSite", settings(server.getUrl(), password));
        // This site has settings, but its URL comes from closedUrl, and the assertions below
        // expect it to report offline.
        send("offlineSite", settings(closedUrl(), password));

        assertTrue(service().isAvailable("availableSite"));
        assertEquals("online", service().getContextServerStatus("availableSite").getCurrentStatus());
        // Settings alone are not enough: a site whose server reports offline does not count as set
        // up.
        assertFalse(service().isSetup("offlineSite"));
        assertEquals("offline", service().getContextServerStatus("offlineSite").getCurrentStatus());
        // A site with no settings gives false and a null status, not an "offline" status.
        assertFalse(service().isAvailable("siteWithoutSettings"));
        assertNull(service().getContextServerStatus("siteWithoutSettings"));
    }

    @Test
    void callsNeedThePermissionAndCarryTheCredentials() throws Exception {
        send("callSite", settings(server.getUrl(), password));
        JCRUserNode visitor = new JCRUserNode();
        // The permission is checked before anything else, so even a configured site refuses a user
        // without it.
        assertThrows(AccessDeniedException.class, () -> service().initAsyncHttpClient(visitor, "callSite"));
        assertThrows(AccessDeniedException.class, () -> service().executePostRequest(visitor, "callSite", "/cxs/rules", RULE, Map.class));
        // With the permission but no settings, the client is null rather than an exception.
        assertNull(service().initAsyncHttpClient(editor, "siteWithoutSettings"));

        try (AsyncHttpClient client = service().initAsyncHttpClient(editor, "callSite")) {
            // The builder repeats the permission check even when it is handed a client the editor
            // obtained.
            assertThrows(AccessDeniedException.class, () -> service().initAsyncRequestBuilder(visitor, "callSite", client, "/cxs/cluster", true, true, true));
            AsyncHttpClient.BoundRequestBuilder builder = service().initAsyncRequestBuilder(editor, "callSite", client, "/cxs/cluster", true, true, true);
            Request request = builder.build();
            assertEquals("peer-key", request.getHeaders().getFirstValue("X-Unomi-Peer"));
            // The username part is always karaf, so with password p the header is "Basic "
            // followed by the Base64 of "karaf:p".
            assertEquals("Basic " + Base64.getEncoder().encodeToString(("karaf:" + password).getBytes()), request.getHeaders().getFirstValue("Authorization"));
            assertEquals(200, builder.execute().get().getStatusCode());
        }
        // The response body is parsed into the requested Map type, so the name sent in RULE comes
        // back as a map entry.
        assertEquals("A form", service().executePostRequest(editor, "callSite", "/cxs/rules", RULE, Map.class).get("name"));
        assertEquals(Set.of("form1"), server.getItemIds().get("rules"));
    }

    @Test
    void formMappingsAreSavedReadAndDeleted() throws Exception {
        send("formSite", settings(server.getUrl(), password));

        // Saving returns true, and reading by the metadata id returns the exact JSON string that
        // was saved.
        assertTrue(service().saveFormMapping("formSite", RULE));
        assertEquals(RULE, service().getFormMapping("formSite", "form1"));
        assertTrue(service().deleteFormMapping("formSite", "form1"));
        assertNull(service().getFormMapping("formSite", "form1"));
        assertNull(service().getFormMapping("formSite", "unknown"));
        // For a site without settings, saving reports false instead of throwing.
        assertFalse(service().saveFormMapping("siteWithoutSettings", RULE));
    }

    @Test
    void visitorIdsComeFromTheRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("wemSessionId", "fromUrl");
        assertEquals("fromUrl", service().getWemSessionId(request));
        request.removeParameter("wemSessionId");
        // Once read, the id stays tied to this request, so removing the parameter still yields
        // "fromUrl".
        assertEquals("fromUrl", service().getWemSessionId(request));
        String created = service().getWemSessionId(new MockHttpServletRequest());
        assertTrue(StringUtils.isNotBlank(created));
        // A request with no parameter gets a new non-blank id, and a different one on each such
        // request.
        assertNotEquals(created, service().getWemSessionId(new MockHttpServletRequest()));

        request.setCookies(new Cookie("context-profile-id-copy", "copy"), new Cookie("context-profile-id", "plain"));
        // With both cookies present, the "-copy" cookie is the one returned.
        assertEquals("copy", service().getProfileId(request));
        request.setCookies(new Cookie("other", "x"), new Cookie("context-profile-id", "plain"));
        assertEquals("plain", service().getProfileId(request));
        // A blank cookie value counts as absent and yields null, as a request with no cookies
        // does.
        request.setCookies(new Cookie("context-profile-id", " "));
        assertNull(service().getProfileId(request));
        assertNull(service().getProfileId(new MockHttpServletRequest()));
    }
}
