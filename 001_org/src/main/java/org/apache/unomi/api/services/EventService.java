package org.apache.unomi.api.services;

/**
 * What an action executor returns about the change it made.
 */
public interface EventService {

    int NO_CHANGE = 0;

    int ERROR = 1;

    int PROFILE_UPDATED = 4;
}
