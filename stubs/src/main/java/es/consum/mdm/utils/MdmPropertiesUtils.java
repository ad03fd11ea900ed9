// Replacement for the es.consum.mdm helper library, which no registry serves.
package es.consum.mdm.utils;

import es.consum.mdm.utils.model.properties.MdmProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

public final class MdmPropertiesUtils {

    public static final String BROKER_URL = "mdm.broker.url";

    public static final String IDENTIFICATION_ATTRIBUTES = "mdm.identification.attributes";

    private MdmPropertiesUtils() {
    }

    /**
     * Reads mdm.properties from the classpath; a system property of the same name overrides each value.
     */
    public static MdmProperties initializePropertiesImport() {
        Properties file = new Properties();
        try (InputStream in = MdmPropertiesUtils.class.getResourceAsStream("/mdm.properties")) {
            file.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String brokerUrl = System.getProperty(BROKER_URL, file.getProperty(BROKER_URL));
        String attributes = System.getProperty(IDENTIFICATION_ATTRIBUTES, file.getProperty(IDENTIFICATION_ATTRIBUTES));
        return new MdmProperties(brokerUrl, Arrays.asList(attributes.split("\\s*,\\s*")));
    }
}
