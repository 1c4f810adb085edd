/*
 * Runtime-retained field annotation naming the kind of model element the field refers to, so it
 * can be read through reflection.
 */
package com.callavel.design.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记引用其他模型元素的字段，refType为被引用元素的种类：CONCEPT、RELATION、ACTION
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ValidateConfig {
	String refType();
}
