/*
 * Tests the settings action end to end. Saving checks the server and sends the module's
 * definitions, reading returns the stored values, and a refused login, an unreachable server or an
 * unparsable body each give their own answer.
 */
package org.selveno.modules.marketingfactory.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.ModuleTestBase;

class WemSettingsTest extends ModuleTestBase {

    @Test
    void savedSettingsAreCheckedAndTheModuleDefinitionsSent() throws Exception {
        ActionResult saved = send("savedSite", settings(server.getUrl(), password));

        assertEquals(200, saved.getResultCode());
        assertEquals("online", saved.getJson().get("currentServerStatus"));
        // The public URLs come from the server's cluster answer, which lists the test server's own
        // URL.
        assertEquals(List.of(server.getUrl()), saved.getJson().getJSONArray("publicUrls").toList());
        assertEquals(Map.of("definitions/conditions", Set.of("testCondition")), server.getItemIds());
    }

    @Test
    void readGivesTheStoredSettingsOrTheSiteKey() throws Exception {
        JSONObject saved = send("readSite", settings(server.getUrl(), password)).getJson();

        JSONObject read = send("readSite", "").getJson();
        assertEquals(saved.get("settingsNodeIdentifier"), read.get("settingsNodeIdentifier"));
        assertEquals(server.getUrl(), read.getJSONArray("secureUrls").get(0));
        // A site never saved answers only its scope, which is its site key.
        assertEquals(Map.of("contextServerScope", "bareSite"), send("bareSite", "").getJson().toMap());
    }

    @Test
    void errorsAnswerTheServerStatusOrKeepOfflineSettings() throws Exception {
        JSONObject saved = send("errorSite", settings(server.getUrl(), password)).getJson();

        // A wrong password makes the check get 401; the action passes it on as result code and
        // type, and the earlier stored settings stay unchanged.
        ActionResult refused = send("errorSite", settings(server.getUrl(), "wrong"));
        assertEquals(401, refused.getResultCode());
        assertEquals(401, refused.getJson().get("type"));
        assertEquals(saved.toMap(), send("errorSite", "").getJson().toMap());

        // An unreachable URL still saves: the settings are kept with status offline and the
        // connection-refused message.
        JSONObject offline = send("errorSite", settings(closedUrl(), password)).getJson();
        assertEquals("offline", offline.get("currentServerStatus"));
        assertTrue(offline.getJSONObject("contextServerError").getString("message").contains("refused"));
        assertEquals("offline", send("errorSite", "").getJson().get("currentServerStatus"));

        // An empty body reads the stored settings, but an unparsable body fails with 500.
        assertEquals(500, send("errorSite", "{not json").getResultCode());
    }
}
