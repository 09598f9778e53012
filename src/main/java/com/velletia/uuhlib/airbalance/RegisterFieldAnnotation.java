package com.velletia.uuhlib.airbalance;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//This is used for field descriptions on objects
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD } )
public @interface RegisterFieldAnnotation {
	// Kept at runtime so it can be read by reflection on fields.
	String fieldName();
}
