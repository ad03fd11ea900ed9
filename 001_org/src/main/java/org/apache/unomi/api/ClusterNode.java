package org.apache.unomi.api;

/**
 * A node of the context server's cluster, as its cluster endpoint describes it.
 */
public class ClusterNode {

    private String publicHostAddress;

    private String secureHostAddress;

    public String getPublicHostAddress() {
        return publicHostAddress;
    }

    public void setPublicHostAddress(String publicHostAddress) {
        this.publicHostAddress = publicHostAddress;
    }

    public String getSecureHostAddress() {
        return secureHostAddress;
    }

    public void setSecureHostAddress(String secureHostAddress) {
        this.secureHostAddress = secureHostAddress;
    }
}
