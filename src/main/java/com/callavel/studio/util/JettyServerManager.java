/*
 * Declares a class with no fields or methods.
 */
package com.callavel.studio.util;

public class JettyServerManager {
}
