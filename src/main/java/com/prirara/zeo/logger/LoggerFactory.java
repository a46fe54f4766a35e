/*
 * Each getLogger call builds a new SimpleLoggerImpl for the class; nothing is cached.
 */
package com.prirara.zeo.logger;

public class LoggerFactory {

    public static Logger getLogger(Class clazz) {
        return new SimpleLoggerImpl(clazz);
    }

}
