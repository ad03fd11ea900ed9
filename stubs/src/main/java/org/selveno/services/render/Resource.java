// Stand-in for the CMS platform, which can't be had here: the content node that a request addresses.
package org.selveno.services.render;

import org.selveno.services.content.JCRNodeWrapper;

public class Resource {

    private final JCRNodeWrapper node;

    public Resource(JCRNodeWrapper node) {
        this.node = node;
    }

    public JCRNodeWrapper getNode() {
        return node;
    }
}
