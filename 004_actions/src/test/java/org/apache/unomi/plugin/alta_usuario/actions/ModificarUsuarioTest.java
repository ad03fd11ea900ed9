/*
 * Drives modificarUsuario: with no email it returns 0 and touches nothing. Otherwise it merges the
 * event into the profile found by email and PUTs to /broker/<id>, returning 4, or 1 when the
 * broker is down while still updating the store.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ModificarUsuarioTest extends ActionTestBase {

    @Test
    void updatesTheFoundProfileAndPutsTheEventProperties() throws Exception {
        assertEquals(0, run("modificarUsuario", "shop", Map.of("city", "Valencia")));
        assertTrue(store.getProfiles().isEmpty() && broker.getRequests().isEmpty());

        run("altaUsuario", "shop", Map.of("email", "ana@example.org", "name", "Ana"));
        assertEquals(4, run("modificarUsuario", "shop", Map.of("email", "ana@example.org", "city", "Valencia")));
        String id = onlyProfile().getItemId();
        // The stored name is kept and city is added, since the event's properties are merged into
        // the profile.
        assertEquals(Map.of("email", "ana@example.org", "name", "Ana", "city", "Valencia"), onlyProfile().getProperties());
        // The body carries only the event's properties plus profileId, not the stored name.
        assertEquals(Map.of("email", "ana@example.org", "city", "Valencia", "profileId", id), lastSent("PUT", "/broker/" + id, "shop"));

        broker.stop();
        assertEquals(1, run("modificarUsuario", "shop", Map.of("email", "ana@example.org", "city", "Alicante")));
        assertEquals("Alicante", onlyProfile().getProperties().get("city"));
    }
}
