/*
 * Builds a title-less dialog over the progress layout. Its window neither dims what is behind it
 * nor draws a background, and tapping the full-size backdrop image closes it. Callers can inflate
 * extra layouts on top, recolour the window background, or replace the backdrop's tap action.
 * Showing, dismissing and listener changes are logged after the framework call.
 */
package com.alrevel.mobilemeter.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

import java.math.BigInteger;

public class BlockingDialog  extends Dialog {
    private Window mWindow;
    private ImageView mBackdrop;
    private Context mContext;

    public BlockingDialog(Context context) {
        super(context);
        VelletiaActivity.logTrackingMessage("[BlockingDialog] [BlockingDialog]");

        mContext = context;

        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);

        mWindow = getWindow();
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mBackdrop = (ImageView) findViewById(R.id.background_view);
        // This default tap action is replaced entirely when setOnClickListener is called.
        mBackdrop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VelletiaActivity.logTrackingMessage("[BlockingDialog] [BlockingDialog] [onClick] - Backdrop selected - Dismissing Dialog");

                dismiss();
            }
        });
    }

    public View setLayout(int layout) {
        VelletiaActivity.logTrackingMessage("[BlockingDialog] [setLayout]");

        // inflate layout
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set layout
        View v = inflater.inflate(layout, null);
        // addContentView adds the inflated view on top of dialog_progress rather than replacing
        // it, and fills the window.
        this.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return v;
    }

    @Override
    public void show() {
        super.show();
        VelletiaActivity.logTrackingMessage("[BlockingDialog] [show]");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        VelletiaActivity.logTrackingMessage("[BlockingDialog] [dismiss]");
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        VelletiaActivity.logTrackingMessage("[BlockingDialog] [setOnDismissListener]");

        // Setting a dismiss listener also dismisses the dialog straight away.
        dismiss();
    }

    public int parseColorString(String color) {
        VelletiaActivity.logTrackingMessage("[BlockingDialog] [parseColorString] - Color: " + (color != null ? color : "NULL"));

        // Drops the first character, such as a leading '#', and reads the rest as hex. intValue
        // keeps the low 32 bits, so "#FF0000FF" gives 0xFF0000FF, which is -16776961 as an int.
        color = color.substring(1,color.length());
        BigInteger bigColor = new BigInteger(color, 16);
        return bigColor.intValue();
    }

    public void setBackgroundColor(int color) {
        VelletiaActivity.logTrackingMessage("[BlockingDialog] [setBackgroundColor]");

        // Replaces the transparent background set in the constructor.
        mWindow.setBackgroundDrawable(new ColorDrawable(color));
        return;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        VelletiaActivity.logTrackingMessage("[BlockingDialog] [setOnClickListener]");

        mBackdrop.setOnClickListener(listener);
        return;
    }
}
