package org.apache.unomi.api;

/**
 * Information about a running server, as a bundle watcher reports it.
 */
public class ServerInfo {
}
