/*
 * Identity NameConverter: both methods return the given name unchanged, including null.
 */
package com.callavel.d2o.config;

import com.callavel.d2o.NameConverter;

public final class DefaultNameConverter implements NameConverter {

	@Override
	public String columnToRelation(String name) {
		return name;
	}

	@Override
	public String tableToConcept(String name) {
		return name;
	}

}
