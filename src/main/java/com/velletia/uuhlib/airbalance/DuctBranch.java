package com.velletia.uuhlib.airbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DuctBranch extends the register and lets you balance a branch of the system.
 * It also allows you to calculate a correct Register Set Point for each
 * register in the branch based on the kFactors of the registers.
 * 
 */
public class DuctBranch extends DuctRegister {
    private static final long serialVersionUID = 1L; // used for serialization

    // Protected Fields
    protected double flowInitialTotal = 0; // total of the initial flow for all
                                           // registers in the branch
    protected double flowTargetTotal = 0; // total of the target flow for all
                                          // registers in the branch
    protected double flowAsIsTotal = 0; // total of the as-is damper flow for all
                                        // registers in the branch
    protected double flowFinalTotal = 0; // total of the final flow for all
                                         // registers in the branch (filled in
                                         // by getBranchSummary)
    protected int targetIndex = 1; // tracks how far along in targeting process
    protected boolean balancing = true; // are we balancing the registers or
                                        // verifying the registers?
    protected List<DuctRegister> registerList = new ArrayList<DuctRegister>(); // list
                                                                               // of
                                                                               // registers
                                                                               // which
                                                                               // make
                                                                               // up
                                                                               // this
                                                                               // branch

    /**
     * Parameterized Constructor - use this one to generate a new branch.
     * 
     * @param id
     *            - the branch's identification
     */
    public DuctBranch(int id) {
        // The branch ID is only the branch's own ID; it is not checked against the IDs of the
        // registers it holds.
        super(id);
    }

    // --- Public Methods ---

    /**
     * addRegister - add a register to the branch.
     * 
     * @param registerID
     *            - identification for the register
     * 
     * @return true if the add is successful, false if the add was unsuccessful
     */
    protected boolean addRegister(int registerID) {
        // Duplicate IDs are not rejected; findRegister then returns only the last register with
        // that ID.
        return this.registerList.add(new DuctRegister(registerID));
    }

    // Allows you to add a register with a specific initial flow rate
    protected boolean addRegister(int registerID, double initialFlowRate) {
        return this.registerList.add(new DuctRegister(registerID, initialFlowRate));
    }

    // removeRegister - remove a register based on its ID
    protected boolean removeRegister(int registerID) {
        // we need to find the register
        DuctRegister tempReg = this.findRegister(registerID);
        // If the ID is not found, tempReg is null and the list holds no null entries added by this
        // class, so this returns false.
        return this.registerList.remove(tempReg); // remove it from the branch
                                                  // and return the result of
                                                  // the attempt
    }

    // setRegisterFlowTarget - update the Target Flow Rate for a register
    // based on its ID
    protected boolean setRegisterFlowTarget(int registerID, double targetFlowRate) {
        // we need to find the register so we know which one to update
        DuctRegister tempReg = this.findRegister(registerID);
        if (tempReg != null)
            tempReg.setFlowTargetAndRecalculateRatio(targetFlowRate); // update
                                                                      // the
                                                                      // target
                                                                      // flow
                                                                      // rate
        // if we found the register return true for success
        return (tempReg != null);
    }

    // setRegisterFlowAsIs - update the As-Is Flow Rate for a register based on
    // its ID
    protected boolean setRegisterFlowAsIs(int registerID, double registerFlowAsIs) {
        // we need to find the register so we know which one to update
        DuctRegister tempReg = this.findRegister(registerID);
        if (tempReg != null)
            tempReg.setFlowAsIs(registerFlowAsIs); // update the As-Is flow rate

        // if we found the register return true for success
        return (tempReg != null);
    }

    // setRegisterFlowDamperFullOpen - update the Flow Initial (Full Open) Flow
    // Rate for a register based on its ID
    protected boolean setRegisterFlowDamperFullOpen(int registerID, double registerFlowInitial) {
        // we need to find the register so we know which one to update
        DuctRegister tempReg = this.findRegister(registerID);
        // This changes only the register; flowInitialTotal, which every set point is scaled by, is
        // summed again only in readyToBalanceRegisters.
        if (tempReg != null)
            tempReg.setFlowDamperFullOpenAndRecalculate(registerFlowInitial); // update
                                                                              // the
                                                                              // initial
                                                                              // flow
                                                                              // rate

        // if we found the register return true for success
        return (tempReg != null);
    }

