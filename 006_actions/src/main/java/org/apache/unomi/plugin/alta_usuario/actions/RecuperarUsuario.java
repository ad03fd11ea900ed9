/*
 * Unomi action that finds or creates the profile behind an event and pushes that profile's
 * properties to a broker. Execution runs in three stages: load the mapped properties, resolve the
 * profile through ProfileUtils, then send a PUT through PropagationUtilsV2 keyed by the profile's
 * item id. The return code tells Unomi the outcome: NO_CHANGE when the profile cannot be resolved,
 * PROFILE_UPDATED after a successful send, ERROR when the send fails.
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

public class RecuperarUsuario implements ActionExecutor {
    private static final Logger logger = LoggerFactory.getLogger(RecuperarUsuario.class.getName());

    /**
     * Set only through the setters below; execute passes both fields straight into ProfileUtils,
     * so the setters must run before any event is handled.
     */
    private ProfileService profileService;
    private PersistenceService persistenceService;

    @Override
    public int execute(Action action, Event event) {

        logger.info("--------------------------------------------------------------------------------------------------------------------------");
        logger.info("Se ha lanzado el evento recuperarUsuario");
        logger.info("--------------------------------------------------------------------------------------------------------------------------");

        //Creamos el objeto que contiene las propiedades mapeadas
        MdmProperties properties = MdmPropertiesUtils.initializePropertiesImport();
        //Creamos el objeto ProfileUtils
        ProfileUtils profileUtils = new ProfileUtils(profileService, event.getScope(), persistenceService, properties);
        //Creamos o cargamos el perfil correspondiente al evento
        try{
            profileUtils.findOrCreateProfile(event, Boolean.FALSE);
        } catch (NotIdentifiableException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Identification or hashing failures stop here, before any profile is read or anything
            // is sent to the broker.
            return EventService.NO_CHANGE;
        }

        //Obtenemos el ID del perfil encontrado/creado
        String id = profileUtils.getProfile().getItemId();
        //Creamos el objeto PropagationutilsV2
        PropagationUtilsV2 propagationUtils = new PropagationUtilsV2(properties, event.getScope());
        // The new-profile flag only picks the log message; new and existing profiles both take the
        // same propagation path below.
        if(Boolean.TRUE.equals(profileUtils.getIsNewProfile())){
            logger.info("ES UN NUEVO PERFIL");
        }else{
            logger.info("NO ES UN NUEVO PERFIL");
        }


        //Propagamos el perfil encontrado/creado con el objeto propagationutils
        try {
            // The payload combines the profile's properties with its identification attributes,
            // and the PUT is keyed by the id read above.
            String propagationData = profileUtils.getPropertiesWithIdentificationAttributes(profileUtils.getProfile().getProperties());
            propagationUtils.sendPUTToBroker(propagationData, id );
            //Si se ha propagado correctamente el perfil, indicamos que se ha producido un cambio en el perfil
            return EventService.PROFILE_UPDATED;
        } catch (PropagationFailedException | IOException e) {
            // Broker and I/O failures are logged rather than rethrown, so execution falls through
            // to the ERROR return.
            logger.error("Error durante el envío al broker: {0}", e);
        }

        // Reached only when propagation threw.
        return EventService.ERROR;
    }

    public void setProfileService(ProfileService profileService) {
        this.profileService = profileService;
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }
}
