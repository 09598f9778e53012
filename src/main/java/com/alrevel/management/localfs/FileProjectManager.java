/*
 * Stores each project as a JSON file through Jackson, named <id>.prj inside the folder that
 * VelletiaFileUtils gives for that id. A lookup that finds no file, or cannot parse one, returns a
 * new empty Project rather than null. Listing scans the subfolders of the projects folder. persist
 * gives a project without an id the next id after the highest one found. The constructor passes
 * the transaction manager factory to Project.setCachedFactory.
 */
package com.alrevel.management.localfs;

import com.alrevel.management.Log.Log;
import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.managers.TransactionManagerFactory;
import com.alrevel.management.types.Project;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileProjectManager extends ProjectManager {

    private static final String TAG = "FileProjectManager";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public FileProjectManager(TransactionManagerFactory delegate) {
        Project.setCachedFactory(delegate);
    }

    @Override
    public Project get(int id) {
        File folder = VelletiaFileUtils.getProjectFolder(id);
        File project = new File(folder, id + ".prj");
        // A missing file gives a blank Project, not null, so callers cannot detect absence by a
        // null check.
        if (!project.exists())
            return new Project();
        else
            return openFile(project);
    }

    public Project openFile(File file) {
        try {
            return MAPPER.readValue(file, Project.class);
        } catch (IOException e) {
            Log.e(TAG, "Could not open project file '" + file + ".'", e);
            // A parse error is logged and gives a blank Project, so list() includes a blank entry
            // for an unreadable file.
            return new Project();
        }
    }

    @Override
    public List<Project> list() {
        List<Project> projectList = new ArrayList<>();
        File[] files;
        // If the projects folder is null, this logs and returns an empty list.
        if (VelletiaFileUtils.PROJECTS_FOLDER != null) {
            files = VelletiaFileUtils.PROJECTS_FOLDER.listFiles();
        } else {
            Log.e(TAG, "VelletiaFileUtils.PROJECTS_FOLDER returned null.");
            return projectList;
        }

        // listFiles returns null when the path is not a readable directory. That case also yields
        // an empty list.
        if (files != null) {
            for (File folder :
                    files) {
                // Each project folder holds its project file named after the folder
                if (folder.isDirectory()) {
                    // For a folder named 12, this reads 12/12.prj.
                    File file = new File(folder, folder.getName() + ".prj");
                    if (file.exists()){
                        Project tmp = openFile(file);
                        projectList.add(tmp);
                    }
                }
            }
        }
        return projectList;
    }

    @Override
    public Project persist(Project item) {
        // Id 0 marks a new project, so a highest existing id of 7 gives it 8. A write error is
        // only logged, and the item comes back with its new id even if nothing was saved.
        if (item.getId() == 0)
            item.setId(VelletiaFileUtils.findLatestProjectId() + 1);
        File folder = VelletiaFileUtils.getProjectFolder(item.getId());
        File file = new File(folder, item.getId() + ".prj");
        try {
            MAPPER.writeValue(file, item);
        } catch (IOException e) {
            Log.e(TAG, "Could not save project, " + item.getId(), e);
        }
        return item;
    }

    /**
     * Deletes the project's whole folder, so the .trns files that the file transaction manager
     * saves there go with it. Whether deletion succeeded is not reported.
     */
    @Override
    public ProjectManager remove(Project item) {
        // Delete any accompanying files
        deleteRecursive(VelletiaFileUtils.getProjectFolder(item.getId()));
        return this;
    }

    private static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first, because File.delete does not remove a directory that still
        // has contents.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    @Override
    public int numTransactions(Project item) {
        File[] transactions = VelletiaFileUtils.getTransactions(item.getId());
        // A null array from getTransactions counts as zero transactions.
        return transactions == null ? 0 : transactions.length;
    }
}
