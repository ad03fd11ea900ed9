// Replacement for the es.consum.mdm helper library, which no registry serves.
package es.consum.mdm.utils;

import es.consum.mdm.enums.MdmLogLevel;

import org.slf4j.Logger;

public final class LoggerUtils {

    private LoggerUtils() {
    }

    public static void createLog(Logger logger, String message, MdmLogLevel level) {
        if (level == MdmLogLevel.DEBUG) {
            logger.debug(message);
        } else {
            logger.info(message);
        }
    }
}
