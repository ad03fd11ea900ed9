// Stand-in for the CMS platform's content repository, which can't be had here: a session on one workspace's tree.
// Changes go straight into the shared tree, so save has nothing left to write.
package org.selveno.services.content;

import javax.jcr.RepositoryException;

public class JCRSessionWrapper {

    private final JCRNodeWrapper root;

    JCRSessionWrapper(JCRNodeWrapper root) {
        this.root = root;
    }

    /** @param path an absolute path such as /sites/mySite */
    public JCRNodeWrapper getNode(String path) throws RepositoryException {
        JCRNodeWrapper node = root;
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                node = node.getNode(name);
            }
        }
        return node;
    }

    public void save() {
    }
}
