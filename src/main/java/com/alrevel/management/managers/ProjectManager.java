package com.alrevel.management.managers;

import com.alrevel.management.types.Project;

import java.util.List;

/**
 * Abstract project store. remove returns the manager rather than the project, so several removals
 * can be chained. persist returns the project instead.
 */
public abstract class ProjectManager {
	/**
	 * Returns a list of all projects.
	 * @return  The list of projects.
	 */
	public abstract List<Project>   list          ();
	
	/**
	 * Returns the project with the given id.
	 * @param id  The id of the project.
	 * @return  The project.
	 */
	public abstract Project         get           (int id);
	
	/**
	 * Persists the given project to the collection.
	 * @param project  The project to persist.
	 * @return  The persisted project.
	 */
	public abstract Project         persist       (Project project);
	
	/**
	 * Removes a project from the collection.
	 * @param project  The project to remove.
	 * @return  The ProjectManager object.
	 */
	public abstract ProjectManager  remove        (Project project);
	
	/**
	 * Counts the number of transactions in a project.
	 * @param project  The project to count transactions in.
	 * @return  The number of transactions.
	 */
	public abstract int             numTransactions(Project project);
}
