package org.apache.unomi.lifecycle;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * The cluster node's identity: a stable unique {@code nodeId} plus a display
 * {@code nodeName}. Resolution precedence: configured node id &gt; persisted
 * node id &gt; generated.
 */
final class NodeIdentity {

    static final String PID = "org.apache.unomi.node";
    static final String NODE_ID = "nodeId";
    static final String NODE_NAME = "nodeName";
    static final String DEFAULT_NODE_NAME = "unomi";

    private static final int MAX_NAME_LENGTH_IN_ID = 40;
    private static final SecureRandom RANDOM = new SecureRandom();

    final String nodeId;
    final String nodeName;
    final String source; // where nodeId came from: configured / stored / generated

    private NodeIdentity(String nodeId, String nodeName, String source) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.source = source;
    }

    static NodeIdentity resolve(String configuredId, String storedId, String configuredName, String hostName,
            Supplier<String> suffix) {
        // Never null, since the default is non-blank; blank values count as absent.
        String nodeName = StringUtils.firstNonBlank(configuredName, hostName, DEFAULT_NODE_NAME).trim();
        if (StringUtils.isNotBlank(configuredId)) {
            return new NodeIdentity(configuredId.trim(), nodeName, "configured");
        }
        if (StringUtils.isNotBlank(storedId)) {
            return new NodeIdentity(storedId.trim(), nodeName, "stored");
        }
        // For example, "Web Server 01" gives "web-server-01-" plus the eight-hex suffix.
        return new NodeIdentity(toIdPrefix(nodeName) + "-" + suffix.get(), nodeName, "generated");
    }

    /** Derive a lowercase, hyphen-separated identifier prefix from a node name. */
    static String toIdPrefix(String nodeName) {
        // Locale.ROOT keeps lowercasing locale-independent; each run of other characters,
        // non-ASCII letters included, becomes one hyphen.
        String prefix = nodeName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        // Truncating before stripping means a cut landing on a hyphen leaves no trailing hyphen.
        prefix = StringUtils.strip(StringUtils.left(prefix, MAX_NAME_LENGTH_IN_ID), "-");
        // A name of only symbols, such as "###", leaves nothing.
        return prefix.isEmpty() ? DEFAULT_NODE_NAME : prefix;
    }

    /** Eight-hex-character random id based on a secure random. */
    static String randomSuffix() {
        // Negative ints print unsigned, so this is always eight characters.
        return String.format("%08x", RANDOM.nextInt());
    }

    static String localHostName() {
        String fromEnv = StringUtils.firstNonBlank(System.getenv("HOSTNAME"), System.getenv("COMPUTERNAME"));
        if (fromEnv != null) {
            return fromEnv;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return null;
        }
    }
}
