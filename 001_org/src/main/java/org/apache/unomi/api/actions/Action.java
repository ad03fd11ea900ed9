package org.apache.unomi.api.actions;

/**
 * An action of a rule, handed to the executor that runs it.
 */
public class Action {
}
