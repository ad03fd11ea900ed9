// Replacement for the es.consum.mdm helper library, which no registry serves: the log levels its callers use.
package es.consum.mdm.enums;

public enum MdmLogLevel {
    DEBUG, INFO
}