    // setRegisterFlowFinal - update the Flow Final Flow Rate for a register
    // based on its ID
    protected boolean setRegisterFlowFinal(int registerID, double registerFlowFinal) {
        // we need to find the register so we know which one to update
        DuctRegister tempReg = this.findRegister(registerID);
        if (tempReg != null)
            tempReg.setFlowFinal(registerFlowFinal); // update the final flow
                                                     // rate

        // if we found the register return true for success
        return (tempReg != null);
    }

    // getFlowInitialTotal - return the initial flow for the branch
    protected double getFlowInitialTotal() {
        return this.flowInitialTotal;
    }

    // getFlowTargetTotal - return the target flow for the branch
    protected double getFlowTargetTotal() {
        return this.flowTargetTotal;
    }

    // getFlowAsIsTotal - return the sum of the AsIs flows for all the
    // registers
    // in the branch
    protected double getFlowAsIsTotal() {
        return this.flowAsIsTotal;
    }

    // getFlowFinalTotal - return the final flow for the branch
    protected double getFlowFinalTotal() {
        return this.flowFinalTotal;
    }

    // get the ID of the key register (first register in the list)
    protected int getRegisterKeyID() {
        // Throws IndexOutOfBoundsException on an empty branch; index 0 is the key only after
        // readyToBalanceRegisters has sorted the list.
        return this.registerList.get(0).getID();
    }

    protected DuctRegister getKeyRegister() {
        return this.registerList.get(0);
    }

    // readyToBalanceRegisters - sorts the list of registers using its
    // compareTo method, totals all the flow rates, sets Dp2,
    // and finally designates which register is the key register.
    public DuctSystemResult readyToBalanceRegisters() {
        DuctSystemResult result;

        // make sure we have the minimum number of items in the list
        if (this.registerList.size() >= 1) {
            // The order from DuctRegister.compareTo decides which register becomes the key and the
            // order registers are targeted in. Registers added later are neither sorted nor
            // totalled until this runs again.
            Collections.sort(this.registerList); // sort the list

            // Totals are zeroed first so that calling this more than once does not add the flows
            // twice.
            flowInitialTotal = 0; // initialize the total flow rates for the
                                  // branch
            flowTargetTotal = 0; // initialize the total flow rates for the
                                 // branch
            flowAsIsTotal = 0; // initialize the total flow rates for the branch

            // loop through all the registers in the branch and add their flow
            // rates to the branch totals
            for (DuctRegister r : this.registerList) {
                flowInitialTotal = flowInitialTotal + r.getFlowDamperFullOpen(); // initial
                                                                                 // flow
                flowTargetTotal = flowTargetTotal + r.getFlowTarget(); // target
                                                                       // flow
                flowAsIsTotal = flowAsIsTotal + r.getFlowAsIs(); // as-is
                                                                 // flow
            }

            // Take the first register as the key and set the Dp2 value for all
            // registers in the branch
            DuctRegister tempReg = this.registerList.get(0); // the first
                                                             // register is the
                                                             // key
            tempReg.setKey(true); // set this register as the key
            // The key's Dp2 is copied to every other register so the whole branch shares one
            // value.
            double dp2 = tempReg.getDP2(); // this is our Dp2 value

            // loop through the remainder of the registers and set the Dp2 value
            // that we figured out
            for (int i = 1; i < this.registerList.size(); i++)
                this.registerList.get(i).setDP2(dp2);

            // Balancing starts at index 1 because the key is the reference and is not adjusted.
            targetIndex = 1; // the key register is not adjusted, so
                             // we can start our balancing process with the next
                             // register in the list
            balancing = true; // we will start by balancing the registers

            result = new DuctSystemResult(DuctSystemResult.Result.Success, tempReg.getID());
        } else
            result = new DuctSystemResult(DuctSystemResult.Result.InsufficientNumberOfRegisters); // not
                                                                                                  // enough
                                                                                                  // registers
                                                                                                  // to
                                                                                                  // balance

        return result;
    }

