/*
 * Drives altaUsuario: a blank email stores and sends nothing and returns 0. A real email stores a
 * profile with the event's properties, POSTs them plus profileId to /broker, and returns 4. With
 * the broker stopped, the same email still updates that one profile, but the result is 1.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.unomi.api.Profile;
import org.junit.jupiter.api.Test;

class AltaUsuarioTest extends ActionTestBase {

    @Test
    void createsSavesAndPostsTheProfile() throws Exception {
        assertEquals(0, run("altaUsuario", "shop", Map.of("email", " ", "name", "Ana")));
        assertTrue(store.getProfiles().isEmpty() && broker.getRequests().isEmpty());

        assertEquals(4, run("altaUsuario", "shop", Map.of("email", "ana@example.org", "name", "Ana")));
        Profile profile = onlyProfile();
        assertEquals(Map.of("email", "ana@example.org", "name", "Ana"), profile.getProperties());
        // The profile's own properties lack profileId; only the body sent to the broker adds it.
        assertEquals(Map.of("email", "ana@example.org", "name", "Ana", "profileId", profile.getItemId()), lastSent("POST", "/broker", "shop"));

        broker.stop();
        // The same email finds the existing profile, so the name is overwritten in place even
        // though the send fails.
        assertEquals(1, run("altaUsuario", "shop", Map.of("email", "ana@example.org", "name", "Ana Maria")));
        assertEquals("Ana Maria", onlyProfile().getProperties().get("name"));
    }
}
