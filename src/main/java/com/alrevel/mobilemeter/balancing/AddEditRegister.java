/*
 * Provides the screen for adding, copying or editing a register: its name, its diffuser, its
 * target flow and, for the "Manual Register" diffuser, a k-factor and a supply/return type.
 * onCreate reads the intent extras to pick add, edit-by-index or copy-by-index, then setupView
 * fills the fields and updateDiffuser shows the chosen diffuser. Tapping the diffuser area opens
 * SensorDiffuserListActivity, and its pick comes back through onActivityResult. Done, on the
 * button or on the keyboard, runs doneOperation, which validates and then calls addingRegisterDone
 * or editingRegisterDone; both work on the BranchManager register list. onPause stores the current
 * input in the static mSaveRegister and onResume rebuilds the screen from it, so the input
 * survives the trip to the diffuser list.
 */
package com.alrevel.mobilemeter.balancing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Dimensions;
import com.alrevel.management.types.Status;
import com.alrevel.management.types.Type;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.metermode.SensorDiffuserListActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ResourcesUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class AddEditRegister extends VelletiaActivity {

    /**
     * Intent extra with the index into BranchManager's register list of the register to edit; when
     * it is absent or -1, no register is edited.
     */
    public static final String EDIT_REGISTER_INDEX_KEY = "EditRegisterIndexKey";
    /**
     * Intent extra with the index of a register whose values prefill the screen under a new,
     * unused name.
     */
    public static final String COPY_REGISTER_INDEX_KEY = "CopytRegisterIndexKey"; //int
    /**
     * When true, onCreate disables every input, including the diffuser picker.
     */
    public static final String IS_IMPORTED_REGISTER_KEY = "IsImportedRegisterKey"; //boolean
    /**
     * Read only together with an edit index; in meter mode the name and target are locked and the
     * target row is hidden.
     */
    public static final String METER_MODE_KEY = "IsInMeterMode";
    /**
     * Request code for the diffuser list; onActivityResult acts only on results with this code and
     * RESULT_OK.
     */
    public static final int EDIT_REGISTER_ACTIVITY_REQUEST_CODE = 999;
    /**
     * Shared Jackson mapper that getCopy uses to deep-copy diffusers through JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Static snapshot of the screen, built in onPause and read in onResume and onActivityResult;
     * onCreate clears it so a new screen never starts from an old snapshot.
     */
    private static Register mSaveRegister = null;
    /**
     * Non-null only when an edit index was given; doneOperation uses this to choose between saving
     * an edit and adding a register.
     */
    private Register mEditRegister = null;
    private boolean mIsInMetermode = false;
    private boolean mIsImportedRegister = false;

    private EditText mRegisterName;
    private LinearLayout mTargetLayout;
    private EditText mTarget;
    private TextView mTargetUnitText;

    private ImageView mDiffuserImage;
    private TextView mDiffuserName;
    private TextView mDiffuserType;
    private TextView mDiffuserDimensionText;
    private TextView mNeckDimensionText;
    private TextView mMaxFlowText;

    private LinearLayout mDiffuserKFactorLayout;
    private EditText mKFactor;

    private LinearLayout mRegisterTypeLayout;
    private RadioGroup mRegisterTypeRadioGroup;
    private RadioButton mRegisterTypeRegister;
    private RadioButton mRegisterTypeReturn;

    private BranchManager mRegManager;

    /**
     * Copy of the diffuser on screen, made by getCopy in updateDiffuser, so setting its type does
     * not change the object that was passed in.
     */
    private Diffuser mSelectedDiffuser;

    /**
     * Valid only after setKFactor has returned true, which happens only for a value above zero.
     */
    private double mSetKFactor;

    /**
     * Loading dialog shown by getDiffuserList while a thread rechecks the diffuser file; the
     * thread or onDestroy closes it.
     */
    private ProgressDialog mProgress;

    private AppPreferences mAppPreferences;

    /**
     * Finds the views, works out the mode from the extras, fills the fields through setupView,
     * then sets which inputs are enabled and attaches the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_regiter);
        logTrackingMessage("[AddEditRegister] [onCreate] - Starting onCreate.");

        mRegManager = BranchManager.getInstance();

        //Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Find all the items on screen.
        mRegisterName = (EditText) findViewById(R.id.add_edit_register_name);

        final LinearLayout diffuserSelectedLayout = (LinearLayout) findViewById(R.id.add_edit_diffuser_image_selected);
        Button doneButton = (Button) findViewById(R.id.add_edit_done_button);
        Button cancelButton = (Button) findViewById(R.id.add_edit_cancel_button);

        mTarget = (EditText) findViewById(R.id.add_edit_target);
        mTargetLayout = (LinearLayout) findViewById(R.id.add_edit_target_layout);
        mTargetUnitText = (TextView) findViewById(R.id.add_edit_target_unit);

        mDiffuserImage = (ImageView) findViewById(R.id.add_edit_diffuser_image);
        mDiffuserName = (TextView) findViewById(R.id.add_edit_diffuser_name_text);
        mDiffuserType = (TextView) findViewById(R.id.add_edit_diffuser_type);

        mKFactor = (EditText) findViewById(R.id.add_edit_diffuser_kfactor);
        mDiffuserDimensionText = (TextView) findViewById(R.id.add_edit_diffuser_dimensions_text);
        mNeckDimensionText = (TextView) findViewById(R.id.add_edit_diffuser_neck_dimen_text);
        mMaxFlowText = (TextView) findViewById(R.id.add_edit_diffuser_max_flow_text);

        mDiffuserKFactorLayout = (LinearLayout) findViewById(R.id.add_edit_diffuser_kfactor_layout);

        mRegisterTypeLayout = (LinearLayout) findViewById(R.id.add_edit_register_register_type_layout);
        mRegisterTypeRadioGroup = (RadioGroup) findViewById(R.id.add_edit_register_type_radio_group);
        mRegisterTypeRegister = (RadioButton) findViewById(R.id.add_edit_register_register_flow_type_register_rb);
        mRegisterTypeReturn = (RadioButton) findViewById(R.id.add_edit_register_register_flow_type_return_rb);


        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Check if we have a register or not. If not, that means we are adding.
        Bundle extras = getIntent().getExtras();
        // With no extras at all, this is a plain add that starts from the previously used
        // diffuser.
        if(extras != null){

            mIsImportedRegister = extras.getBoolean(IS_IMPORTED_REGISTER_KEY, false);

            String copiedRegisterName = "";//used to set name of copied register to see if there

            int index = extras.getInt(AddEditRegister.EDIT_REGISTER_INDEX_KEY, -1);
            Register register = null;
            // The meter-mode flag is read only on the edit path, so copies and adds are never in
            // meter mode.
            if (index >= 0) {
                //Get index and setup view with register.
                mEditRegister = mRegManager.getRegisterList().get(index);
                register = mEditRegister;

                mIsInMetermode = extras.getBoolean(AddEditRegister.METER_MODE_KEY, false);

            }
            int copyIndex = extras.getInt(AddEditRegister.COPY_REGISTER_INDEX_KEY, -1);
            // On the copy path mEditRegister stays as set above, so without an edit index Done
            // adds a new register built from the copied values.
            if(copyIndex >= 0) {
                ArrayList<Register> registerList = mRegManager.getRegisterList();
                register = mRegManager.getRegisterList().get(copyIndex);
                copiedRegisterName = register.getRegisterName();

                //Check for a name already or if there is a name already with the copied name plus another one.
                int listSize = registerList.size();
                // Appends the list size to the name; for example, copying "A" from a list of 3
                // gives "A3", and if "A3" is taken it becomes "A33".
                copiedRegisterName += listSize;

                boolean go = true;
                // Each pass scans the whole list again after the name grows, and the loop stops
                // after the first pass that finds no register with that name.
                while(go){
                    go = false;
                    for(Register reg : registerList){
                        if(reg.getRegisterName().equals(copiedRegisterName) ){
                            copiedRegisterName += listSize;
                            go = true;
                            break;
                        }
                    }
                }
            }
            // A non-empty copiedRegisterName makes setupView show it in place of the source
            // register's own name.
            setupView(register, copiedRegisterName);
        }else{
            //Else, we are adding a register, so setup view normally.
            setupView(null, "");
        }

        // The imported check comes first, so an imported register stays fully locked even in meter
        // mode; meter mode locks only the name and the target.
        if(mIsImportedRegister){
            mRegisterName.setEnabled(false);
            mKFactor.setEnabled(false);
            mRegisterTypeRadioGroup.setEnabled(false);
            mRegisterTypeRegister.setEnabled(false);
            mRegisterTypeReturn.setEnabled(false);

            // A disabled view does not deliver clicks, so this keeps the diffuser picker from
            // opening.
            diffuserSelectedLayout.setEnabled(false);
            mTarget.setEnabled(false);
        }else if(mIsInMetermode){
            mRegisterName.setEnabled(false);
            mKFactor.setEnabled(true);
            mRegisterTypeRadioGroup.setEnabled(true);
            mRegisterTypeRegister.setEnabled(true);
            mRegisterTypeReturn.setEnabled(true);

            diffuserSelectedLayout.setEnabled(true);
            mTarget.setEnabled(false);
        }else {
            mRegisterName.setEnabled(true);
            mKFactor.setEnabled(true);
            mRegisterTypeRadioGroup.setEnabled(true);
            mRegisterTypeRegister.setEnabled(true);
            mRegisterTypeReturn.setEnabled(true);

            diffuserSelectedLayout.setEnabled(true);
            mTarget.setEnabled(true);
        }

        //Reset the mSaveRegister so we know that it is fresh.
        mSaveRegister = null;

        // The keyboard's Done action on the target field runs the same validation and save as the
        // Done button.
        mTarget.setOnEditorActionListener(new TargetValueEditTextEditorActionListener());

        diffuserSelectedLayout.setOnClickListener(new DiffuserLayoutOnClickListener());

        doneButton.setOnClickListener(new DoneButtonOnClickListener());

        cancelButton.setOnClickListener(new CancelButtonOnClickListener());
    }

    /**
     * Method to setup the view with a given register.
     * @param register - can be null for when adding to set diffuser to previous diffuser.
     */
    private void setupView(Register register, String copiedRegisterName){
        // Given a register, it shows that register's name (or the copy name), diffuser and target.
        // Given none, it chooses a diffuser in this order: the stored previous diffuser object,
        // then the stored previous id, then the first diffuser in the list.
        logTrackingMessage("[AddEditRegister] [setupView] - Starting setupView.");

        // Loaded here so mAppPreferences is set before onPause and the save methods read it.
        mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);

        DefaultUnits defaultUnits = mAppPreferences.getDefaultUnits();

        if(register != null) {

            //Get register name or copied name.
            String registerName;
            if(copiedRegisterName.equals("")){
                registerName = register.getRegisterName();
            }else{
                registerName = copiedRegisterName;
            }

            mRegisterName.setText(registerName);

            try {
                // Passing the register lets updateDiffuser fill the k-factor field and the
                // flow-type radio from it.
                updateDiffuser(register.getDiffuser(), register);
            }catch(MissingDiffuserImageException die){
                errorTracking("Missing diffuser - register not null.");
                showMissingDiffuserDialog(die.getMessage());
            }

            // The stored target is in the base unit and is converted to the user's default
            // volume-flow unit for display.
            DefaultUnits.ReadingAndUnit flowTargetReadingAndUnit = defaultUnits.getReadingAndUnitFromBaseUnit((float) register.getFlowTarget(), "VolumeAirFlow");
            mTarget.setText(flowTargetReadingAndUnit.getReading());
            mTargetUnitText.setText(flowTargetReadingAndUnit.getUnit());
            mTargetLayout.setVisibility(View.VISIBLE);

        }else{

            mTargetLayout.setVisibility(View.VISIBLE);

            Diffuser diffuser = mAppPreferences.getPreviousDiffuser();

            List<Diffuser> diffuserList = BranchManager.getDiffusers();

            if(diffuser == null){
                //if Previous diffuser is null, then try and get previous diffuser id.
                int diffuserId = mAppPreferences.getPreviousDiffuserId();

                // There is no break, so if several diffusers share the id, the last one matching
                // is kept.
                for (Diffuser diff : diffuserList) {
                    if (diff.getId() == diffuserId) {
                        diffuser = diff;
                    }
                }

            }

            // This is the last fallback, used when neither stored preference gave a diffuser.
            if(diffuser == null){
                //if still null, get first diffuser in list.
                diffuser = diffuserList.get(0);
            }

            try{
                // This path runs only when no edit index was given, so mEditRegister is null here
                // and the k-factor and radio are not filled from a register.
                updateDiffuser(diffuser, mEditRegister);
            }catch(MissingDiffuserImageException die){
                errorTracking("Missing diffuser - register is null.");
                showMissingDiffuserDialog(die.getMessage());
            }
        }

        // Meter mode hides the target row after either branch above has shown it.
        if(mIsInMetermode){
            mTargetLayout.setVisibility(View.GONE);
        }

        //set target default unit
        mTargetUnitText.setText(defaultUnits.getDefaultVolumeFlowUnit().toString());
    }

    private class TargetValueEditTextEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // Returning false leaves the action unconsumed, so the keyboard's own Done handling
            // still runs after doneOperation.
            if(id == EditorInfo.IME_ACTION_DONE) {
                logTrackingMessage("[AddEditRegister] [TargetValueEditTextEditorActionListener] - Target Keyboard Done pressed." );
                doneOperation();
            }
            return false;
        }
    }

    private void doneOperation() {
        logTrackingMessage("[AddEditRegister] [doneOperation]");
        String buttonPressed = "done";
        // In meter mode the name and target are locked, so they are not checked and buttonPressed
        // stays "done".
        if (!mIsInMetermode) {//if not meter mode, we can change name and check target.
            // Later checks overwrite earlier ones; for example, a blank name with the target "0"
            // ends as "targetZero".
            if (mRegisterName.getText().toString().trim().equals("")) {
                buttonPressed = "name";
            }

            if (mTarget.getText().toString().trim().equals("")) {
                buttonPressed = "target";
            }

            //check if target was wrong number format.
            double targ;
            try {
                // A parse failure shows the format dialog and returns before the switch, so no
                // other message appears.
                targ = Double.valueOf(mTarget.getText().toString().trim());
            }catch(NumberFormatException nfe){
                errorTracking("Wrong target number format: " + mTarget.getText().toString().trim());
                nfe.printStackTrace();
                showDialog(getString(R.string.add_edit_register_wrong_format_target_title),
                        getString(R.string.add_edit_register_wrong_format_target_message), false);
                return;
            }

            //check if target is zero.
            if(targ == 0.0){
                buttonPressed = "targetZero";
            }
        }

        // Only "done" saves; every other value shows its dialog and leaves the screen open for
        // correction.
        switch (buttonPressed) {
            case "done":
                if(mEditRegister == null) {//If register is null, we are adding.
                    addingRegisterDone();
                }else{//If not null, we are editing.
                    editingRegisterDone();
                }
                break;
            case "name":
                errorTracking("Blank register name.");
                showDialog(getString(R.string.add_edit_register_blank_name_title),
                        getString(R.string.add_edit_register_blank_name_message), false);
                break;
            case "target":
                errorTracking("Blank target.");
                showDialog(getString(R.string.add_edit_register_blank_target_title),
                        getString(R.string.add_edit_register_blank_target_message), false);
                break;
            case "targetZero":
                errorTracking("Zero target.");
                showDialog(getString(R.string.add_edit_register_zero_target_title),
                        getString(R.string.add_edit_register_zero_target_message), false);
                break;
            default:
                errorTracking("Missing or incorrect info.");
                showDialog(getString(R.string.add_edit_register_blank_item_title),
                        getString(R.string.add_edit_register_blank_item_message), false);
                break;
        }
    }

    @Override
    public void onResume(){
        logTrackingMessage("[AddEditRegister] [onResume]");

        // With a snapshot, every field is rebuilt from it, then mSelectedDiffuser is shown, which
        // onActivityResult may just have replaced. With no snapshot, the current diffuser is shown
        // again against the edited register, which is null when adding.
        try {
            if (mSaveRegister != null) {
                setupView(mSaveRegister, "");
                updateDiffuser(mSelectedDiffuser, mSaveRegister);
            } else {
                updateDiffuser(mSelectedDiffuser, mEditRegister);
            }
        }catch(MissingDiffuserImageException die){
            errorTracking("Missing diffuser image - onResume");
            showMissingDiffuserDialog(die.getMessage());
        }

        super.onResume();
    }

    @Override
    protected void onDestroy(){
        // Closes the loading dialog so it does not outlive the activity window.
        if(mProgress != null && mProgress.isShowing()){
            mProgress.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onPause(){
        logTrackingMessage("[AddEditRegister] [onPause]");
        super.onPause();

        // Snapshots the current input into mSaveRegister so onResume and onActivityResult can
        // restore it after another screen has been shown.
        String name = mRegisterName.getText().toString();
        AppPreferences appPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, false);

        //Look up previous diffuser.
        Diffuser previousDiffuser = mAppPreferences.getPreviousDiffuser();

        // previousDiffuser is used only to decide whether a snapshot is taken at all; when no
        // diffuser can be found, the method returns without one.
        if (previousDiffuser == null) {
            //If Previous diffuser is null, then try and get previous diffuser id.
            int diffuserId = appPreferences.getPreviousDiffuserId();

            // A negative stored id means no previous diffuser id is stored.
            if (diffuserId >= 0) {
                previousDiffuser = BranchManager.getDiffuserManager(this).get(diffuserId);
            }
        }

        if (previousDiffuser == null) {
            //If still null, get first diffuser in list.
            List<Diffuser> diffuserList = getDiffuserList();
            if (diffuserList != null && !diffuserList.isEmpty()) {
                previousDiffuser = diffuserList.get(0);
            }
        }

        if(previousDiffuser == null){
            //leave
            return;
        }

        double kFactor = 1;

        Diffuser diffuser = mSelectedDiffuser;
        if(diffuser != null) {
            // For the manual diffuser, the selected radio is written into the diffuser copy so the
            // snapshot keeps the supply/return choice.
            if(diffuser.getName() != null && diffuser.getName().equals("Manual Register")){
                int radioId = mRegisterTypeRadioGroup.getCheckedRadioButtonId();
                // REGISTER is the fallback when neither radio is checked, since
                // getCheckedRadioButtonId then returns -1.
                Type diffType = Type.REGISTER;
                if(radioId == mRegisterTypeRegister.getId()){
                    diffType = Type.REGISTER;
                }else if(radioId == mRegisterTypeReturn.getId()){
                    diffType = Type.RETURN;
                }
                diffuser.setType(diffType);
            }

            //set k-factor
            try {
                // A blank or unparsable k-factor falls back to 1, and a blank or bad target falls
                // back to 0, so taking the snapshot never fails on input.
                kFactor = !mKFactor.getText().toString().equals("") ? Double.valueOf(mKFactor.getText().toString()) : 1;
            } catch (NumberFormatException nfe) {
                kFactor = 1;
            }

            double target;
            try {
                target = !mTarget.getText().toString().equals("") ? Double.valueOf(mTarget.getText().toString()) : 0;
            } catch (NumberFormatException nfe) {
                target = 0;
            }
            // Converted to cubic feet per minute, the same unit both save paths store.
            target = UHHUnitConverter.convertVolumeFlow((float) target, mAppPreferences.getDefaultUnits().getDefaultVolumeFlowUnit(), UHHUnits.CUBIC_FEET_PER_MINUTE);

            // The snapshot carries the k-factor even for non-manual diffusers; onResume shows it
            // through updateDiffuser.
            mSaveRegister = new Register(name, diffuser, target);

            mSaveRegister.setKfactor(kFactor);
        }

    }

    /**
     * Method will return the list of diffusers. If for some reason it is null(possibly corrupt file),
     * it will try to re-parse the file.
     */
    private List<Diffuser> getDiffuserList(){
        // Returns the manager's list when it has entries. Otherwise it shows a non-cancelable
        // loading dialog, starts a thread to recheck the diffuser file, reads
        // BranchManager.getDiffusers() at once, and alerts when that list is also empty. The
        // result can be null or empty.
        List<Diffuser> diffuserList = BranchManager.getDiffuserManager(this).list();

        if (diffuserList == null || diffuserList.isEmpty()) {
            mProgress = new ProgressDialog(this);
            mProgress.setTitle(getString(R.string.loading_title));
            mProgress.setMessage(getString(R.string.loading_message));
            mProgress.setCancelable(false);
            mProgress.show();
            Thread thread = new Thread(new LoadingDiffuserThreadRunnable(this));
            thread.start();
        }else{
            return diffuserList;
        }

        // Read right after the thread starts, without waiting for it to finish, so this list may
        // not include the reload.
        diffuserList = BranchManager.getDiffusers();

        if (diffuserList == null || diffuserList.isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.diffuser_file_not_found_title);
            alert.setMessage(R.string.diffuser_file_not_found_message);
            alert.create().show();
        }

        return diffuserList;
    }

    private class LoadingDiffuserThreadRunnable implements Runnable {

        private Context mContext;

        public LoadingDiffuserThreadRunnable(Context context){
            mContext = context;
        }

        @Override
        public void run() {
            BranchManager.getDiffuserManager(mContext).checkDiffuserFile();

            // Closes the loading dialog after the file check returns; the guard covers the case
            // where onDestroy has already closed it.
            if(mProgress != null && mProgress.isShowing()){
                mProgress.dismiss();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logTrackingMessage("[AddEditRegister] [onActivityResult] - RequestCoed: " + requestCode + "resultCode" + resultCode);
        if (requestCode == EDIT_REGISTER_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The picker returns its choice under this key; a missing or null extra is
                // ignored.
                Diffuser diffuser = (Diffuser) data.getSerializableExtra("DiffuserSelectionResultsKey");
                if (diffuser != null) {
                    try {
                        // onPause has normally stored a snapshot before the picker opened; the new
                        // diffuser is put into the snapshot so that onResume rebuilds the screen
                        // with it.
                        if (mSaveRegister != null) {
                            // When going from the manual diffuser to the manual diffuser, the
                            // supply/return type already chosen is kept instead of the type the
                            // picker returned.
                            if(mSaveRegister.getDiffuser().getName().equals("Manual Register")){
                                if(diffuser.getName().equals("Manual Register")){
                                    diffuser.setType(mSaveRegister.getDiffuser().getType());
                                }
                            }
                            mSaveRegister.setDiffuser(diffuser);
                            updateDiffuser(diffuser, mSaveRegister);
                        } else {
                            updateDiffuser(diffuser, mEditRegister);
                        }
                    }catch(MissingDiffuserImageException die){
                        errorTracking("Missing diffuser image - onActivityResult. " + "requestCode: " + requestCode + "resultCode: " + resultCode);
                        showMissingDiffuserDialog(die.getMessage());
                    }

                    // The reminder runs even when the image was missing and the missing-image
                    // dialog is showing.
                    if (diffuser != null) {
                        hoodSkirtReminder(diffuser);
                    }
                }
            }
        }
    }

    /**
     * Converts the dimensions to inches when their units are "ft" and warns when either side is
     * over 24. For example, 2.5 ft by 1 ft becomes 30 by 12 inches and shows the dialog, while
     * exactly 24 by 24 inches does not. Both sides are tested against the same limit, so which
     * getter feeds which variable does not change the outcome.
     */
    private void hoodSkirtReminder(Diffuser diffuser) {
        Dimensions dimen = diffuser.getDimensions();
        double width = dimen.getHeight();
        double depth = dimen.getWidth();
        if (dimen.getUnits().toString().equals("ft")) {
            width = width * 12;
            depth = depth * 12;
        }
        if (width > 24 || depth > 24) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.add_edit_register_hood_adapter_title);
            alert.setMessage(R.string.add_edit_register_hood_adapter_message);
            alert.setCancelable(true);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.create().show();
        }
    }

    /**
     * The log line tolerates null arguments, but register is dereferenced afterwards, so callers
     * must pass a non-null one.
     */
    private void setDiffuser(Diffuser diffuser, Register register) {
        logTrackingMessage(new StringBuilder().append("[AddEditRegister] [setDiffuser] - Diffuser")
                .append(diffuser != null ? diffuser.getName() : "NULL" ).append(" Register: ")
                .append(register != null ? register.getRegisterName() : "NULL").toString());

        register.setDiffuser(diffuser);
    }
    /**
     * Makes a copy of the diffuser by writing it to JSON and reading it back.
     */
    private Diffuser getCopy(Diffuser diffuser) {
        logTrackingMessage(new StringBuilder().append("[AddEditRegister] [getCopy] - Diffuser").
                append(diffuser != null ? diffuser.getName() : "NULL").toString());
        // Any Jackson failure is logged and rethrown unchecked, so it is not handled by the
        // callers' MissingDiffuserImageException handlers.
        try {
            String JSON_Diffuser = MAPPER.writeValueAsString(diffuser);

            Diffuser diffuser_2 = MAPPER.readValue(JSON_Diffuser, Diffuser.class);

            return diffuser_2;
        } catch (Exception e) {
            errorTracking("[getCopy] Troubles reading/writing JSON file. " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Updates the views in a fixed order: copy the diffuser, set the dimension and max-flow text,
     * show or hide the manual controls, then load the image. If the image is missing, the
     * exception comes after the text is updated but before the image, name, type and k-factor
     * change.
     */
    private void updateDiffuser(Diffuser diffuser, Register register) throws MissingDiffuserImageException {
        logTrackingMessage("[AddEditRegister] [updateDiffuser]");
        // mSelectedDiffuser is replaced first, so even when the image is missing, the new diffuser
        // is the one later saved.
        mSelectedDiffuser = getCopy(diffuser);
        mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, false);
        DefaultUnits defaultUnits = mAppPreferences.getDefaultUnits();

        String dimensions = ResourcesUtils.getDimensionsString(this,
                defaultUnits,
                mSelectedDiffuser.getDimensions());
        String neckDimensions = ResourcesUtils.getNeckDimensionsString(this,
                defaultUnits,
                mSelectedDiffuser.getNeckDimensions());
        mDiffuserDimensionText.setText(dimensions);
        mNeckDimensionText.setText(neckDimensions);

        // Max flow is stored in the base unit and shown as the reading in the default unit
        // followed by that unit's name.
        String maxFlowString = new StringBuilder()
                .append(defaultUnits.getReadingStringFromBaseUnit((float) mSelectedDiffuser.getMaxFlow(), "VolumeAirFlow"))
                .append(" ")
                .append(defaultUnits.getDefaultVolumeFlowUnit().toString()).toString();
        mMaxFlowText.setText(maxFlowString);

        //If the diffuser is manual, we want to show the ability to edit the K-Factor and
        // type of flow. Everything else we want it hidden from us.
        if(mSelectedDiffuser.getName().equals("Manual Register")){
            mDiffuserKFactorLayout.setVisibility(View.VISIBLE);
            mRegisterTypeLayout.setVisibility(View.VISIBLE);

            // The radio mirrors the type of the register's stored diffuser; with no register the
            // radio is left untouched.
            if(register != null){
                // Only a type that matches REGISTER selects the register button; every other type
                // selects return.
                if(register.getDiffuser().getType().matches(Type.REGISTER)){
                    mRegisterTypeRadioGroup.check(R.id.add_edit_register_register_flow_type_register_rb);
                }else{
                    mRegisterTypeRadioGroup.check(R.id.add_edit_register_register_flow_type_return_rb);
                }
            }
        }else{
            mDiffuserKFactorLayout.setVisibility(View.GONE);
            mRegisterTypeLayout.setVisibility(View.GONE);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The image is looked up with the diffuser passed in, not the copy, and the error message
        // names that diffuser's image.
        Bitmap b = BranchManager.getDiffuserManager(this).imageFor(diffuser);
        if (b == null) {
            errorTracking("[updateDiffuser] Missing Diffuser Image.");
            throw new MissingDiffuserImageException(getString(R.string.add_edit_register_missing_diffuser_message, diffuser.getImageName()));
        }

        int width = b.getWidth();
        int height = b.getHeight();
        // Both axes use scaledDensity; for example, a 100×80 bitmap at scaledDensity 2.0 becomes
        // 200×160, with filtering turned on.
        float scaleWidth = ((float) dm.scaledDensity);
        float scaleHeight = ((float) dm.scaledDensity);
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        b = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
        mDiffuserImage.setImageBitmap(b);
        mDiffuserName.setText(mSelectedDiffuser.getName());
        mDiffuserType.setText(mSelectedDiffuser.getType().toString());

        // Shows the k-factor as String.valueOf of the double, for example "1.0", and only when a
        // register is given.
        if (register != null) {
            mKFactor.setText(String.valueOf(register.getKfactor()));
        }
    }

    /**
     * Saves the edit in this order: check the diffuser, check the name for duplicates, set the
     * k-factor and type for the manual diffuser, set the diffuser and preference, convert the
     * target, then finish and record the transaction.
     */
    private void editingRegisterDone(){
        logTrackingMessage("[AddEditRegister] [editingRegisterDone]");
        Diffuser diffuser = mSelectedDiffuser;

        // Used as a check that diffusers are available; it may start the reload thread and dialogs
        // described in getDiffuserList.
        List<Diffuser> diffuserList = getDiffuserList();

        if (diffuser == null || diffuserList == null || diffuserList.isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.diffuser_was_not_found_title);
            alert.setMessage(R.string.diffuser_was_not_found_message);
            alert.create().show();
            return;
        }

        String name = mRegisterName.getText().toString().trim();

        //Check for duplicates
        if (!name.equals("")) {
            ArrayList<Register> registerList = mRegManager.getRegisterList();
            if (!registerList.isEmpty()) {
                boolean duplicate = false;
                for (Register reg : registerList) {
                    if (reg.getRegisterName().equals(name)) {
                        // Compared by reference, so only the very object being edited is excluded
                        // from the duplicate check.
                        if (reg != mEditRegister) {//the register being edited is not a duplicate of itself.
                            duplicate = true;
                            break;
                        }
                    }
                }

                if (!duplicate) {
                    mEditRegister.setRegisterName(name);
                } else {
                    errorTracking("Duplicate register: " + name);
                    showDialog (getString(R.string.add_edit_register_duplicate_register_names_title),
                            getString(R.string.add_edit_register_duplicate_register_names_message), false);
                    return;
                }

            } else {//if the list is empty means this is the first point.
                mEditRegister.setRegisterName(name);
            }
        } else {
            // An empty name only shows an error; the edit continues with the register's existing
            // name.
            showErrorDialog(getString(R.string.add_edit_register_name_empty), false);
        }

        // The manual diffuser needs a k-factor above zero or the save stops here; any other
        // diffuser gets a k-factor of 0.
        if (diffuser.getName().equals("Manual Register")) {
            if (!setKFactor()) {
                return;
            }
            mEditRegister.setKfactor(mSetKFactor);

            int radioId = mRegisterTypeRadioGroup.getCheckedRadioButtonId();
            Type diffType = Type.REGISTER;
            if(radioId == mRegisterTypeRegister.getId()){
                diffType = Type.REGISTER;
            }else if(radioId == mRegisterTypeReturn.getId()){
                diffType = Type.RETURN;
            }
            // The type is set on mSelectedDiffuser, which is then stored in the register by
            // setDiffuser below.
            diffuser.setType(diffType);
        } else {
            mEditRegister.setKfactor(0.0d);
        }
        setDiffuser(diffuser, mEditRegister);

        //Set previous diffuser so next time it is automatically selected.
        mAppPreferences.setPreviousDiffuser(diffuser);



        //put in try catch incase target is wrong format
        try{
            //Convert target to cfm
            DefaultUnits defaultUnits = mAppPreferences.getDefaultUnits();
            // On a parse error the dialog is shown and the method still finishes with RESULT_OK,
            // leaving the previous target.
            double targetDouble = Double.valueOf(mTarget.getText().toString());
            targetDouble = UHHUnitConverter.convertVolumeFlow((float)targetDouble, defaultUnits.getDefaultVolumeFlowUnit(), UHHUnits.CUBIC_FEET_PER_MINUTE);
            mEditRegister.setFlowTargetAndRecalculateRatio(targetDouble);
        }catch(NumberFormatException nfe){
            showErrorDialog(getString(R.string.add_edit_register_number_format), false);
        }

        setResult(Activity.RESULT_OK);
        // finish only schedules the close, so the transaction below is still saved.
        finish();

        //Set the saved transaction once all things saved successfully.
        BranchManager.saveTransaction( Status.SETUP, "", AddEditRegister.class.getName(), LoadRegisterScreen.class.getName(), true);
    }

    /**
     * Returns true only for a parsed value above zero and stores it in mSetKFactor. A blank field
     * shows the required message and keeps -1; "0" shows the zero message; a negative value such
     * as "-2" returns false with no dialog.
     */
    private boolean setKFactor(){
        logTrackingMessage("[AddEditRegister] [setKFactor]");
        boolean isDone = false;
        double kFactor = -1;
        try {
            if (mKFactor.getText().toString().equals("")) {
                showErrorDialog(getString(R.string.add_edit_register_manual_k_factor_required), false);
            } else {
                kFactor = Double.parseDouble(mKFactor.getText().toString());
            }
        } catch (NumberFormatException nfe) {
            errorTracking("K-Factor was wrong format: " + mKFactor.getText().toString());
            showErrorDialog(getString(R.string.add_edit_register_error_kfactor), false);
        }
        if (kFactor > 0) {
            isDone = true;
            mSetKFactor = kFactor;
        } else if (kFactor == 0.0d) {
            errorTracking("K-Factor was zero." + mKFactor.getText().toString());
            showErrorDialog(getString(R.string.add_edit_register_error_zero_kfactor), false);
        }

        return isDone;
    }

    /**
     * SAVE add register info for either normal or manual diffusers
     */
    private void addingRegisterDone(){
        logTrackingMessage("[AddEditRegister] [addingRegisterDone]");
        // The name is used exactly as typed, surrounding spaces included, both for the duplicate
        // check and for the new register.
        String name = mRegisterName.getText().toString();
        Diffuser diffuser = mSelectedDiffuser;

        List<Diffuser> diffuserList = getDiffuserList();

        if(diffuser == null || diffuserList == null || diffuserList.isEmpty()){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.diffuser_was_not_found_title);
            alert.setMessage(R.string.diffuser_was_not_found_message);
            alert.create().show();
            return;
        }

        ArrayList<Register> registerList = mRegManager.getRegisterList();
        Register registerCheck = null;

        boolean duplicate = false;
        for (Register reg : registerList) {
            // An exact, case-sensitive match against every existing name marks a duplicate.
            if (reg.getRegisterName().equals(name)) {
                duplicate = true;
                break;
            }
        }

        if (!duplicate) {

            //if diffuser is normal, don't check kfactor.
            //If diffuser is manual, go ahead and check and if invalid, do not save a register.
            if (diffuser.getName().equals("Manual Register")) {
                // An invalid k-factor stops the save before any register is created or added.
                if (!setKFactor()) {
                    return;
                }
            }

            double flowTarget = 0;
            //put in try catch incase target is wrong format
            try {
                // On a parse error flowTarget stays 0 and the register is still created and added.
                DefaultUnits defaultUnits = mAppPreferences.getDefaultUnits();
                flowTarget = Double.valueOf(mTarget.getText().toString());
                flowTarget = UHHUnitConverter.convertVolumeFlow((float)flowTarget, defaultUnits.getDefaultVolumeFlowUnit(), UHHUnits.CUBIC_FEET_PER_MINUTE);
            } catch (NumberFormatException nfe) {
                errorTracking("Target was wrong format: " + mTarget.getText().toString());
                showErrorDialog(getString(R.string.add_edit_register_number_format), true);
            }
            registerCheck = new Register(name, diffuser, flowTarget);
            setDiffuser(diffuser, registerCheck);

            //Set previous diffuser so next time it is automatically selected.
            mAppPreferences.setPreviousDiffuser(diffuser);

            if (registerCheck.getDiffuser().getName().equals("Manual Register")) {
                // mSetKFactor holds the value that setKFactor just validated above.
                registerCheck.setKfactor(mSetKFactor);
                //Save if supply or exhaust register
                int radioId = mRegisterTypeRadioGroup.getCheckedRadioButtonId();
                Type diffType = Type.REGISTER;
                if(radioId == mRegisterTypeRegister.getId()){
                    diffType = Type.REGISTER;
                }else if(radioId == mRegisterTypeReturn.getId()){
                    diffType = Type.RETURN;
                }
                registerCheck.getDiffuser().setType(diffType);
            }
        }
        if(!duplicate){
            // Adds the new register to the shared list and closes with RESULT_OK.
            if(!registerList.isEmpty()) {
                mRegManager.addRegister(registerCheck);
                setResult(Activity.RESULT_OK);
                finish();
            }else if(registerList.isEmpty()){
                mRegManager.addRegister(registerCheck);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }else{
            errorTracking("Register was a duplicate: " + name);
            showDialog(getString(R.string.add_edit_register_duplicate_register_names_title),
                    getString(R.string.add_edit_register_duplicate_register_names_message), false);
            return;
        }

        //Set the saved transaction once all things saved successfully.
        BranchManager.saveTransaction( Status.SETUP, "", AddEditRegister.class.getName(), LoadRegisterScreen.class.getName(), true);


        setResult(Activity.RESULT_OK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here; it closes the screen without setting a result, so
        // the caller receives RESULT_CANCELED.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        logTrackingMessage("[AddEditRegister] [onOptionsItemSelected] - Pressed navigate up button.");
        finish();
        return true;
    }

    /**
     * The on click listener for done button.
     */
    private class DoneButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            logTrackingMessage("[AddEditRegister] [DoneButtonOnClickListener] - Pressed Done Button.");
            doneOperation();
        }
    }

    /**
     * The on click listener for cancel button.
     */
    private class CancelButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            logTrackingMessage("[AddEditRegister] [CancelButtonOnClickListener] - Pressed Cancel Button.");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private class DiffuserLayoutOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            logTrackingMessage("[AddEditRegister] [DiffuserLayoutOnClickListener] - Clicked on diffuser layout.");
            // Passes the current selection to the picker under "Selected Diffuser"; the choice
            // comes back to onActivityResult with EDIT_REGISTER_ACTIVITY_REQUEST_CODE.
            Intent i = new Intent(AddEditRegister.this, SensorDiffuserListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Selected Diffuser", mSelectedDiffuser);
            i.putExtras(bundle);
            startActivityForResult(i, EDIT_REGISTER_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * The dialog cannot be cancelled, and its only button closes this activity.
     */
    private void showMissingDiffuserDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_edit_register_missing_diffuser_image_title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new MissingDiffuserImageOnClickListener(this));
        builder.create().show();
    }
    private class MissingDiffuserImageOnClickListener implements DialogInterface.OnClickListener{

        private Activity mActivity;

        public MissingDiffuserImageOnClickListener(Context context) {
            this.mActivity = (Activity) context;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            mActivity.finish();
        }
    }

    /**
     * Checked exception that updateDiffuser throws when no bitmap exists for the diffuser; its
     * message is the localized text shown in the dialog.
     */
    public class MissingDiffuserImageException extends Exception{
        public MissingDiffuserImageException(String s) {
            super(s);
        }
    }
}
