package org.apache.unomi.api.actions;

import org.apache.unomi.api.Event;

/**
 * Runs an action for an event and tells what changed.
 */
public interface ActionExecutor {

    int execute(Action action, Event event);
}
