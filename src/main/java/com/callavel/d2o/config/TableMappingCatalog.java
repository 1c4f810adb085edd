/*
 * Modes for how a table's rows map to concepts or to a relation.
 */
package com.callavel.d2o.config;

public enum TableMappingCatalog {
	OneToOneConcept, OneToManyConcept, ManyToOneConcept, OneToRelation
}
