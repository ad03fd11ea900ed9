// Stand-in for the CMS platform's content repository, which can't be had here: one in-memory tree per workspace
// ("default", "live", ...), shared by the whole JVM, each with a /sites folder.
package org.selveno.services.content;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JCRSessionFactory {

    private final Map<String, JCRNodeWrapper> workspaces = new ConcurrentHashMap<>();

    public JCRSessionWrapper getCurrentSystemSession(String workspace, Locale locale, Locale fallbackLocale) {
        return new JCRSessionWrapper(workspaces.computeIfAbsent(workspace, name -> {
            JCRNodeWrapper root = new JCRNodeWrapper(null, "");
            root.addNode("sites", "jnt:virtualsitesFolder");
            return root;
        }));
    }
}
