/*
 * Runs the balancing steps without real measurements: after a set or reset step it stores the set
 * point and the other registers' predictions as computed flows, and for each read step it feeds
 * that computed flow back to UpdateRegister as the measurement. Callers repeat ProcessNextStep
 * until it returns null.
 */
package com.velletia.uuhlib.airbalance;

import com.velletia.uuhlib.airbalance.DuctRegister.PredictiveBalancingAction;

public class PredictiveBalancingSimulation 
{
	protected PredictiveBalancing pb;
	
	public PredictiveBalancingSimulation( PredictiveBalancing pdb )
	{
		this.pb = pdb;
	}
	
	public DuctRegister ProcessNextStep()
	{
		DuctRegister reg = pb.NextRegister();
		if (reg != null)
		{
			if( (reg.pbAction==PredictiveBalancingAction.SetRegister) ||
					(reg.pbAction==PredictiveBalancingAction.ResetRegister) )
			{
				if( reg.pbAction == PredictiveBalancingAction.SetRegister )
					reg.pbLastCalcFlowValue = reg.pbFlowSetPoint;
				else
					reg.pbLastCalcFlowValue = reg.pbFlowSetPoint;

				// The other registers keep their predictions, so a later read of any of them has a
				// value.
				for( DuctRegister r : pb._registerList )
					if( r != reg )
						r.pbLastCalcFlowValue = r.pbFlowPrediction;
			}
			else if( reg.pbAction == PredictiveBalancingAction.SystemAdjust )
			{
				reg.pbLastCalcFlowValue = reg.pbFlowSetPoint;
			}
			else // PreAdjReadRegister, PostAdjReadRegister or FinalRead
			{
				reg.pbFlowMeasured = reg.pbLastCalcFlowValue;
				pb.UpdateRegister( reg );
			}
		}

		return reg;
	}

}
