/*
 * Handles a user-modification event by finding the event's profile, copying the event properties
 * onto it and saving it. It then sends those properties, plus identification attributes, to a
 * broker as a PUT keyed by the profile's item id. The returned code reports to Unomi whether the
 * profile was updated, left alone or the broker send failed. Both services must be set through the
 * setters before execute is called.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import es.consum.mdm.utils.MdmPropertiesUtils;
import es.consum.mdm.utils.ProfileUtils;
import es.consum.mdm.utils.PropagationUtilsV2;
import es.consum.mdm.utils.exceptions.NotIdentifiableException;
import es.consum.mdm.utils.exceptions.PropagationFailedException;
import es.consum.mdm.utils.model.properties.MdmProperties;

import java.io.IOException;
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

public class ModificarUsuario implements ActionExecutor{
    private static final Logger logger = LoggerFactory.getLogger(ModificarUsuario.class.getName());

    private ProfileService profileService;

    private PersistenceService persistenceService;

    @Override
    public int execute(Action action, Event event) {
        logger.info("--------------------------------------------------------------------------------------------------------------------------");
        logger.info("Se ha lanzado el evento modificarUsuario");
        logger.info("--------------------------------------------------------------------------------------------------------------------------");

        // Loaded on every event and shared by the profile helper and the broker helper, so both
        // use the same configuration.
        MdmProperties properties = MdmPropertiesUtils.initializePropertiesImport();

        ProfileUtils profileUtils = new ProfileUtils(this.profileService, event.getScope(),this.persistenceService, properties);

        try {
            profileUtils.findOrCreateProfile(event, Boolean.FALSE);
        } catch (NotIdentifiableException|NoSuchAlgorithmException|UnsupportedEncodingException e) {
            // If the profile cannot be identified, or hashing or encoding fails, nothing is saved
            // or sent.
            return EventService.NO_CHANGE;
        }

        profileUtils.populateProfile(event.getProperties());

        // The save happens before propagation, so a broker failure returns ERROR while the local
        // profile change stays persisted.
        profileUtils.saveProfile();

        //id de perfil
        String id = profileUtils.getProfile().getItemId();

        //Configuramos y llamamos a broker.
        PropagationUtilsV2 propagationUtils = new PropagationUtilsV2(properties, event.getScope());
        try{
            //Generamos json con las propiedades del evento y los atributos de identificación
            String propagationData  = profileUtils.getPropertiesWithIdentificationAttributes(event.getProperties());
            // The Unomi item id travels with the payload so the broker can address the same
            // profile.
            propagationUtils.sendPUTToBroker(propagationData,id);
        }catch(PropagationFailedException | IOException e){
            logger.error("Error durante el envío al broker: ", e);
            return EventService.ERROR;
        }

        // Reached only when both the save and the broker send completed without exception.
        return EventService.PROFILE_UPDATED;
    }

    public void setProfileService(ProfileService profileService) {
        this.profileService = profileService;
    }

    public void setPersistenceService(PersistenceService persistenceService) {this.persistenceService = persistenceService;}
}
