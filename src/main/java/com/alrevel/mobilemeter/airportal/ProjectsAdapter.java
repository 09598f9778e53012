/*
 * Shows each Project as a list row with bold labels for name, notes, status and company, recycling
 * rows through a ViewHolder stored in each row's tag. The holder also records the row's current
 * position, so a long press can look up the item the row now shows. A long press casts that item
 * to Branch and exports it to the project manager from BranchManager, with a toast before and
 * after the export.
 */
package com.alrevel.mobilemeter.airportal;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Project;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.balancing.LoadRegisterScreen;
import com.alrevel.mobilemeter.util.Branch;

import java.util.List;

public class ProjectsAdapter extends ArrayAdapter<Project> implements View.OnLongClickListener {
    private static final String SETUP_ACTIVITY = LoadRegisterScreen.class.getName();

    /**
     * Cached in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder{
        public TextView projectName;
        public TextView projectNotes;
        public TextView projectStatus;
        public TextView projectCompany;
        /**
         * Rewritten on every bind, because onLongClick relies on it to find the row's item.
         */
        public int position;
    }

    public ProjectsAdapter(Context context, int resource, List<? extends Project> objects) {
        // The cast is unchecked; it lets a list of any Project subtype be given to an
        // ArrayAdapter<Project>.
        super(context, resource, (List<Project>)objects);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated only when there is no view to recycle, so the long-click listener is
        // attached once per row.
        if(view == null){
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.project_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.projectName = (TextView) view.findViewById(R.id.projectName);
            viewHolder.projectNotes = (TextView) view.findViewById(R.id.projectNotes);
            viewHolder.projectStatus = (TextView) view.findViewById(R.id.projectStatus);
            viewHolder.projectCompany = (TextView) view.findViewById(R.id.projectCompany);

            view.setTag(viewHolder);
            view.setOnLongClickListener(this);
        }
        else {
            viewHolder = (ViewHolder)view.getTag();
            // A recycled row may have shown another position, so its stored position is updated.
            viewHolder.position = position;
        }

        Project project = getItem(position);
        if(project != null){
            // Html.fromHtml renders the label in bold; the project's value is inserted into the
            // markup as it is.
            viewHolder.projectName.setText(Html.fromHtml("<b>Name:</b> " + project.getName()));
            // Null or empty notes hide the row; the else branch must set it visible again because
            // a recycled row may have been hidden.
            if(project.getNotes() == null || project.getNotes().equals("")){
                viewHolder.projectNotes.setVisibility(View.GONE);
            }
            else {
                viewHolder.projectNotes.setVisibility(View.VISIBLE);
                viewHolder.projectNotes.setText(Html.fromHtml("<b>Notes:</b> " + project.getNotes()));
            }
            viewHolder.projectStatus.setText(Html.fromHtml("<b>Status:</b> " + project.getStatus().toString()));
            viewHolder.projectCompany.setText(Html.fromHtml("<b>Company:</b> " + project.getCompany()));
        }

        return view;
    }

    @Override
    public boolean onLongClick(View view) {
        ViewHolder holder = (ViewHolder)view.getTag();
        // Relies on the list's items being Branch instances.
        Branch branch = Branch.class.cast(getItem(holder.position));
        Toast.makeText(this.getContext(), this.getContext().getString(R.string.project_saving_message) + branch.getName() + "...", Toast.LENGTH_LONG).show();
        branch.exportTo(BranchManager.getProjectManager(this.getContext()));
        Toast.makeText(this.getContext(), this.getContext().getString(R.string.project_finish_saving)+ branch.getName() + "...", Toast.LENGTH_LONG).show();

        // Returning true consumes the long press so no click follows it.
        return true;
    }
}
