package com.alrevel.management.managers;

import com.alrevel.management.types.Project;

/**
 * Each call returns a manager bound to the given project.
 */
public interface TransactionManagerFactory {
	/**
	 * Generates a new transaction manager for a project.
	 * @param project The project to which the transaction manager is bound.
	 * @return The new transaction manager.
	 */
	TransactionManager  newInstance(Project project);
}
