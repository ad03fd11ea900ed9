/*
 * poblarUsuario is shown working with the broker stopped: without a dni it stores nothing and
 * returns 0, and two events with the same dni merge into one profile.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PoblarUsuarioTest extends ActionTestBase {

    @Test
    void fillsAndSavesTheProfileWithoutTheBroker() {
        broker.stop();
        assertEquals(0, run("poblarUsuario", "shop", Map.of("name", "Ana")));
        assertTrue(store.getProfiles().isEmpty());

        assertEquals(4, run("poblarUsuario", "shop", Map.of("dni", "123X", "name", "Ana")));
        assertEquals(4, run("poblarUsuario", "shop", Map.of("dni", "123X", "phone", "600")));
        assertEquals(Map.of("dni", "123X", "name", "Ana", "phone", "600"), onlyProfile().getProperties());
    }
}
