// Replacement for the es.consum.mdm helper library, which no registry serves.
package es.consum.mdm.utils.model.properties;

import java.util.List;

/**
 * The settings of the profile helpers: where the broker is, and which event properties identify a person.
 */
public class MdmProperties {

    private final String brokerUrl;

    private final List<String> identificationAttributes;

    public MdmProperties(String brokerUrl, List<String> identificationAttributes) {
        this.brokerUrl = brokerUrl;
        this.identificationAttributes = identificationAttributes;
    }

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public List<String> getIdentificationAttributes() {
        return identificationAttributes;
    }
}
