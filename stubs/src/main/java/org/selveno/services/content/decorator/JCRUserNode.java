// Stand-in for the CMS platform, which can't be had here: a user, holding the permissions that it was given.
package org.selveno.services.content.decorator;

import java.util.Set;

public class JCRUserNode {

    private final Set<String> permissions;

    public JCRUserNode(String... permissions) {
        this.permissions = Set.of(permissions);
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }
}
