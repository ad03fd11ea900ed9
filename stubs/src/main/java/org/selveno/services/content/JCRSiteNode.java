// Stand-in for the CMS platform's content repository, which can't be had here: a site node, whose name is its key.
package org.selveno.services.content;

public class JCRSiteNode extends JCRNodeWrapper {

    JCRSiteNode(JCRNodeWrapper parent, String name) {
        super(parent, name);
    }

    public String getSiteKey() {
        return getName();
    }
}
