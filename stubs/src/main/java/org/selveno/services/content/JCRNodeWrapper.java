// Stand-in for the CMS platform's content repository, which can't be had here: a node of an in-memory tree,
// with its child nodes, its string properties and an identifier.
package org.selveno.services.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.PathNotFoundException;

public class JCRNodeWrapper {

    /** The node type that makes a site node. */
    public static final String SITE_TYPE = "jnt:virtualsite";

    private final JCRNodeWrapper parent;

    private final String name;

    private final String identifier = UUID.randomUUID().toString();

    private final Map<String, JCRNodeWrapper> children = new LinkedHashMap<>();

    private final Map<String, String> properties = new LinkedHashMap<>();

    JCRNodeWrapper(JCRNodeWrapper parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public synchronized JCRNodeWrapper addNode(String childName, String type) {
        JCRNodeWrapper child = SITE_TYPE.equals(type) ? new JCRSiteNode(this, childName) : new JCRNodeWrapper(this, childName);
        children.put(childName, child);
        return child;
    }

    public synchronized boolean hasNode(String childName) {
        return children.containsKey(childName);
    }

    public synchronized JCRNodeWrapper getNode(String childName) throws PathNotFoundException {
        JCRNodeWrapper child = children.get(childName);
        if (child == null) {
            throw new PathNotFoundException(childName + " under " + name);
        }
        return child;
    }

    public synchronized List<JCRNodeWrapper> getNodes() {
        return new ArrayList<>(children.values());
    }

    public synchronized void setProperty(String propertyName, String value) {
        properties.put(propertyName, value);
    }

    /** @return the property's value, or null when it is not set */
    public synchronized String getPropertyAsString(String propertyName) {
        return properties.get(propertyName);
    }

    /** @return the site that this node belongs to, or null outside any site */
    public JCRSiteNode getResolveSite() {
        JCRNodeWrapper node = this;
        while (node != null && !(node instanceof JCRSiteNode)) {
            node = node.parent;
        }
        return (JCRSiteNode) node;
    }
}
