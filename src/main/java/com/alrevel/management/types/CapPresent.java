/*
 * Persisted cap setting stored as a single string column, with four shared constants and a valueOf
 * that looks a value up by name through PersistableEnum. equals and hashCode use both the id and
 * the string, while matches compares only the string.
 */
package com.alrevel.management.types;

import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;

public class CapPresent extends PersistableEnum {
	
	public final static CapPresent OFF             = new CapPresent("OFF");
	public final static CapPresent CAP1            = new CapPresent("CAP1");
	public final static CapPresent CAP2            = new CapPresent("CAP2");
	public final static CapPresent ANY             = new CapPresent("ANY");
	
	public static final String     TAG = CapPresent.class.getSimpleName();
	
	@DatabaseField
	private String capPresent;
	
	public CapPresent() {}
	
	public CapPresent(String capPresent) {
		this.capPresent = capPresent;
	}
	
	public String getCapPresent() {
		return capPresent;
	}
	
	protected void setCapPresent(String capPresent) {
		this.capPresent = capPresent;
	}
	
	public static CapPresent valueOf(String name) {
		return valueOf(CapPresent.class, name);
	}
	
	@Override
	public String toString() {
		return "CapPresent{" +
						"id=" + getId() +
						", capPresent='" + capPresent + '\'' +
						'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		CapPresent that = (CapPresent) o;
		
		if (getId() != that.getId()) return false;
		return capPresent != null ? capPresent.equals(that.capPresent) : that.capPresent == null;
		
	}
	
	@Override
	public int hashCode() {
		int result = getId();
		result = 31 * result + (capPresent != null ? capPresent.hashCode() : 0);
		return result;
	}
	
	/**
	 * Ignores the id, so a row loaded from the database matches the constant with the same string
	 * even when their ids differ.
	 */
	@Override
	public boolean matches(Object other) {
		return other instanceof CapPresent && ((CapPresent) other).capPresent.equals(capPresent);
	}
	
	/**
	 * Returns an array as long as the input with the capPresent field in slot zero. Every other
	 * slot stays null, and so does slot zero if no field has that name.
	 */
	@Override
	public Field[] sortFields(Field[] fields) {
		Field[] out = new Field[fields.length];
		String[] props = {"capPresent"};
		for (int i = 0; i < props.length; i++) {
			for (Field f : fields) {
				if (f.getName().equals(props[i])) {
					out[i] = f;
				}
			}
		}
		return out;
	}
	
	
}
