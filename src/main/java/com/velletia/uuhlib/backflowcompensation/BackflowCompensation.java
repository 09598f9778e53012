package com.velletia.uuhlib.backflowcompensation;

import com.velletia.uuhlib.airbalance.DuctRegister;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Make adjustments to compensate for backflow in the duct.
 */

@SuppressWarnings("WeakerAccess")
public class BackflowCompensation implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean _isInitialized = false;
    /**
     * Transient, so it is not serialized; a deserialized instance gets no list from the
     * constructor, and only _isInitialized is restored.
     */
    private transient List<DuctRegister> _registerList;

    public BackflowCompensation() {
        _registerList = new ArrayList<DuctRegister>();
    }

    /**
     * Duplicates are skipped using DuctRegister.equals, so adding the same register twice keeps
     * one entry.
     */
    public void AddRegister(DuctRegister reg) {
        if (!_registerList.contains(reg)) {
            _registerList.add(reg);
        }
    }

    public void RemoveRegister(DuctRegister reg) {
        _registerList.remove(reg);
    }

    public void AddRegisters(List<DuctRegister> registerList) {
        for (DuctRegister register : registerList)
            AddRegister(register);
    }

    /**
     * Returns the live list, so changes made through it change this object's registers.
     */
    public List<DuctRegister> getRegisters() {
        return _registerList;
    }

    /**
     * While an adjustment is active, the correction factor is recomputed from the current flow;
     * otherwise the factor set by StartCompensate is reused. Example: adjust ratio 1.0,
     * uncompensated 80, pre-adjust 100 gives 0.8; with an initial ratio of 0.5 the polynomial is
     * evaluated at 0.4.
     */
    public double CompensateFlow(DuctRegister reg) {
        if (reg.bfcAdjustActive) {
            double flowRatio = reg.bfcAdjustFlowRatio * (reg.bfcUncompensatedFlow / reg.bfcPreAdjustFlow);
            reg.bfcCorrectionFactor = CalcPolynomialExpansion(flowRatio * reg.bfcInitialFlowRatio, reg.bfcRegCoeff);
        }

        reg.bfcCompensatedFlow = reg.bfcUncompensatedFlow * reg.bfcCorrectionFactor;
        return reg.bfcCompensatedFlow;
    }

    /**
     * Registers added after this call get no initial ratio or correction factor. With flows 200
     * and 100 the ratios are 1.0 and 0.5. On an empty list nothing is computed.
     */
    public void StartCompensate() {
        _isInitialized = true;
        // Capture the highest flow as the baseline for compensated flow calcs.
        double val = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < _registerList.size(); i++) {
            if (_registerList.get(i).bfcInitialFlow > val)
                val = _registerList.get(i).bfcInitialFlow;
        }
        // Calc correction factor before backflow for all registers.
        for (int i = 0; i < _registerList.size(); i++) {
            _registerList.get(i).bfcInitialFlowRatio = _registerList.get(i).bfcInitialFlow / val;
            _registerList.get(i).bfcCorrectionFactor = CalcPolynomialExpansion(_registerList.get(i).bfcInitialFlowRatio, _registerList.get(i).bfcRegCoeff);
        }
    }

    public void StartAdjust(DuctRegister reg) {
        if (_isInitialized)
            reg.bfcAdjustActive = true;
    }

    public void StopAdjust(DuctRegister reg) {
        if (_isInitialized) {
            reg.bfcAdjustActive = false;
            // Capture the adjusted flow ratio to incorporate into future CompensateFlow calculations.
            reg.bfcAdjustFlowRatio *= (reg.bfcUncompensatedFlow / reg.bfcPreAdjustFlow);
        }
    }

    /**
     * Only the registers are cleared; _isInitialized stays true.
     */
    public void Reset() {
        _registerList.clear();
    }

    /**
     * Evaluates the polynomial given by the coefficients (highest order first) at input, using Horner's method.
     *
     * @param input        the value at which to evaluate the polynomial
     * @param coefficients the polynomial coefficients, highest order first
     * @return the polynomial value, or 0 when there are no coefficients
     */
    public double CalcPolynomialExpansion(double input, double[] coefficients) {
        double result;

        if (coefficients.length > 0) {
            result = coefficients[0];
            for (int i = 1; i < coefficients.length; i++) {
                result = (result * input) + coefficients[i];
            }
        } else
            result = 0;

        return result;
    }

    /**
     * hashCode and equals both use only _isInitialized, so they stay consistent with each other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_isInitialized ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BackflowCompensation other = (BackflowCompensation) obj;
        if (_isInitialized != other._isInitialized)
            return false;
        return true;
    }
}
