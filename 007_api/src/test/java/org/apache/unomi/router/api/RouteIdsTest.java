/*
 * RouteIds.of joins tenant and config id with a colon, a null tenant becoming "system"; configId
 * drops the text up to the first colon. A tenant with a colon is refused: "acme:eu" plus "cfg"
 * would split back as "eu:cfg".
 */
package org.apache.unomi.router.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RouteIdsTest {

    @Test
    void buildsAndSplitsRouteIds() {
        assertEquals("system:cfg", RouteIds.of(null, "cfg"));
        assertEquals("acme:cfg:1", RouteIds.of("acme", "cfg:1"));
        assertEquals("cfg:1", RouteIds.configId("acme:cfg:1"));
        assertEquals("cfg", RouteIds.configId("cfg"));
        assertThrows(IllegalArgumentException.class, () -> RouteIds.of("acme:eu", "cfg"));
    }
}
