/*
 * Declares saving a profile, which hands a profile back.
 */
package org.apache.unomi.api.services;

import org.apache.unomi.api.Profile;

/**
 * Stores profiles.
 */
public interface ProfileService {

    Profile save(Profile profile);
}
