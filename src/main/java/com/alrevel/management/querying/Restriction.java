/*
 * Kinds of condition a Criterion applies to its property.
 */
package com.alrevel.management.querying;

public enum Restriction {
	EQ, NONE, WILDCARD;
}
