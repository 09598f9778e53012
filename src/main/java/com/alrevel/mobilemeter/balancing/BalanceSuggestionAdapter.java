/*
 * Supplies the rows of the suggestion list. Each row shows the Suggestion's method as text looked
 * up from the method's string resource id. Row views are recycled through a ViewHolder stored as
 * the view's tag, so a row is inflated only when the ListView has none to reuse, and each position
 * doubles as the item id.
 */
package com.alrevel.mobilemeter.balancing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

import java.util.ArrayList;

/**
 * An custom adapter for the balancing method ListView of the BalancingSuggestionFragment
 *
 */
public class BalanceSuggestionAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<BalancingSuggestionFragment.Suggestion> mSuggestions;
    private BalanceSuggestionAdapter.ViewHolder holder;

    public BalanceSuggestionAdapter(Context context, ArrayList<BalancingSuggestionFragment.Suggestion> suggestions) {
        VelletiaActivity.logTrackingMessage("[BalanceSuggestionAdapter] [BalanceSuggestionAdapter]");
        this.mContext = context;
        this.mSuggestions = suggestions;
    }

    @Override
    public int getCount() {
        return mSuggestions.size();
    }

    @Override
    public BalancingSuggestionFragment.Suggestion getItem(int position) {
        return mSuggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new BalanceSuggestionAdapter.ViewHolder();
            // Inflates with the context given to the constructor rather than the parent's context.
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.balancing_suggestion_list_item_layout, parent, false);

            holder.mMethodText = (TextView) convertView.findViewById(R.id.balance_suggestion_item_method_text);

            convertView.setTag(holder);
        } else {
            holder = (BalanceSuggestionAdapter.ViewHolder) convertView.getTag();
        }

        // Only the method name is displayed; the rating text stays inside the Suggestion.
        holder.mMethodText.setText(mContext.getString(getItem(position).getMethod().getMethodResourceId()));

        return convertView;
    }

    /**
     * Holds the single text view that each row needs.
     */
    static class ViewHolder {
        private TextView mMethodText;
    }
}
