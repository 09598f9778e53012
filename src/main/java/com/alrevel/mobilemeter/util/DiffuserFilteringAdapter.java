package com.alrevel.mobilemeter.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Type;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.metermode.SensorDiffuserListActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Suppressed because group positions are kept in a HashMap keyed by Integer.
 */
@SuppressLint("UseSparseArrays")
public class DiffuserFilteringAdapter extends
		BaseExpandableListAdapter {

	/**
	 * For each group position, one checked flag per child. The array is created lazily in
	 * getChildView and sized to the child count at that moment; it is resized when "see more"
	 * grows a group.
	 */
	public HashMap<Integer, boolean[]> mChildCheckStates;

	// Provides Category information for both View and Checkbox categories
	private class ChildViewHolder {
		private CheckBox mChildCheckbox;
		private TextView mChildTextView;
		private RelativeLayout mChildLayout;
	}

	// Provides Parent-Information for each category
	private class ParentViewHolder {
		private ImageView mParentExpansionArrow;
		private TextView mParentTextView;
	}

	// See whose Checkbox is checked
	public interface OnCompoundCheckChangedListener {
		void onCheckChanged(int groupPosition, int childPosition, boolean isChecked);
	}

	private Context mContext;
	private List<String> mParentData;
	private HashMap<String, List<String>> mChildData;
	private OnCompoundCheckChangedListener mListener;

	/**
	 * Constructs DiffuserFilteringAdapter - Contains a data-structure of
	 * categories and their respective child categories, the adapter is set to
	 * a list of filter categories of whose attributes and dimensions of
	 * diffusers need to be grouped
	 * @param context Views - Conexts
	 * @param parentData Parent categories
	 * @param childData
	 * @param listener Compound Check Change Listener
	 */
	public DiffuserFilteringAdapter(Context context,
			List<String> parentData,
			HashMap<String,  List<String>> childData,
			OnCompoundCheckChangedListener listener) {
		VelletiaActivity.logTrackingMessage("[DiffuserFilteringAdapter] [DiffuserFilteringAdapter]");
		mContext = context;
		mParentData = parentData;
		mChildData = childData;
		mChildCheckStates = new HashMap<Integer, boolean[]>();
		mListener = listener;
	}



	/**
	 * Provides already checked Categories
	 * @return
	 */
	public HashMap<Integer, boolean[]> getChildCheckStates() {
		return mChildCheckStates;
	}


	/**
	 * Sets Checked Category-variable
	 * @param childCheckStates
	 */
	public void setChildCheckStates(HashMap<Integer, boolean[]> childCheckStates) {
		mChildCheckStates = childCheckStates;
	}



	/**
	 * Gets parent view (aka category-names),
	 * view is displayed and on a secondary level determines whether its row takes more or less space
	 *
	 * *Used for filtering*
	 * @param groupPosition
	 * @param isExpanded
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View headerView = convertView;
		final ParentViewHolder pvh;
		if (headerView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			headerView = inflater.inflate(R.layout.diffuser_filtering_parent_group, parent, false);

			pvh = new ParentViewHolder();
			pvh.mParentTextView = (TextView) headerView.findViewById(R.id.parent_group_text_view);
			pvh.mParentExpansionArrow = (ImageView)headerView.findViewById(R.id.parent_expansion_arrow);

			headerView.setTag(pvh);
		}  else {
			pvh = (ParentViewHolder)headerView.getTag();
		}

		pvh.mParentTextView.setText(getGroup(groupPosition));

		if (isExpanded) {	// Set Arrow indicator according to isExpanded boolean
			pvh.mParentExpansionArrow.setImageResource(R.drawable.arrow_down_small_32);
		} else {
			pvh.mParentExpansionArrow.setImageResource(R.drawable.arrow_right_small_32);
		}

		return headerView;
	}

	/**
	 * Get's the view of a child group which contains either a checkbox
	 * or a view which expands the list
	 * @param groupPosition - int
	 * @param childPosition - int
	 * @param isLastChild - boolean
	 * @param convertView - current View
	 * @param parent - Viewgroup
	 * @return View
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		View childView = convertView;
		final ChildViewHolder cvh;

		if (childView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			childView = inflater.inflate(R.layout.diffuser_filtering_child_group, parent, false);

			cvh = new ChildViewHolder();
			cvh.mChildCheckbox = (CheckBox) childView.findViewById(R.id.child_group_checkbox);
			cvh.mChildTextView = (TextView)childView.findViewById(R.id.child_group_text_view);
			cvh.mChildLayout = (RelativeLayout)childView.findViewById(R.id.child_group_layout);

			childView.setTag(cvh);

		} else {
			cvh = (ChildViewHolder)childView.getTag();
		}

		cvh.mChildTextView.setText(getChild(groupPosition, childPosition));

		// Display as a special category which expands the available choices
		if (getChild(groupPosition, childPosition).equals(mContext.getString(R.string.diffuser_filter_see_more_text))) {
			cvh.mChildCheckbox.setOnCheckedChangeListener(null);
			cvh.mChildCheckbox.setVisibility(View.GONE);
			cvh.mChildLayout.setOnClickListener(new ChildLayoutOnClickListener(groupPosition));
			int paddingSize = (int)mContext.getResources().getDimension(R.dimen.padding_general_size);
			cvh.mChildTextView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
			cvh.mChildTextView.setTypeface(Typeface.DEFAULT_BOLD);
			cvh.mChildTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		//Display Checkbox
		} else {
			// Rows are recycled through convertView, so every property the "see more" branch sets
			// must be reset here.
			cvh.mChildLayout.setOnClickListener(null);
			cvh.mChildCheckbox.setVisibility(View.VISIBLE);
			cvh.mChildTextView.setPadding(0, 0, 0, 0);
			cvh.mChildTextView.setTypeface(Typeface.DEFAULT);
			cvh.mChildTextView.setGravity(Gravity.START);

			// Initialize checkedStates
			cvh.mChildCheckbox.setOnCheckedChangeListener(null);
			if (mChildCheckStates.containsKey(groupPosition)) {
				boolean[] getChecked = mChildCheckStates.get(groupPosition);
				cvh.mChildCheckbox.setChecked(getChecked[childPosition]);
			} else {
				// The first checkbox row shown in a group allocates flags for the whole group, all
				// false.
				boolean[] getChecked = new boolean[getChildrenCount(groupPosition)];
				mChildCheckStates.put(groupPosition, getChecked);
				cvh.mChildCheckbox.setChecked(false);
			}

			cvh.mChildCheckbox.setOnCheckedChangeListener(new ChildCheckboxListener(mListener, groupPosition, childPosition));
		}

		return childView;
	}

	/**
	 * Provides a singular child string
	 * @param groupPosition Position of the child in the group (aka category)
	 * @param childPosition Position of the child in the table (aka row number)
	 * @return String
	 */
	@Override
	public String getChild(int groupPosition, int childPosition) {
		String group = mParentData.get(groupPosition);
		// Every parent name must have an entry in mChildData; otherwise get() returns null and
		// this line throws NullPointerException.
		return mChildData.get(group).get(childPosition);
	}

	/**
	 * Gets total number of categories
	 * @return int
	 */
	@Override
	public int getGroupCount() {
		return mParentData.size();
	}

	/**
	 * Get total number of child categories
	 * @param groupPosition position of the group of children (categories)
	 * @return int
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		String group = mParentData.get(groupPosition);
		return mChildData.get(group).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mParentData.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Stores the checked state of a child and forwards the change
	 */
	private class ChildCheckboxListener implements
		CompoundButton.OnCheckedChangeListener {

		private OnCompoundCheckChangedListener next;
		private int childPosition;
		private int groupPosition;

		public ChildCheckboxListener(OnCompoundCheckChangedListener next,
				int groupPosition, int childPosition) {
			this.next = next;
			this.childPosition = childPosition;
			this.groupPosition = groupPosition;
		}
		// Set state of activated child position
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The array always exists here, because getChildView stores it before attaching this
			// listener.
			boolean[] childCheckedList = mChildCheckStates.get(groupPosition);
			childCheckedList[childPosition] = isChecked;
			mChildCheckStates.put(groupPosition, childCheckedList);
			next.onCheckChanged(groupPosition, childPosition, isChecked);	// call CompoundCheckBoxListener
		}

	}

	/**
	 * implements listener that determines if a category's " see more" option
	 * was clicked, if so it is expanded (cannot be closed)
	 */
	private class ChildLayoutOnClickListener implements

		android.view.View.OnClickListener {

		private int groupPosition;
		public ChildLayoutOnClickListener(int groupPosition) {
			this.groupPosition = groupPosition;
		}

		// Show more entries of the clicked category
		@Override
		public void onClick(View v) {
			String parentString = getGroup(groupPosition);
			SensorDiffuserListActivity sdlAct = (SensorDiffuserListActivity) mContext;
			Long limitNumberOfNamesInList = sdlAct.getLimitNames();
			Long limitNumberOfDimsInList = sdlAct.getLimitDimensions();

			// Raise the number of shown names
			if (parentString.equals(mContext.getString(R.string.diffuser_filter_category_name))) {
				limitNumberOfNamesInList = limitNumberOfNamesInList
						+ SensorDiffuserListActivity.DIFFUSER_FILTER_NUMBER_OF_CHILDREN;
				sdlAct.setLimitNames(limitNumberOfNamesInList);
			}
			// Raise the number of shown dimensions
			if (parentString.equals(mContext.getString(R.string.diffuser_filter_category_dimension))) {
				limitNumberOfDimsInList = limitNumberOfDimsInList
						+ SensorDiffuserListActivity.DIFFUSER_FILTER_NUMBER_OF_CHILDREN;
				sdlAct.setLimitDimensions(limitNumberOfDimsInList);
			}


			// very important- this function will update the data in the SDLActivity
			sdlAct.updateFilterListData(limitNumberOfNamesInList, limitNumberOfDimsInList);

			// and this function will repopulate the data in THIS class
			mParentData = sdlAct.getParentData();
			mChildData = sdlAct.getChildData();

			List<String> groupList = null;
			// set group to names
			if (parentString.equals(mContext.getString(R.string.diffuser_filter_category_name))) {
				groupList = mChildData.get(mContext.getString(R.string.diffuser_filter_category_name));
				// set group to dimensions
			} else if (parentString.equals(mContext.getString(R.string.diffuser_filter_category_dimension))) {
				groupList = mChildData.get(mContext.getString(R.string.diffuser_filter_category_dimension));
			}

			// notify dataSetChanged to refresh view with new data-set if available
			if (groupList != null) {
				@SuppressWarnings("rawtypes")
				Class keyClass = null;
				// The key is read at the same position from the reloaded parent list, which relies
				// on the group order staying the same across the reload.
				String groupKey = mParentData.get(groupPosition);
				// get values for name-category
				if (mContext.getString(R.string.diffuser_filter_category_name).equals(groupKey)) {
					keyClass = String.class;
				// get values for type-category
				} else if (mContext.getString(R.string.diffuser_filter_category_type).equals(groupKey)) {
					keyClass = Type.class;
				// get values for dimension-category
				} else if (mContext.getString(R.string.diffuser_filter_category_dimension).equals(groupKey)) {
					keyClass = Diffuser.Dimensions.class;
				// get values for shape-category
				} else if (mContext.getString(R.string.diffuser_filter_category_diffuser_shape).equals(groupKey)) {
					keyClass = Shape.class;
				}
				// keyClass stays null if the key matches none of the four categories.
				boolean[] groupChildListChecked = new boolean[sdlAct.getFullCategoryList(groupKey, keyClass).size()];
				Arrays.fill(groupChildListChecked, false);

				// Earlier flags are copied by index so existing checks survive. For example, a
				// group with 3 flags that grows to 8 entries keeps its first 3 flags, and entries
				// 3 to 7 start unchecked.
				for (int i = 0; i < mChildCheckStates.get(groupPosition).length; i++) {
					groupChildListChecked[i] = mChildCheckStates.get(groupPosition)[i];
				}
				mChildCheckStates.put(groupPosition, groupChildListChecked);
				notifyDataSetChanged();
			}

		}

	}
}
