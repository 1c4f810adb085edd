/*
 * Supplies a log4j LoggerFactory that returns null for every requested logger name.
 */
package com.callavel.studio.util;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class Lf implements LoggerFactory {  
    @Override  
    public Logger makeNewLoggerInstance(String name) {  
        return null;
    }  
}
