// Replacement for the es.consum.mdm helper library, which no registry serves.
package es.consum.mdm.utils.exceptions;

/**
 * The broker answered, but refused what was sent.
 */
public class PropagationFailedException extends Exception {

    public PropagationFailedException(String message) {
        super(message);
    }
}
