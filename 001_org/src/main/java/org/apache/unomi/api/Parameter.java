/*
 * Holds one parameter definition's id, type, multivalued flag and default value, marked as a JAXB
 * root element; only the default value can be set, and the deprecated filter setter ignores its
 * argument.
 */
package org.apache.unomi.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Defines a condition or action parameter.
 *
 */
@XmlRootElement
public class Parameter {

    String id;

    String type;

    /**
     * False unless set otherwise.
     */
    boolean multivalued = false;


    /**
     * Stays null until setDefaultValue is called.
     */
    String defaultValue = null;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public boolean isMultivalued() {
        return multivalued;
    }
    
    /**
     * @param choiceListInitializerFilter not used
     */
    @Deprecated
    public void setChoiceListInitializerFilter(String choiceListInitializerFilter) {
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
