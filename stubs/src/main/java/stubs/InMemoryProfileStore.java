// Stand-in for the host program that loads the profile actions: its profile and persistence services,
// kept in memory. The host hands the same store to an action as both services.
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.unomi.api.Profile;
import org.apache.unomi.api.services.ProfileService;
import org.apache.unomi.persistence.spi.PersistenceService;

public class InMemoryProfileStore implements ProfileService, PersistenceService {

    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();

    @Override
    public Profile save(Profile profile) {
        profiles.put(profile.getItemId(), copy(profile));
        return profile;
    }

    @Override
    public <T> T load(String itemId, Class<T> clazz) {
        Profile profile = profiles.get(itemId);
        return profile == null ? null : clazz.cast(copy(profile));
    }

    /** What is stored, for the host that prints it. */
    public List<Profile> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    private static Profile copy(Profile profile) {
        Profile copy = new Profile(profile.getItemId());
        copy.getProperties().putAll(profile.getProperties());
        return copy;
    }
}
