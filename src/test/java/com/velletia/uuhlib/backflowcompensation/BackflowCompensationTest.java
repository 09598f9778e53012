/*
 * Pins down BackflowCompensation's arithmetic with two registers that share the correction
 * polynomial. A register's compensated flow is its uncompensated flow times the polynomial's value
 * at some ratio. The first test uses the ratio of each initial flow to the largest. The second
 * shows that adjusting multiplies the kept ratio by measured over pre-adjust flow, and that
 * StopAdjust stores the result.
 */
package com.velletia.uuhlib.backflowcompensation;

import static org.junit.Assert.assertEquals;

import com.velletia.uuhlib.airbalance.DuctRegister;

import org.junit.Test;

/** Correction polynomial 0.5x + 1 on two registers with initial flows 200 and 100. */
public class BackflowCompensationTest {

    private static DuctRegister reg(int id, double initialFlow) {
        DuctRegister r = new DuctRegister(id);
        r.bfcInitialFlow = initialFlow;
        // With coefficients {0.5, 1.0} the tests expect 0.5x + 1, for example 1.5 at x = 1.0.
        r.bfcRegCoeff = new double[]{0.5, 1.0};
        return r;
    }

    @Test
    public void staticFlowIsScaledByTheFactorAtItsShareOfTheLargestInitialFlow() {
        BackflowCompensation bfc = new BackflowCompensation();
        DuctRegister big = reg(1, 200), small = reg(2, 100);
        bfc.AddRegister(big);
        bfc.AddRegister(small);
        bfc.StartCompensate();
        // ratios 1.0 and 0.5 -> factors 1.5 and 1.25
        big.bfcUncompensatedFlow = 180;
        small.bfcUncompensatedFlow = 80;
        // 180 * 1.5 = 270 and 80 * 1.25 = 100.
        assertEquals(270.0, bfc.CompensateFlow(big), 1e-9);
        assertEquals(100.0, bfc.CompensateFlow(small), 1e-9);
    }

    @Test
    public void adjustingRecomputesTheFactorAndStopAdjustKeepsTheRatio() {
        BackflowCompensation bfc = new BackflowCompensation();
        DuctRegister big = reg(1, 200), small = reg(2, 100);
        bfc.AddRegister(big);
        bfc.AddRegister(small);
        bfc.StartCompensate();

        bfc.StartAdjust(small);
        small.bfcPreAdjustFlow = 100;
        small.bfcUncompensatedFlow = 60;
        // flow ratio 60 / 100 = 0.6, polynomial at 0.6 * 0.5 = 0.3 -> 1.15; 60 * 1.15 = 69
        assertEquals(69.0, bfc.CompensateFlow(small), 1e-9);
        bfc.StopAdjust(small);

        // a second adjustment builds on the kept ratio 0.6: 0.6 * 30 / 60 = 0.3, polynomial at 0.15 -> 1.075
        bfc.StartAdjust(small);
        small.bfcPreAdjustFlow = 60;
        small.bfcUncompensatedFlow = 30;
        // 30 * 1.075 = 32.25.
        assertEquals(30 * 1.075, bfc.CompensateFlow(small), 1e-9);
        bfc.StopAdjust(small);
        assertEquals(0.3, small.bfcAdjustFlowRatio, 1e-12);
        // not adjusting: the last factor stays, 40 * 1.075
        small.bfcUncompensatedFlow = 40;
        assertEquals(40 * 1.075, bfc.CompensateFlow(small), 1e-9);
    }
}
