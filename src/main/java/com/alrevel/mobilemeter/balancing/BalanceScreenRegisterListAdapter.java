/*
 * Binds a list of Register objects to the rows of the balancing screen list and reuses row views
 * through a ViewHolder stored as the row's tag. Each row shows the register name and its pbAction
 * text, and the down arrow is hidden on the last row. The card colour comes from the register's
 * processed flag and the BranchManager's process stage index. Binding a row also moves the
 * manager's current register to that row's index, so drawing the list changes which register the
 * manager treats as current.
 */
package com.alrevel.mobilemeter.balancing;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.util.Register;

import java.util.ArrayList;

/**
 * An adapter used for the registerListView of the BalanceScreenFragment
 *
 */
public class BalanceScreenRegisterListAdapter extends BaseAdapter {

    private Context mContext;
    private BranchManager mRegManager;
    private ArrayList<Register> mRegisters;
    /**
     * Holds the holder of the row bound most recently; every getView call reassigns it.
     */
    private BalanceScreenRegisterListAdapter.ViewHolder holder;

    /**
     * The context must be a BalanceScreenActivity, because the manager is fetched through its
     * getRegManager; any other context fails the cast.
     */
    public BalanceScreenRegisterListAdapter(Context context, ArrayList<Register> registers) {
        this.mContext = context;
        this.mRegisters = registers;
        mRegManager = ((BalanceScreenActivity) (Activity) mContext).getRegManager();
    }

    public int getCount() {
        return mRegisters.size();
    }

    public Register getItem(int position) {
        return mRegisters.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and view lookups happen only for a new row; a recycled row already carries its
        // holder as its tag.
        if (convertView == null) {
            holder = new BalanceScreenRegisterListAdapter.ViewHolder();
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.balance_screen_register_list_item, parent, false);

            holder.mRegisterItemLayout = (LinearLayout) convertView.findViewById(R.id.register_list_register_item_layout);
            holder.mRegisterNameTextView = (TextView) convertView.findViewById(R.id.register_list_item_register_name_text);
            holder.mDownArrow = convertView.findViewById(R.id.register_list_item_down_arrow);
            holder.mRegisterAction = (TextView) convertView.findViewById(R.id.register_list_item_register_action_text);

            convertView.setTag(holder);
        } else {
            holder = (BalanceScreenRegisterListAdapter.ViewHolder) convertView.getTag();
        }

        holder.mRegisterNameTextView.setText(getItem(position).getRegisterName());
        holder.mRegisterAction.setText(getItem(position).pbAction.toString());

        // The arrow points on to the next card, so only the final row hides it (index size - 1,
        // e.g. 4 for five registers).
        if (position == mRegisters.size() - 1)
            holder.mDownArrow.setVisibility(View.GONE);
        else
            holder.mDownArrow.setVisibility(View.VISIBLE);

        Register register = getItem(position);

        //If the register is at the process stage index (aka the selected register) set the card to be green,
        //processed registers are white and all others red
        mRegManager.setCurrentRegisterByIndex(position);
        // The processed check runs after the stage-index check, so a processed register is white
        // even at the stage index. For example, with stage index 2 and rows 0 and 1 processed,
        // rows 0 and 1 are white, row 2 is green and rows 3 and beyond are red.
        if (position == mRegManager.getProcessStageIndex()) {
            holder.mRegisterItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.green_card));

        }
        if (register.getHasProcessed()) {
            holder.mRegisterItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.white_card));
        } else if (!(position == mRegManager.getProcessStageIndex())) {
            holder.mRegisterItemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.red_card));
        }

        return convertView;
    }

    /**
     * Caches the row's child views so that rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        private LinearLayout mRegisterItemLayout;
        private TextView mRegisterNameTextView;
        private View mDownArrow;
        private TextView mRegisterAction;
    }
}
