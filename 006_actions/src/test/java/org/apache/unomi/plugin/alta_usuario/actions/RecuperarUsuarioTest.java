/*
 * Drives recuperarUsuario, which PUTs a profile that poblarUsuario stored to the broker: with no
 * email it gives NO_CHANGE and sends nothing. A matching email gives PROFILE_UPDATED and sends the
 * stored properties plus profileId. With the broker down the result is ERROR.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.unomi.api.services.EventService;
import org.junit.jupiter.api.Test;

class RecuperarUsuarioTest extends ActionTestBase {

    @Test
    void putsTheStoredProfileToTheBroker() throws Exception {
        assertEquals(EventService.NO_CHANGE, run("recuperarUsuario", "shop", Map.of("name", "Ana")));
        assertTrue(broker.getRequests().isEmpty());

        run("poblarUsuario", "shop", Map.of("email", "ana@example.org", "name", "Ana"));
        String id = onlyProfile().getItemId();
        assertEquals(EventService.PROFILE_UPDATED, run("recuperarUsuario", "shop", Map.of("email", "ana@example.org")));
        // The body holds the stored name, although the event carried only the email.
        assertEquals(Map.of("email", "ana@example.org", "name", "Ana", "profileId", id), lastSent("PUT", "/broker/" + id, "shop"));

        broker.stop();
        assertEquals(EventService.ERROR, run("recuperarUsuario", "shop", Map.of("email", "ana@example.org")));
    }
}
