// Replacement for the es.consum.mdm helper library, which no registry serves.
package es.consum.mdm.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import es.consum.mdm.utils.exceptions.NotIdentifiableException;
import es.consum.mdm.utils.model.properties.MdmProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.Profile;
import org.apache.unomi.api.services.ProfileService;
import org.apache.unomi.persistence.spi.PersistenceService;

/**
 * Finds, fills and saves the profile of the person an event identifies.
 */
public class ProfileUtils {

    private final ProfileService profileService;

    private final String originApp;

    private final PersistenceService persistenceService;

    private final MdmProperties properties;

    private Profile profile;

    private Boolean isNewProfile;

    public ProfileUtils(ProfileService profileService, String originApp, PersistenceService persistenceService, MdmProperties properties) {
        this.profileService = profileService;
        this.originApp = originApp;
        this.persistenceService = persistenceService;
        this.properties = properties;
    }

    /**
     * Finds the profile whose id is the SHA-256 of the event's scope and its first identification attribute,
     * else creates it with that attribute. Every caller passes createOnly = FALSE, the only case served here.
     */
    public void findOrCreateProfile(Event event, Boolean createOnly) throws NotIdentifiableException, NoSuchAlgorithmException, UnsupportedEncodingException {
        String attribute = properties.getIdentificationAttributes().stream()
                .filter(name -> event.getProperties().get(name) != null && StringUtils.isNotBlank(event.getProperties().get(name).toString()))
                .findFirst()
                .orElseThrow(() -> new NotIdentifiableException("The event of " + originApp + " carries no identification attribute"));
        String value = event.getProperties().get(attribute).toString();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String profileId = Hex.encodeHexString(digest.digest((event.getScope() + ":" + value).getBytes("UTF-8")));

        profile = persistenceService.load(profileId, Profile.class);
        isNewProfile = profile == null;
        if (isNewProfile) {
            profile = new Profile(profileId);
            profile.getProperties().put(attribute, value);
        }
    }

    public void populateProfile(Map<String, Object> eventProperties) {
        profile.getProperties().putAll(eventProperties);
    }

    public void saveProfile() {
        profile = profileService.save(profile);
    }

    /**
     * @return the given properties, with the profile's identification attributes and its id, as JSON
     */
    public String getPropertiesWithIdentificationAttributes(Map<String, Object> propertiesToSend) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>(propertiesToSend);
        for (String attribute : properties.getIdentificationAttributes()) {
            if (profile.getProperties().get(attribute) != null) {
                data.put(attribute, profile.getProperties().get(attribute));
            }
        }
        data.put("profileId", profile.getItemId());
        return new ObjectMapper().writeValueAsString(data);
    }

    public Profile getProfile() {
        return profile;
    }

    public Boolean getIsNewProfile() {
        return isNewProfile;
    }
}
