package com.draroto.lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one logger of the library classes.
 */
public class LoggerConfig {

    private static final Logger logger = LoggerFactory.getLogger("com.draroto");

    public static Logger getLogger() {
        return logger;
    }
}
