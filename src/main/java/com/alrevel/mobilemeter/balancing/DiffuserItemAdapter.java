package com.alrevel.mobilemeter.balancing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.querying.DiffuserQuery;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Type;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.ResourcesUtils;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The DiffuserItemAdapter provides views for each item in the list of diffuser models generated from the BranchManager
 */
public class DiffuserItemAdapter extends BaseAdapter
{
    //-----------------------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------------------
    private Context mContext;                               // Holds reference to the context from
                                                            // which this constructor was called.

    private List<Diffuser> mDiffuserItems;               // Holds all the diffuser from the BranchManager.

    /**
     * Shared by every getView call and reassigned on each one, so it is only valid for the row
     * currently being bound.
     */
    private ViewHolder holder;                              // Holds a reference to a ViewHolder object
                                                            // associated with a certain list item.
    //-----------------------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------------------
    /**
     * Constructor for the class.
     * @param context A reference to the context from the which the initialization call was made.
     */
    public DiffuserItemAdapter(Context context, List<Diffuser> diffuser)
    {
        VelletiaActivity.logTrackingMessage("[DiffuserItemAdapter] [DiffuserItemAdapter]");
        // The context must be an Activity: getView and updateDiffuserList both cast it to one.
        mContext = context;
        mDiffuserItems = diffuser;
    }

    //-----------------------------------------------------------------------------------------------------
    // View Creation
    //-----------------------------------------------------------------------------------------------------
    /**
     * Gets a View that displays the data at the specified position in the data set.
     *
     * @param position The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and
     *                    of an appropriate type before using. If it is not possible to convert this view to
     *                    display the correct data, this method can create a new view. Heterogeneous lists
     *                    can specify their number of view types, so that this View is always of the right type
     *                    (see getViewTypeCount() and getItemViewType(int)).
     * @param parent     The parent that this view will eventually be attached to
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            // A holder is only created when a new row is inflated, so the findViewById lookups run
            // once per row view rather than once per bind.
            holder = new ViewHolder(); // view lookup cache stored in tag
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.diffuser_array_adapter_layout, parent, false);

            holder.mDiffuserItem = (TextView) convertView.findViewById(R.id.diffuser_array_adapter_text);
            holder.mDiffuserImageView = (ImageView) convertView.findViewById(R.id.diffuser_array_adapter_image);
            holder.mDiffuserType = (TextView) convertView.findViewById(R.id.diffuser_array_adapter_type);
            holder.mDiffuserDimensionText = (TextView) convertView.findViewById(R.id.diffuser_array_adapter_dimensions_text);
            holder.mDiffuserNeckDimensionText = (TextView) convertView.findViewById(R.id.diffuser_array_adapter_neck_dimensions_text);
            holder.mDiffuserMaxflowText = (TextView) convertView.findViewById(R.id.diffuser_array_adapter_max_flow_text);

            // The tag is what lets the reuse branch recover these lookups; a row view without it
            // would fail the cast below.
            convertView.setTag(holder);
        }
        else
        {
            // Recycled views come from this adapter's own inflate branch, so their tag is always a
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }
        Diffuser item = getItem(position);
        holder.mDiffuserItem.setText(item.getName());
        // Get screen density and scale image according to it
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //Get the original bitmap
        Bitmap imageBitmap = BranchManager.getDiffuserManager(mContext).imageFor(item);
        // Get the current image dimensions
        int width = imageBitmap.getWidth();
        // The full bitmap is used as the source rectangle, so the whole image is scaled rather
        // than cropped.
        int height = imageBitmap.getHeight();
        // calculate the scale
        float scaleWidth = metrics.scaledDensity;
        // Both axes use the same factor, so the aspect ratio is kept. For example, a 40x30 image
        // with scaledDensity 2.0 becomes 80x60. scaledDensity also follows the user's font-size
        // setting, so the image grows with that setting as well.
        float scaleHeight = metrics.scaledDensity;
        // Create matrix for the manipulation
        Matrix matrix = new Matrix();
        //  Resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);
        // creating the scaled bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, width,height, matrix, true);
        // setting scaled bitmap
        holder.mDiffuserImageView.setImageBitmap(resizedBitmap);
        // Setting the DefaultUnits
        DefaultUnits units =  ((AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null)).getDefaultUnits();
        // Diffuser type textview and text
        holder.mDiffuserType.setText(item.getType().toString());
        // Diffuser dimensions and text
        String diffuserDimensionsString = ResourcesUtils.getDimensionsString(mContext, units, item.getDimensions());
        holder.mDiffuserDimensionText.setText(diffuserDimensionsString);
        // Diffuser neck dimensions and text
        String diffuserneckDimeansionsString = ResourcesUtils.getNeckDimensionsString(mContext, units, item.getNeckDimensions());
        holder.mDiffuserNeckDimensionText.setText(diffuserneckDimeansionsString);
        // Diffuser maxflow string and text

        String status;
        // Max flow is converted from the base unit to the user's default unit under the
        // "VolumeAirFlow" key, then a space and the unit name are appended.
        status = units.getReadingStringFromBaseUnit((float) item.getMaxFlow(), "VolumeAirFlow") + " "
                    +units.getDefaultVolumeFlowUnit().toString();
        holder.mDiffuserMaxflowText.setText(status);
        return convertView;
    }

    /**
     * Builds a typed array from an untyped list. Every element must be an instance of newType, or
     * the store into the array throws ArrayStoreException. An empty list gives a zero-length
     * array.
     */
    private <T> T[] convertObjectList(Class<T> newType, List<Object> objects)
    {
        T[] array = (T[]) Array.newInstance(newType, objects.size());
        for (int i = 0; i < objects.size(); i++) {
            array[i] = (T) objects.get(i);
        }
        return array;
    }

