/*
 * Lists projects with their name, company and status, coloring the status text by its value. The
 * list is read from the ProjectManager once, in the constructor. removeItem and setTrunks change
 * it later, but neither calls notifyDataSetChanged, so callers must do that. Item IDs are list
 * positions.
 */
package com.alrevel.mobilemeter.trunks;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Status;

import java.util.List;

public class LoadTrunksAdapter extends BaseAdapter
{
  private List<Project> mTrunks;
  private Context mContext;
  /**
   * Reassigned on every getView call and only used within that call.
   */
  private ViewHolder holder;

  public LoadTrunksAdapter(Context context, ProjectManager manager)
  {
    mTrunks = manager.list();
    mContext = context;
  }

  @Override
  public int getCount()
  {
    return mTrunks.size();
  }

  @Override
  public Project getItem(int position) {
    return mTrunks.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // The ID is the position, so it shifts when an earlier item is removed.
    return position;
  }

  public void removeItem(int position) {
    // Removes by index from the adapter's list only, without any change notification.
    mTrunks.remove(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A recycled row keeps its ViewHolder in its tag, which saves repeating findViewById.
    View row = convertView;
    if(row == null)
    {
      holder = new ViewHolder();
      LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      row = inflater.inflate(R.layout.load_trunk_item_layout, parent, false);
        holder.mTrunkName = (TextView) row.findViewById(R.id.load_trunks_item_trunk_name);
        holder.mCompanyName = (TextView) row.findViewById(R.id.load_trunks_item_company_name);
        holder.mStatus = (TextView) row.findViewById(R.id.load_trunks_item_status);
        row.setTag(holder);
    }
    else {
      holder = (ViewHolder) row.getTag();
    }

    Project project = getItem(position);
    Status status = project.getStatus();
    holder.mTrunkName.setText(project.getName());
    holder.mCompanyName.setText(project.getCompany());
    holder.mStatus.setTextColor(getColorForStatus(status));
    // A null status shows as "null" here, while getColorForStatus falls back to the default color.
    holder.mStatus.setText(String.valueOf(status));

    return row;
  }

  /**
   * Maps SETUP, IN_PROGRESS and DONE to their own color resources, and any other status or null to
   * the default. It returns a resolved color value, not a resource ID.
   */
  public int getColorForStatus(Status status) {
    int colorIndex = R.color.project_status_default;

    if (status != null) {
      if (status.equals(Status.SETUP)) {
        colorIndex = R.color.project_status_setup;
      } else if (status.equals(Status.IN_PROGRESS)) {
        colorIndex = R.color.project_status_inprogress;
      } else if (status.equals(Status.DONE)) {
        colorIndex = R.color.project_status_done;
      }
    }

    // From API 23 on it goes through ContextCompat. Older versions use Resources.getColor, which
    // needs no theme.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return ContextCompat.getColor(mContext, colorIndex);
    }
    else {
      return mContext.getResources().getColor(colorIndex);
    }
  }

  public List<Project> getTrunks() {
    return mTrunks;
  }

  /**
   * Returns this, so the call can be chained.
   */
  public LoadTrunksAdapter setTrunks(List<Project> trunks) {
    mTrunks = trunks;
    return this;
  }

  static class ViewHolder {
        private TextView mTrunkName;
        private TextView mCompanyName;
        private TextView mStatus;
    }
}