    // readyToVerify
    public boolean readyToVerify() {
        // Verification starts at index 0 so the key is checked against its own target flow too.
        targetIndex = 0;
        balancing = false;

        // Always returns true; it only changes the mode and the position.
        return true;
    }

    // finalAdjustment - only adjust the key (or only) register to its target flow
    public DuctSystemResult finalAdjustment() {
        // Throws IndexOutOfBoundsException on an empty branch.
        return new DuctSystemResult(DuctSystemResult.Result.Success, this.registerID, this.registerList.get(0).getID(),
                this.registerList.get(0).getFlowTarget());
    }

    // getNextRegister() - returns the target of the next register that needs
    // to be
    // adjusted. The first register (index 0) is always the key and thus
    // doesn't need to be adjusted while balancing. After the key is adjusted,
    // this method will adjust the rest of the registers in the branch to their
    // Target Setpoints.
    public DuctSystemResult getNextRegister() {
        // not successful and no more registers
        DuctSystemResult result = new DuctSystemResult(DuctSystemResult.Result.NoMoreRegisters);

        if (balancing) {
            // We are still balancing registers
            if (targetIndex < this.registerList.size()) {
                // successful, there are still more registers in
                // the list
                DuctRegister register = this.registerList.get(targetIndex); // give
                                                                            // me
                                                                            // the
                                                                            // next
                                                                            // register
                                                                            // in
                                                                            // the
                                                                            // list
                                                                            // so
                                                                            // we
                                                                            // can
                                                                            // target
                                                                            // it
                double setPoint = this.calcSetPoint(targetIndex); // calculate
                                                                  // the setpoint
                                                                  // for this
                                                                  // register

                result = new DuctSystemResult(DuctSystemResult.Result.Success, register.getID(), setPoint);
                // Advances only after a register was handed out, so once past the end every
                // further call returns NoMoreRegisters.
                targetIndex++;
            }
        } else {
            // we are verifying registers
            if (targetIndex < this.registerList.size()) {
                // we are still verifying
                DuctRegister register = this.registerList.get(targetIndex); // get
                                                                            // the
                                                                            // next
                                                                            // register
                double setpoint = register.getFlowTarget();
                result = new DuctSystemResult(DuctSystemResult.Result.Success, register.getID(), setpoint);
                targetIndex++;
            }
        }

        return result;
    }

    @Override
    public void reset() {
        // Only the mode flag and the registers are reset; targetIndex and the totals keep their
        // values until readyToBalanceRegisters sets them again.
        this.balancing = true;

        for (DuctRegister reg : this.registerList)
            reg.reset();
    }

    // getBranchSummary()
    protected DuctBranchSummary getBranchSummary() {
        // make list of registers to be used in BranchSummary class
        List<DuctRegisterSummary> summaryList = new ArrayList<DuctRegisterSummary>();
        // Summed again on every call, so the total follows the registers' current final flows.
        flowFinalTotal = 0;
        // loop through registers in registerList and add to the summaryList
        for (DuctRegister register : this.registerList) {
            flowFinalTotal = flowFinalTotal + register.getFlowFinal();
            summaryList.add(register.getRegisterSummary());
        }
        // calc flow change
        double percentChange = 0;
        try {
            // A zero as-is total leaves the change at 0 instead of dividing by zero. Example:
            // as-is 400, final 440 gives ((440 - 400) / 400) * 100 = 10.
            if (this.flowAsIsTotal != 0)
                percentChange = ((flowFinalTotal - this.flowAsIsTotal) / this.flowAsIsTotal) * 100;
        } catch (Exception ex) {
        }

        return new DuctBranchSummary(this.registerID, this.pbIsKey, this.flowTargetTotal, this.flowAsIsTotal, this.flowInitialTotal, this.flowFinalTotal, this.getTargetFlowRatio(), percentChange, summaryList);
    }

