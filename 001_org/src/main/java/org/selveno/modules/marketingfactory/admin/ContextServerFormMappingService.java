package org.selveno.modules.marketingfactory.admin;

import java.io.IOException;

/**
 * Form mappings, kept as rules on a site's context server.
 */
public interface ContextServerFormMappingService {

    String getFormMapping(String siteKey, String formMappingID) throws IOException;

    boolean saveFormMapping(String siteKey, String json) throws IOException;

    boolean deleteFormMapping(String siteKey, String formMappingID) throws IOException;
}
