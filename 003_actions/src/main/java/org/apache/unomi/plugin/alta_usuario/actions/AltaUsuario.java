/*
 * Handles an event by finding or creating the profile that matches it, copying the event's
 * properties onto that profile and saving it, then posting the profile data to a broker. Each call
 * loads its configuration afresh, and the event's scope is given to both the profile helper and
 * the propagation helper. Both services must be set through the setters before execute runs. The
 * result is NO_CHANGE when the profile cannot be resolved, ERROR when the broker send fails, and
 * PROFILE_UPDATED otherwise.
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
import java.util.Map;

import org.apache.unomi.api.Event;
import org.apache.unomi.api.actions.Action;
import org.apache.unomi.api.actions.ActionExecutor;
import org.apache.unomi.api.services.EventService;
import org.apache.unomi.api.services.ProfileService;
import org.apache.unomi.persistence.spi.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AltaUsuario implements ActionExecutor {

	private static final Logger logger = LoggerFactory.getLogger(AltaUsuario.class.getName());

	private ProfileService profileService;

	private PersistenceService persistenceService;

	@Override
	public int execute(Action action, Event event) {

		logger.info(
				"--------------------------------------------------------------------------------------------------------------------------");
		logger.info("Se ha lanzado el evento altaUsuario");
		logger.info(
				"--------------------------------------------------------------------------------------------------------------------------");

		// Se recupera la configuración para el scope de la app
		MdmProperties properties = MdmPropertiesUtils.initializePropertiesImport();

		// Se obtiene el scope para las notificaciones
		String appOrigen = event.getScope();

		// Se crea el objeto ProfileUtils con el scope de la app
		ProfileUtils profileUtils = new ProfileUtils(profileService, appOrigen, persistenceService, properties);

		try {
			// This must run first, since populateProfile and saveProfile work on the profile it
			// sets inside profileUtils; when it fails, the method returns before anything is
			// written.
			profileUtils.findOrCreateProfile(event, Boolean.FALSE);

		} catch (NotIdentifiableException | NoSuchAlgorithmException |

				UnsupportedEncodingException e) {

			// Sin cambios
			return EventService.NO_CHANGE;
		}

		Map<String, Object> eventPropertiesMap = event.getProperties();
		profileUtils.populateProfile(eventPropertiesMap);

		// The save happens before propagation, so a failed broker send still leaves the stored
		// profile updated even though ERROR is returned.
		profileUtils.saveProfile();

		// Se crea el objeto de propagación
		PropagationUtilsV2 propagationUtilsV2 = new PropagationUtilsV2(properties, appOrigen);

		// Logs de información de si se ha creado el perfil o no.
		if (Boolean.TRUE.equals(profileUtils.getIsNewProfile())) {
			logger.info("NO EXISTIA EL PERFIL");
		} else {
			logger.info("YA EXISTIA EL PERFIL");
		}
		try {
			// Properties are read back from the saved profile, so the posted data includes the
			// values merged in from the event.
			String propagationData = profileUtils.getPropertiesWithIdentificationAttributes(
					profileUtils.getProfile().getProperties());
			propagationUtilsV2.sendPOSTToBroker(propagationData);
		} catch (PropagationFailedException | IOException e) {
			logger.error("Error durante el envío al broker: {0}", e);
			return EventService.ERROR;
		}

		return EventService.PROFILE_UPDATED;

	}

	/**
	 * ProfileUtils receives whatever this field holds when execute runs, so it must be set first.
	 */
	public void setProfileService(ProfileService profileService) {
		this.profileService = profileService;
	}

	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

}
