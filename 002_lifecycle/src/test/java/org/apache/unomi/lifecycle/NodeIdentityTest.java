/*
 * Checks the order in which NodeIdentity.resolve falls back for the node id (configured, then
 * stored, then generated from the name) and for the node name (configured, then host, then
 * DEFAULT_NODE_NAME). The last argument supplies the random suffix, so a fixed lambda makes
 * generated ids predictable.
 */
package org.apache.unomi.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NodeIdentityTest {

    @Test
    void idComesFromConfigurationThenStorageThenTheName() {
        // The configured id is trimmed and wins even when a stored id exists.
        NodeIdentity configured = NodeIdentity.resolve(" node-a ", "stored-b", "Web Server 01", "host", () -> "0000abcd");
        assertEquals("node-a configured", configured.nodeId + " " + configured.source);
        NodeIdentity stored = NodeIdentity.resolve(" ", " stored-b ", "Web Server 01", "host", () -> "0000abcd");
        assertEquals("stored-b stored", stored.nodeId + " " + stored.source);
        NodeIdentity generated = NodeIdentity.resolve(null, null, "Web Server 01", "host", () -> "0000abcd");
        // The name "Web Server 01" becomes the prefix "web-server-01", joined to the suffix
        // "0000abcd" by a hyphen.
        assertEquals("web-server-01-0000abcd generated", generated.nodeId + " " + generated.source);
        // An empty stored id counts as absent; the real randomSuffix yields eight lowercase hex
        // digits.
        assertTrue(NodeIdentity.resolve(null, "", "Web", null, NodeIdentity::randomSuffix).nodeId.matches("web-[0-9a-f]{8}"));
    }

    @Test
    void nameComesFromConfigurationThenHostThenDefault() {
        assertEquals("Configured", NodeIdentity.resolve("id", null, " Configured ", "host", () -> "x").nodeName);
        assertEquals("host", NodeIdentity.resolve("id", null, " ", "host", () -> "x").nodeName);
        assertEquals(NodeIdentity.DEFAULT_NODE_NAME, NodeIdentity.resolve("id", null, null, "", () -> "x").nodeName);
    }

    @Test
    void idPrefixKeepsLowercaseLettersAndDigits() {
        // Each run of characters other than a-z and 0-9 becomes one hyphen, and the trailing one
        // left by "!" is dropped.
        assertEquals("n-de-a-b", NodeIdentity.toIdPrefix("Nöde  A__b!"));
        // Text past the length cap is cut off, leaving just the 39 letters.
        assertEquals("a".repeat(39), NodeIdentity.toIdPrefix("a".repeat(39) + " tail"));
        assertEquals(NodeIdentity.DEFAULT_NODE_NAME, NodeIdentity.toIdPrefix("###"));
    }
}
