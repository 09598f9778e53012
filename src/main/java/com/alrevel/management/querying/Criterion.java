/*
 * One query condition made of a Restriction, a property name and its values. eq wraps its single
 * value in a one-element array. wildcard has a null property and an empty values array, because it
 * passes no varargs.
 */
package com.alrevel.management.querying;

import java.util.Arrays;

public class Criterion {
	public final Object[]     values;
	public final String       property;
	public final Restriction  restriction;
	
	public Criterion(Restriction restriction, String property, Object... values) {
		this.values      = values;
		this.property    = property;
		this.restriction = restriction;
	}
	
	public static Criterion eq(String property, Object value) {
		return new Criterion(Restriction.EQ, property, value);
	}
	
	public static Criterion wildcard() {
		return new Criterion(Restriction.WILDCARD, null);
	}
	
	@Override
	public String toString() {
		return "Criterion{" +
						"property='"    + property    + '\'' +
						", values="     + Arrays.toString(values) +
						", restriction=" + restriction +
						'}';
	}
}
