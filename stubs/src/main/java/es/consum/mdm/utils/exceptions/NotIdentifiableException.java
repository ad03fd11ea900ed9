// Replacement for the es.consum.mdm helper library, which no registry serves.
package es.consum.mdm.utils.exceptions;

/**
 * The event carries none of the identification attributes, so no profile can be found for it.
 */
public class NotIdentifiableException extends Exception {

    public NotIdentifiableException(String message) {
        super(message);
    }
}
