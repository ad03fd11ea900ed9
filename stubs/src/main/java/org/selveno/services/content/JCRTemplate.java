// Stand-in for the CMS platform's content repository, which can't be had here: the entry point to its sessions.
package org.selveno.services.content;

public class JCRTemplate {

    private static final JCRTemplate INSTANCE = new JCRTemplate();

    private final JCRSessionFactory sessionFactory = new JCRSessionFactory();

    public static JCRTemplate getInstance() {
        return INSTANCE;
    }

    public JCRSessionFactory getSessionFactory() {
        return sessionFactory;
    }
}
