/*
 * Shows the projects that WebUtils loads, using ProjectsAdapter. onCreate registers the activity
 * as handler and starts the load; onProjectsLoaded fills the list on the UI thread, and
 * onRetreivalFailure toasts the failing type and message. Back opens TrunksMenu instead of
 * finishing.
 */
package com.alrevel.mobilemeter.airportal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Project;
import com.alrevel.mobilemeter.trunks.TrunksMenu;

import java.util.List;

public class ProjectsActivity extends AppCompatActivity
        implements WebUtils.WebHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);
        // The result arrives in onProjectsLoaded or onRetreivalFailure.
        WebUtils.getInstance().setHandler(this).loadProjects();
    }

    @Override
    public void onBackPressed() {
        // Since super is not called, this activity is not finished; TrunksMenu is started on top
        // of it.
        startActivity(new Intent(this, TrunksMenu.class));
    }

    @Override
    public void onProjectsLoaded(final List<? extends Project> projectList) {
        final ProjectsActivity self = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter is built for each load and replaces the list's previous one.
                ProjectsAdapter adapter = new ProjectsAdapter(self, R.layout.project_list_item, projectList);
                // The layout's list must use the android.R.id.list id.
                ListView listView = (ListView)findViewById(android.R.id.list);
                listView.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onRetreivalFailure(final String type, final Exception e) {
        // The stack trace is printed on the calling thread before the toast is posted to the UI
        // thread.
        e.printStackTrace();
        final ProjectsActivity self = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(self, getString(R.string.project_retrieval_failure) + type + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onPostSuccess() {
        //Empty method to satisfy callback.
    }

    @Override
    public void onPostFailure(Exception e) {
        //Empty method to satisfy callback.
    }

    @Override
    public void onLoginSucessful(User user) {
        //Empty method to satisfy callback.
    }

    @Override
    public void onLoginFailure(Exception e) {
        //Empty method to satisfy callback.
    }
}