    /**
     * Returns the adapter's own list, so changes to it show up in the adapter without a copy being
     * made.
     */
    public List<Diffuser> getDiffuserList()
    {
        return mDiffuserItems;
    }

    /**
     * Replaces the list with the results of one query built from the filter map. Each map key
     * names a filter category and its value holds the selected values. An empty map runs the query
     * with no filters applied.
     */
    public void updateDiffuserList(HashMap<String, List<Object>> allParents)
    {
        // A fresh query is started on every call, so filters from an earlier call never carry
        // over.
        DiffuserQuery diffuserQuery = BranchManager.createQuery(mContext);
        Set<String> keys = allParents.keySet();
        for (Iterator<String> jt = keys.iterator(); jt.hasNext(); )
        {
            // For each filter category
            String parentKey = jt.next();
            // Keys are matched against string resources, so callers must build the keys from the
            // same resources and locale. A key that matches no category adds no condition.
            if (mContext.getString(R.string.diffuser_filter_category_name).equals(parentKey))
            {
                VelletiaActivity.logTrackingMessage("[DiffuserItemAdapter] [updateDiffuserList] - Query Name");
                String[] name = convertObjectList(String.class, allParents.get(parentKey));
                diffuserQuery = diffuserQuery.withNames(name);
            }
            else if (mContext.getString(R.string.diffuser_filter_category_type).equals(parentKey))
            {
                VelletiaActivity.logTrackingMessage("[DiffuserItemAdapter] [updateDiffuserList] - Query Type");
                Type[] type = convertObjectList(Type.class, allParents.get(parentKey));
                diffuserQuery = diffuserQuery.withTypes(type);
            }
            else if (mContext.getString(R.string.diffuser_filter_category_dimension).equals(parentKey))
            {
                VelletiaActivity.logTrackingMessage("[DiffuserItemAdapter] [updateDiffuserList] - Query Dimensions");
                Diffuser.Dimensions[] length = convertObjectList(Diffuser.Dimensions.class, allParents.get(parentKey));
                diffuserQuery = diffuserQuery.withDimensions(length);
            }
            else if (mContext.getString(R.string.diffuser_filter_category_diffuser_neck_size).equals(parentKey))
            {
                VelletiaActivity.logTrackingMessage("[DiffuserItemAdapter] [updateDiffuserList] - Query Neck Size");
                Diffuser.NeckDimensions[] neckSize = convertObjectList(Diffuser.NeckDimensions.class, allParents.get(parentKey));
                diffuserQuery = diffuserQuery.withNeckDimensions(neckSize);
            }
            else if (mContext.getString(R.string.diffuser_filter_category_diffuser_shape).equals(parentKey))
            {
                VelletiaActivity.logTrackingMessage("[DiffuserItemAdapter] [updateDiffuserList] - Query Shape");
                Shape[] shape = convertObjectList(Shape.class, allParents.get(parentKey));
                diffuserQuery = diffuserQuery.withShapes(shape);
            }
            // and() is placed only between entries, never after the last one. It is chained
            // whenever another key follows, whether or not the current key matched a category.
            if (jt.hasNext())
            {
                diffuserQuery = diffuserQuery.and();
            }
        }
        final List<Diffuser> results = diffuserQuery.listResults();
        Activity activity = (Activity) mContext;
        // notifyDataSetChanged must run on the UI thread, and this method may be called from
        // elsewhere. If the caller is already on the UI thread, the Runnable runs at once.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mDiffuserItems = results;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the size of the data set associated with the adapter.
     */
    @Override
    public int getCount()
    {
        return mDiffuserItems.size();
    }

    /**
     * Returns an object to display in this specific list item.
     * @param position The list item for which to get an object.
     */
    @Override
    public Diffuser getItem(int position)
    {
        return mDiffuserItems.get(position);
    }

    /**
     * Used to identify each list item.
     * @param position The position of the list item.
     */
    @Override
    public long getItemId(int position)
    {
        // The id is the position itself, so ids do not stay with a diffuser when the list is
        // replaced.
        return position;
    }

    //-----------------------------------------------------------------------------------------------------
    // View Holder
    //-----------------------------------------------------------------------------------------------------
    /**
     * This class is used to hold all the views for the ListViewItems.
     */
    static class ViewHolder
    {
        TextView mDiffuserItem;
        ImageView mDiffuserImageView;
        TextView mDiffuserType;
        TextView mDiffuserDimensionText;
        TextView mDiffuserNeckDimensionText;
        TextView mDiffuserMaxflowText;
    }
}
