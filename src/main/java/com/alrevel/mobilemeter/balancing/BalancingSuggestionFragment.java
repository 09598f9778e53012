/*
 * Lets the user pick a balancing method and starts the chosen flow. When the activity is created,
 * the fragment builds a Suggestion for each offered method, runs a simulated EXPRESS balance on a
 * copy of the BranchManager and keeps the resulting process register list. Tapping the EXPRESS row
 * puts that simulated list into the real manager, compensates the full-open flows, starts
 * predictive balancing and opens the balance screen. Tapping PROPORTIONAL turns predictive mode
 * off and opens the proportional screen. A side drawer offers pause, preferences and zeroing the
 * hood, and the host activity calls toggleDrawer from its menu key and options handlers.
 */
package com.alrevel.mobilemeter.balancing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velletia.uuhlib.airbalance.PredictiveBalancing;
import com.velletia.uuhlib.backflowcompensation.BackflowCompensation;
import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.util.BalancingSimulation;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ZeroProbe;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Fragment that displays the results of when a process is calculated using EXPRESS and PROPORTIONAL
 *
 */
public class BalancingSuggestionFragment extends Fragment implements
        ConnectionDialog.ConnectResultListener {

    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mSuggestionListView;

    /**
     * Holds one process register list for each simulated method, in the order the loop adds them;
     * only EXPRESS is simulated, so its list sits at index 0.
     */
    private ArrayList<ArrayList<Register>> mPredictiveProcessLists;
    private ArrayList<Register> mPredictedProcessRegisters;
    private BranchManager mRegManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [onCreateView]");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_balancing_suggestion, container, false);

        mSuggestionListView = (ListView) view.findViewById(R.id.balance_suggestion_list_view);

        // The host must be a BalancingSuggestion activity, or the cast fails.
        mRegManager = ((BalancingSuggestion) getActivity()).getRegManager();

        String[] itemsArr = getResources().getStringArray(R.array.balancing_suggestion_menu_array);
        ListView menuDrawerListView = (ListView) view.findViewById(R.id.balancing_suggestion_menu_drawer_list_view);
        mDrawer = (DrawerLayout) view.findViewById(R.id.balancing_suggestion_drawer_layout);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The drawer entries come from a string array, and the drawer click listener maps
        // positions 0, 1 and 2 to pause, preferences and zero hood, so the array order must match
        // that mapping.
        ArrayList<String> menuItems = new ArrayList<>(Arrays.asList(itemsArr));
        menuDrawerListView.setAdapter(new LoadRegistersNavDrawerAdapter(getContext(), menuItems));
        menuDrawerListView.setOnItemClickListener(new DrawerOnItemClickListener(mRegManager, getContext()));
        // The toggle is created here but synced in onActivityCreated, once the activity exists.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawer, R.string.drawer_open, R.string.drawer_close);
        // Lets this fragment receive options menu callbacks.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [onActivityCreated]");


        ArrayList<Suggestion> suggestions = new ArrayList<>();
        mPredictiveProcessLists = new ArrayList<>();

        // The enum order is ADVANCED, EXPRESS, PROPORTIONAL, and ADVANCED matches neither branch,
        // so the suggestions end up as [EXPRESS, PROPORTIONAL]; the click handler relies on
        // exactly that position mapping.
        for (PredictiveBalancingMethods type : PredictiveBalancingMethods.values()) {

            if (type == PredictiveBalancingMethods.EXPRESS) {
                // The simulation runs on a copy, so the real manager's process registers and
                // method stay as they are until the user picks EXPRESS.
                BranchManager predictedRegManager = mRegManager.copy();

                predictedRegManager.setBalancingMethod(type);

                BalancingSimulation.GenerateSimulatedRegisterList(predictedRegManager);

                // The process list is taken from the copy before close is called on it.
                mPredictiveProcessLists.add(predictedRegManager.getProcessRegisters());
                predictedRegManager.close();
                // Ratings are fixed for each method, GOOD for EXPRESS and OK for PROPORTIONAL, and
                // do not depend on the simulation result.
                String rating = getString(SuggestionRatings.GOOD.getSuggestionRatingResourceId());
                Suggestion suggestion = new Suggestion(type, rating);
                suggestions.add(suggestion);
            }
            else if (type == PredictiveBalancingMethods.PROPORTIONAL)
            {
                String rating = getString(SuggestionRatings.OK.getSuggestionRatingResourceId());
                Suggestion suggestion = new Suggestion(type, rating);
                suggestions.add(suggestion);
            }
        }

        BalanceSuggestionAdapter balanceSuggestionAdapter = new BalanceSuggestionAdapter(getContext(), suggestions);
        mSuggestionListView.setAdapter(balanceSuggestionAdapter);
        mSuggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PredictiveBalancingMethods type;

                // Positions follow the order of the suggestions list; any other position falls
                // back to EXPRESS.
                switch (position) {
                    case 0:
                        VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [onActivityCreated] - Selected EXPRESS");
                        type = PredictiveBalancingMethods.EXPRESS;
                        break;
                    case 1:
                        VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [onActivityCreated] - Selected PROPORTIONAL");
                        type = PredictiveBalancingMethods.PROPORTIONAL;
                        break;
                    default:
                        VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [onActivityCreated] - Selected default EXPRESS");
                        type = PredictiveBalancingMethods.EXPRESS;
                        break;
                }
                if (type == PredictiveBalancingMethods.EXPRESS) {

                    // The row position is used as the list index, so row 0 picks the EXPRESS
                    // simulation result stored at index 0.
                    mPredictedProcessRegisters = mPredictiveProcessLists.get(position);

                    mRegManager.setProcessRegisters(mPredictedProcessRegisters);

                    mRegManager.setBalancingMethod(type);

                    // StartCompensate is called once before the loop, and the loop then
                    // compensates each register in turn.
                    BackflowCompensation compensator = mRegManager.getBackFlowCompensator();

                    compensator.StartCompensate();

                    // Set each register's full open flow to its compensated initial flow
                    for(Register register: mRegManager.getRegisterList())
                    {
                        // The uncompensated flow is reset to the initial flow first, so each
                        // register is compensated from its starting value; the compensated result
                        // then becomes its damper-full-open flow.
                        register.bfcUncompensatedFlow = register.bfcInitialFlow;
                        compensator.CompensateFlow(register);
                        register.pbFlowDamperFullOpen = register.bfcCompensatedFlow;
                    }

                    // The process list, the method, the compensated flows and the predictive flag
                    // are all set before StartBalance is called.
                    mRegManager.setIsPredictiveBalancing(true);//Signal that Predictive balancing has started

                    mRegManager.getPredictiveBalancing().StartBalance(true,
                            true, PredictiveBalancing.PredictiveBalanceRegOrder.optimal);

                    mRegManager.setNextRegisterPosition();

                    Intent intent = new Intent(getContext(), BalanceScreenActivity.class);
                    startActivity(intent);
                    // Transactions are saved only outside replay, so replaying a session does not
                    // record this step again.
                    if (!mRegManager.getIsInReplay())
                        BranchManager.saveTransaction(Status.INITIALIZING, "Simulating balancing process and determining the best balancing method.", BalancingSuggestion.class.getName(), BalanceScreenActivity.class.getName(), false);

                } else if (type == PredictiveBalancingMethods.PROPORTIONAL) {

                    // The proportional path clears the predictive flag and uses none of the
                    // simulated lists.
                    mRegManager.setIsPredictiveBalancing(false);
                    mRegManager.setBalancingMethod(PredictiveBalancingMethods.PROPORTIONAL);
                    Intent intent = new Intent(getContext(), ProportionalBalancingActivity.class);
                    startActivity(intent);
                    if (!mRegManager.getIsInReplay())
                        BranchManager.saveTransaction(Status.INITIALIZING, "Starting the proportional balancing screen", BalancingSuggestion.class.getName(), ProportionalBalancingActivity.class.getName(), false);
                }
            }
        });

        // Syncs the drawer indicator with the drawer's current state now that the activity exists.
        mDrawerToggle.syncState();
    }

    /**
     * Opens the start drawer when it is closed and closes it when it is open.
     */
    public void toggleDrawer() {
        VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [toggleDrawer]");
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            mDrawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void canceledConnectionDialog(boolean cancelled) {
    }

    @Override
    public void connectResult(boolean result) {
    }

    /**
     * Handles taps on the drawer menu; the positions follow the order of the menu string array.
     */
    private class DrawerOnItemClickListener implements ListView.OnItemClickListener {

        private BranchManager mRegManager;
        private Context mContext;

        public DrawerOnItemClickListener(BranchManager mRegManager, Context mContext) {
            VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [DrawerOnItemClickListener] [DrawerOnItemClickListener]");
            this.mRegManager = mRegManager;
            this.mContext = mContext;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Every tap closes the drawer first, including taps on positions that have no action.
            mDrawer.closeDrawers();

            Intent intent;
            switch (position) {
                case 0: //Pause
                    VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [DrawerOnItemClickListener] - Selected Pause");
                    // The fragment itself is passed as the connect-result listener, and its
                    // callbacks do nothing here.
                    new ShowPauseDialog(mRegManager, getContext(), Status.BALANCING, false, BalancingSuggestionFragment.this, null).show();

                    break;
                case 1: //Preferences
                    VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [DrawerOnItemClickListener] - Selected Preferences");
                    intent = new Intent(getContext(), AppPreferenceChooserActivity.class);
                    startActivity(intent);

                    break;
                case 2: //Zero Hood
                    VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [DrawerOnItemClickListener] - Selected Zero Hood");
                    // Uses the context passed in at construction rather than the fragment's
                    // current context.
                    new ZeroProbe(mRegManager, mContext, null).zero();
                    break;
                default:
                    break;
            }

            // A transaction is saved after every drawer tap, whatever the position, and without
            // the replay check that the suggestion list uses.
            BranchManager.saveTransaction(Status.INITIALIZING, "", BalancingSuggestion.class.getName(), BalancingSuggestion.class.getName(), false);

        }
    }

    /**
     * Each rating carries the string resource of its label; the loop in onActivityCreated never
     * assigns BEST.
     */
    public enum SuggestionRatings {
        BEST (R.string.balancing_suggestion_best_text),
        GOOD (R.string.balancing_suggestion_good_text),
        OK (R.string.balancing_suggestion_ok_text);

        private int mSuggestionRatingResourceId;

        SuggestionRatings(int id)
        {
            mSuggestionRatingResourceId = id;
        }

        public int getSuggestionRatingResourceId()
        {
            return mSuggestionRatingResourceId;
        }
    }

    /**
     * Each method carries the string resource of its label, and the declared order sets the loop
     * order in onActivityCreated.
     */
    public enum PredictiveBalancingMethods {
        ADVANCED (R.string.balancing_suggestion_advanced_option_text),
        EXPRESS (R.string.balancing_suggestion_express_option_text),
        PROPORTIONAL (R.string.balancing_suggestion_proportional_option_text);

        private int mMethodStringResourceId;

        PredictiveBalancingMethods(int id)
        {
            mMethodStringResourceId = id;
        }

        public int getMethodResourceId()
        {
            return mMethodStringResourceId;
        }
    }

    /**
     * Pairs a method with its rating text; the list adapter shows only the method.
     */
    public static class Suggestion {
        private PredictiveBalancingMethods mMethod;
        private String mSuggestion;

        public Suggestion(PredictiveBalancingMethods method, String suggestion) {
            VelletiaActivity.logTrackingMessage("[BalancingSuggestionFragment] [Suggestion] [Suggestion]");
            mMethod = method;
            mSuggestion = suggestion;
        }

        public PredictiveBalancingMethods getMethod() {
            return mMethod;
        }

        public void setMethod(PredictiveBalancingMethods method) {
            mMethod = method;
        }

        public String getSuggestion() {
            return mSuggestion;
        }
    }

}
