/*
 * Base for typed queries over Persistable entities: subclasses chain Criterion objects with or and
 * and, then run them with listResults, uniqueResult or count. Static helpers use reflection to
 * name the queryable properties: they read the class-level Aliases annotation, cached per class,
 * and walk ORMLite DatabaseField fields, foreign fields and MappedSuperclass parents.
 */
package com.alrevel.management.querying;

import com.alrevel.management.annotations.Alias;
import com.alrevel.management.annotations.Aliases;
import com.alrevel.management.annotations.MappedSuperclass;
import com.alrevel.management.types.Persistable;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Criteria<T extends Persistable> {
	/**
	 * Holds one Alias array per entity class, or an empty array when the class has no Aliases
	 * annotation, so each class is reflected on only once.
	 */
	private static final Map<Class, Alias[]> ALIAS_CACHE      = new HashMap<>();
	
	protected final      Alias[]             aliases;
	protected final      Class<T>            tClass;
	
	public Criteria(Class<T> tClass) {
		this.tClass  = tClass;
		this.aliases = getAliases(tClass);
	}
	
	public abstract Criteria<T>  or         (Criterion addedCriterion);
	public abstract Criteria<T>  and        (Criterion addedCriterion);
	
	public abstract List<T>      listResults();
	public abstract T            uniqueResult();
	public abstract long         count      ();
	
	protected static Alias[]     getAliases (Class<?> entityClass) {
		if (ALIAS_CACHE.containsKey(entityClass)) {
			return ALIAS_CACHE.get(entityClass);
		} else {
			final Aliases  as = entityClass.getAnnotation(Aliases.class);
			final Alias[] aal = (as != null) ? as.value() : new Alias[0];
			ALIAS_CACHE.put(entityClass, aal);
			return aal;
		}
	}
	
	/**
	 * Returns the alias of the first Alias whose property matches, or null. For Diffuser,
	 * getAlias(Diffuser.class, "dimensions.shape") gives "shape". getProperty works the other way
	 * round, so "name" maps to "model.name".
	 */
	public static String  getAlias   (Class<?> entityClass, String property) {
		for (final Alias a : getAliases(entityClass)) {
			if (a.property().equals(property)) {
				return a.alias();
			}
		}
		return null;
	}
	
	public static String  getProperty(Class<?> entityClass, String alias) {
		for (final Alias a : getAliases(entityClass)) {
			if (a.alias().equals(alias)) {
				return a.property();
			}
		}
		return null;
	}
	
	/**
	 * Looks only at fields declared on this class itself, so an inherited field gives false.
	 */
	public static boolean hasField   (Class<?> entityClass, String property) {
		try {
			entityClass.getDeclaredField(property);
			return true;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}
	
	/**
	 * Returns the direct superclass only when it carries MappedSuperclass and is a Persistable. In
	 * every other case, including a class with no superclass, it returns null.
	 */
	public static Class<? extends Persistable> getMappedSuperClass(Class<?> entityClass) {
		final Class<?> superClass = entityClass.getSuperclass();
		final MappedSuperclass ms = (superClass != null) ? superClass.getAnnotation(MappedSuperclass.class) : null;
		return (ms != null && Persistable.class.isAssignableFrom(superClass)) ? superClass.asSubclass(Persistable.class) : null;
	}
	
	/**
	 * Gathers each DatabaseField field's name, any field-level alias, the class-level aliases and
	 * a mapped superclass's properties, which are added without a prefix. The Set drops
	 * duplicates.
	 */
	public static Set<String> findProperties(Class<?> entityClass) {
		Set<String> properties = new HashSet<>();
		for (Field field : entityClass.getDeclaredFields()) {
			DatabaseField i = field.getAnnotation(DatabaseField.class);
			if (i != null) {
				Alias a = field.getAnnotation(Alias.class);
				
				Class<?> type = field.getType();
				if (a != null) {
					properties.add(a.alias());
				}
				
				// Foreign fields recurse into the field's type and prefix each result with the
				// field name, so a foreign field model whose type declares name yields model.name.
				if (i.foreign()) {
					for (String inner : findProperties(type)) {
						properties.add(field.getName() + "." + inner);
					}
				}
				
				properties.add(field.getName());
			}
		}
		for (Alias a : getAliases(entityClass)) {
			properties.add(a.alias());
		}
		
		Class<? extends Persistable> superClass = getMappedSuperClass(entityClass);
		if (superClass != null) {
			properties.addAll(findProperties(superClass));
		}
		
		return properties;
	}
	
	/**
	 * Builds Criteria for the bound class. The second query form also takes a Long limit.
	 */
	public static abstract class Factory<T extends Persistable> {
		protected final Class<T> tClass;
		
		public Factory(Class<T> tClass) {
			this.tClass = tClass;
		}
		
		public abstract Criteria<T> query(Criterion addedCriterion);
		public abstract Criteria<T> query(Criterion addedCriterion, Long limit);
	}
}
