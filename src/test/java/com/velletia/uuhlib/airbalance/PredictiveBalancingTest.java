package com.velletia.uuhlib.airbalance;

import static com.velletia.uuhlib.airbalance.DuctRegister.PredictiveBalancingAction.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velletia.uuhlib.airbalance.PredictiveBalancing.PredictiveBalanceRegOrder;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Four registers (full-open flow / target): 1: 300/150, 2: 200/200 (not key-capable), 3: 500/200,
 * 4: 400/100; full-open total 1400. Target ratios 2.0, 1.0, 2.5, 4.0, so register 1 is the key.
 * Once set, a register's 1/k is keyFlow * target / keyTarget; unset ones keep their flow as 1/k;
 * a register's flow is total * (1/k) / sum(1/k).
 */
public class PredictiveBalancingTest {
    private PredictiveBalancing pb;

    private static DuctRegister reg(int id, double fullOpen, double target) {
        DuctRegister r = new DuctRegister(id);
        r.pbFlowDamperFullOpen = fullOpen;
        r.pbFlowTarget = target;
        return r;
    }

    @Before
    public void setUp() {
        pb = new PredictiveBalancing();
        pb.AddRegister(reg(1, 300, 150));
        DuctRegister notKey = reg(2, 200, 200);
        notKey.setKeyCandidacy(false);
        pb.AddRegister(notKey);
        pb.AddRegister(reg(3, 500, 200));
        pb.AddRegister(reg(4, 400, 100));
    }

    @Test
    public void optimalOrderSetsHighestTargetRatioFirstAndReadsTheLargestPredictedFlow() {
        pb.StartBalance();
        // key first, then descending target ratio
        assertArrayEquals(new int[]{1, 4, 3, 2}, pb.getRegisterListOrder());
        assertTrue(pb.getRegisters().get(0).isKey());

        // 1/k: key 300, reg 4 300 * 100 / 150 = 200, reg 3 500, reg 2 200; sum 1200
        DuctRegister next = pb.NextRegister();
        assertEquals(4, next.getID());
        assertEquals(SetRegister, next.pbAction);
        assertEquals(1400.0 * 200 / 1200, next.pbFlowSetPoint, 1e-9);

        // predictions: 1: 350, 3: 583.33, 2: 233.33 -> register 3 is read
        DuctRegister read = pb.NextRegister();
        assertEquals(3, read.getID());
        assertEquals(PreAdjReadRegister, read.pbAction);
        read.pbFlowMeasured = 600;
        pb.UpdateRegister(read);
        // total scaled by measured / predicted: 600 / 583.33 * 1400 = 1440
        assertEquals(1440.0, pb.getFlowTotal(), 1e-9);

        // predictions 1: 360, 4: 240, 3: 600, 2: 240; 1/k: 360, 240, 360 * 200 / 150 = 480, 240; sum 1320
        next = pb.NextRegister();
        assertEquals(3, next.getID());
        assertEquals(SetRegister, next.pbAction);
        assertEquals(1440.0 * 480 / 1320, next.pbFlowSetPoint, 1e-9);
        // predictions 1: 392.7, 4: 261.8, 2: 261.8 -> the key is read
        assertEquals(1, pb.NextRegister().getID());
    }

    @Test
    public void maxFlowOrderSetsLargestFullOpenFirstAndReadsTheNextInLine() {
        pb.StartBalance(false, false, PredictiveBalanceRegOrder.maxFlow);
        assertArrayEquals(new int[]{1, 3, 4, 2}, pb.getRegisterListOrder());
        // 1/k: key 300, reg 3 300 * 200 / 150 = 400, reg 4 400, reg 2 200; sum 1300
        DuctRegister next = pb.NextRegister();
        assertEquals(3, next.getID());
        assertEquals(1400.0 * 400 / 1300, next.pbFlowSetPoint, 1e-9);
        DuctRegister read = pb.NextRegister();
        assertEquals(4, read.getID());
        assertEquals(PreAdjReadRegister, read.pbAction);
    }

    @Test
    public void simulationWalksSetReadFinalAndSystemAdjust() {
        pb.StartBalance();
        PredictiveBalancingSimulation sim = new PredictiveBalancingSimulation(pb);
        List<String> steps = new ArrayList<>();
        for (DuctRegister r = sim.ProcessNextStep(); r != null; r = sim.ProcessNextStep())
            steps.add(r.getID() + ":" + r.pbAction);
        assertEquals("[4:SetRegister, 3:PreAdjReadRegister, 3:SetRegister, 1:PreAdjReadRegister,"
                + " 2:SetRegister, 2:FinalRead, 3:FinalRead, 4:FinalRead, 1:FinalRead, 1:SystemAdjust]",
                steps.toString());
        // with every register set, flows share the 1400 in proportion to the targets (650 in all)
        assertEquals(1400.0 * 200 / 650, pb.getRegisters().get(3).pbFlowFinal, 1e-6);
        // mean relative error 1400 / 650 - 1, so the key is set to 1400 * 150 / 650 / (1400 / 650) = its target
        assertEquals(150.0, pb.getRegisters().get(0).pbFlowSetPoint, 1e-6);
        assertNull(pb.NextRegister());
    }
}