    // findRegister
    protected DuctRegister findRegister(int registerID) {
        // Every register is checked and later matches overwrite earlier ones, so with duplicate
        // IDs the last one wins. Returns null when the ID is not found.
        DuctRegister tempReg = null; // init temp register to null, it will
                                     // only be null if not found

        // go through all the registers in the branch searching for the ID of
        // the register we are looking for
        for (DuctRegister reg : this.registerList)
            if (reg.getID() == registerID)
                tempReg = reg; // found the register we were looking for

        return tempReg;
    }

    // calcSetPoint
    protected double calcSetPoint(int index) {
        double sp;
        double spN = this.calcSetPointNumerator(index);
        double spD = this.calcSetPointDenominator(index);

        // This equals flowInitialTotal / (k at index * sum of 1/k of every register). Registers
        // before and at index use kFinal, later ones kInitial, so a register's share goes down as
        // its k goes up. Example: two registers, index 1, flowInitialTotal 300, kFinal 2 and 1:
        // numerator 2 * 300 = 600, denominator 1 + 2 = 3, set point 200. A denominator of zero
        // gives Infinity or NaN, not an exception.
        sp = spN / spD;

        // put this variable called sp into the registerList so it can be used
        // elsewhere
        this.registerList.get(index).setFlowSetPoint(sp);
        // Only the register at index is marked as set; the others below get set points but not the
        // flag.
        this.registerList.get(index).setRegisterFlowSet(true);

        double spNi;
        for (int j = 0; j < this.registerList.size(); j++) {
            // Every other register gets a set point from getKValue of all the other registers,
            // over the same denominator as the register at index.
            if (j != index) {
                spNi = calcIntermediateSetPointNumerator(j);
                this.registerList.get(j).setFlowSetPoint(spNi / spD);
            }
        }
        return sp;
    }

    // calcSetPointNumerator
    private double calcSetPointNumerator(int index) {
        double sp = 1;

        for (int j = 0; j < this.registerList.size(); j++) {
            // The register at index itself is left out of the product; with a single register the
            // product stays 1.
            if (j < index)
                sp = sp * this.registerList.get(j).getkFinal(); // multiplying
                                                                // kFinal of all
                                                                // of the
                                                                // registers
                                                                // up to index
            else if (j > index)
                sp = sp * this.registerList.get(j).getkInitial(); // multiplying
                                                                  // kInitial
                                                                  // of all the
                                                                  // registers
                                                                  // beyond
                                                                  // index
            // NOTE: that this is the SETPOINT TARGET, not the target flow rate
            // of the register(s)
        }

        // The product is scaled by the branch's full-open total, so that total must be current
        // from readyToBalanceRegisters.
        sp = sp * this.flowInitialTotal;

        return sp;
    }

    private double calcIntermediateSetPointNumerator(int index) {
        double sp = 1;

        for (int j = 0; j < this.registerList.size(); j++) {
            if (j != index)
                sp = sp * this.registerList.get(j).getKValue();
        }

        sp = sp * this.flowInitialTotal;
        return sp;
    }

    // calcSetPointDenominator
    private double calcSetPointDenominator(int index) {
        double sp = 0;
        double spD;

        for (int i = 0; i < this.registerList.size(); i++) {
            spD = 1;

            for (int j = 0; j < this.registerList.size(); j++) {
                // Each term leaves out register i, so the denominator has one term per register;
                // dividing it by the product of all k gives the sum of 1/k.
                if (j != i) {
                    // registers up to the index use their final kFactors
                    if (j <= index) {
                        spD = spD * this.registerList.get(j).getkFinal();
                    } else {
                        // the rest of the registers use their initial kFactors
                        spD = spD * this.registerList.get(j).getkInitial();
                    }
                }
            }
            sp += spD;
        }

        return sp;
    }

}
