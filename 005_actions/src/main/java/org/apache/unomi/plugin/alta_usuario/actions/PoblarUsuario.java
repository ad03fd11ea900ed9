/*
 * Unomi action executor that resolves the profile behind an event, copies the event's properties
 * onto it and saves it. The container injects the profile and persistence services through the
 * setters. Both must be set before execute runs, because execute hands them to the profile helper.
 * Execute reports NO_CHANGE when the profile cannot be resolved, and PROFILE_UPDATED otherwise.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import es.consum.mdm.enums.MdmLogLevel;
import es.consum.mdm.utils.LoggerUtils;
import es.consum.mdm.utils.MdmPropertiesUtils;
import es.consum.mdm.utils.ProfileUtils;
import es.consum.mdm.utils.exceptions.NotIdentifiableException;
import es.consum.mdm.utils.model.properties.MdmProperties;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.unomi.api.Event;
import org.apache.unomi.api.actions.Action;
import org.apache.unomi.api.actions.ActionExecutor;
import org.apache.unomi.api.services.EventService;
import org.apache.unomi.api.services.ProfileService;
import org.apache.unomi.persistence.spi.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoblarUsuario implements ActionExecutor {

    private static final Logger logger = LoggerFactory.getLogger(PoblarUsuario.class.getName());

    private ProfileService profileService;

    private PersistenceService persistenceService;



    @Override
    public int execute(Action action, Event event) {
        logger.info("--------------------------------------------------------------------------------------------------------------------------");
        logger.info("Se ha lanzado el evento poblarUsuario");
        logger.info("--------------------------------------------------------------------------------------------------------------------------");
        // Properties are loaded again on every execution rather than cached in a field.
        MdmProperties properties = MdmPropertiesUtils.initializePropertiesImport();

        // A new helper is built for each event and bound to the event's scope. The calls below
        // take no profile argument, so they act on whatever this helper resolves.
        ProfileUtils profileUtils = new ProfileUtils(profileService, event.getScope(), persistenceService, properties);
        LoggerUtils.createLog(logger, "El originApp es: " + event.getScope(), MdmLogLevel.INFO);
        try {
            // This lookup must come first, because populating and saving depend on the profile it
            // finds or creates.
            profileUtils.findOrCreateProfile(event, Boolean.FALSE);
        } catch (NotIdentifiableException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Profile could not be resolved: report no change
            return EventService.NO_CHANGE;
        }

        profileUtils.populateProfile(event.getProperties());
        profileUtils.saveProfile();
        LoggerUtils.createLog(logger, "Profile del usuario actualizado", MdmLogLevel.DEBUG);
        // This is reported after any successful lookup, even when the event carried no properties
        // to copy.
        return EventService.PROFILE_UPDATED;

    }

    public void setProfileService(ProfileService profileService) {
        this.profileService=profileService;
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService=persistenceService;
    }


}
