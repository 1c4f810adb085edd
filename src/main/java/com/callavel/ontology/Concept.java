package com.callavel.ontology;

/**
 * 概念
 */

public class Concept {
}
