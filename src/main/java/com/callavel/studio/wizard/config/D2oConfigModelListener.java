/*
 * Subinterface of ModelListener that adds no methods of its own.
 */
package com.callavel.studio.wizard.config;

public interface D2oConfigModelListener extends ModelListener {

}
