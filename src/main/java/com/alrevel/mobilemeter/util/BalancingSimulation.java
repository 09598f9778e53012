/*
 * Runs a predictive balancing pass to its end and keeps a snapshot of each register it steps
 * through. SimulateBalance seeds each register's fully-open damper flow from its initial flow,
 * starts the balance, then calls PredictiveBalancingSimulation.ProcessNextStep until it returns
 * null. GenerateSimulatedRegisterList runs that pass on the manager returned by
 * aBranchManager.copy() and closes that manager afterwards. It then installs the result as the
 * caller's process registers and marks the ones before the saved process stage as processed.
 */
package com.alrevel.mobilemeter.util;

import com.velletia.uuhlib.airbalance.PredictiveBalancing;
import com.velletia.uuhlib.airbalance.PredictiveBalancingSimulation;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.balancing.BalancingSuggestionFragment;

import java.util.ArrayList;

public class BalancingSimulation {
    public static ArrayList<Register> SimulateBalance(boolean aIsSimulation, boolean aExpressMode, PredictiveBalancing.PredictiveBalanceRegOrder aStartingRegOrder, BranchManager aBranchManager) {
        VelletiaActivity.logTrackingMessage("[BalancingSimulation] [SimulateBalance]");

        PredictiveBalancing predictiveBalancing = aBranchManager.getPredictiveBalancing();

        // Set the project up for the simulation
        for(Register register : aBranchManager.getRegisterList()) {
            // StartBalance is called after this loop, so every register already has its full-open
            // damper flow set from its initial flow.
            register.pbFlowDamperFullOpen = register.bfcInitialFlow;
        }
        predictiveBalancing.StartBalance(aIsSimulation, aExpressMode, aStartingRegOrder);

        PredictiveBalancingSimulation simulation = new PredictiveBalancingSimulation(predictiveBalancing);
        Register reg = (Register)simulation.ProcessNextStep();

        ArrayList<Register> simulatedRegs = new ArrayList<>();
        while(reg != null) {
            // Each step is stored as a new Register built from the returned one. The first null
            // ends the loop, so a simulation with no steps returns an empty list.
            simulatedRegs.add(new Register(reg));
            reg = (Register)simulation.ProcessNextStep();
        }

        return simulatedRegs;
    }

    public static boolean GenerateSimulatedRegisterList(BranchManager aBranchManager) {
        VelletiaActivity.logTrackingMessage("[BalancingSimulation] [GenerateSimulatedRegisterList]");

        boolean balancingCompleted = false;

        if(aBranchManager.getBalancingMethod() != null) {
            BranchManager simulationBranchManager = aBranchManager.copy();
            // The simulation flag is always true and the order is always optimal. Express mode is
            // on only when the branch's method is EXPRESS.
            ArrayList<Register> simulationRegisterList = SimulateBalance(true, aBranchManager.getBalancingMethod() == BalancingSuggestionFragment.PredictiveBalancingMethods.EXPRESS, PredictiveBalancing.PredictiveBalanceRegOrder.optimal, simulationBranchManager);
            simulationBranchManager.close();

            // An empty simulation leaves the existing process registers in place and the method
            // returns false.
            if(simulationRegisterList.size() > 0) {
                aBranchManager.setProcessRegisters(simulationRegisterList);
                balancingCompleted = true;
            }

            int i;
            // Mark the registers before the saved process stage as processed
            for(i = 0; i < aBranchManager.getProcessRegisters().size(); i++) {
                if(i >= aBranchManager.getProcessStageIndex()) {
                    break;
                } else {
                    aBranchManager.getProcessRegisters().get(i).setHasProcessed(true);
                }
            }
        }

        return balancingCompleted;
    }


}
