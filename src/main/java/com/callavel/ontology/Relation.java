package com.callavel.ontology;

/**
 * 某抽象概念的关联关系
 */

public class Relation {
}
