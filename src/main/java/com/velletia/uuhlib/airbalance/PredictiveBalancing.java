/*
 * Guides a register-by-register air balancing pass as a state machine: StartBalance sizes and
 * orders the registers, puts a key register first and sets the cursor to 1, then callers alternate
 * NextRegister, which names the register and the action to carry out, with UpdateRegister, which
 * takes back the measured flow. Both methods share the running flow total, the cursor _RegSetIndex
 * and the pending _Action, and each set or reset step re-predicts every register's flow from its k
 * value. A closing FinalRead sweep runs back to the key register and ends in one SystemAdjust
 * step, after which NextRegister returns null.
 */
package com.velletia.uuhlib.airbalance;

import com.velletia.uuhlib.airbalance.DuctRegister.PredictiveBalancingAction;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PredictiveBalancing implements Serializable
{
	private static final long serialVersionUID = 1L;
	public enum PredictiveBalanceRegOrder { manual, maxFlow, optimal }
	/**
	 * Readings below this flow still become the previous reading, but they do not rescale
	 * _FlowTotal in UpdateRegister.
	 */
	private static final double MINIMUM_FLOW_FOR_UPDATE = 100.0;
	private static final boolean DEFAULT_USE_KSEQ_COMPARE = false;
	private static final PredictiveBalanceRegOrder DEFAULT_BALANCE_ORDER = PredictiveBalanceRegOrder.optimal;
	private static final boolean DEFAULT_USE_OPTIMAL_REG_ORDER = false;
	private static final boolean DEFAULT_USE_XPRESS_BALANCING = true;

	/**
	 * Running estimate of the whole system flow: the sum of full-open flows at start, then
	 * rescaled by each accepted reading.
	 */
	private double _FlowTotal = 0.0;
	private double _FlowPredictedTotal = 0.0;
	/**
	 * Position in _registerList of the register being worked on; index 0 holds the key register,
	 * and -1 marks the end after SystemAdjust.
	 */
	private int _RegSetIndex = 0;
	/**
	 * The action NextRegister hands out next; NextRegister and UpdateRegister advance it between
	 * them.
	 */
	private DuctRegister.PredictiveBalancingAction _Action = PredictiveBalancingAction.SetRegister;
	private boolean _UseKSeqCompare;
	private boolean _UseXpressBalancing;
	/**
	 * Register to read after a set: the highest other prediction, or in k-sequence mode the
	 * neighbour in list order.
	 */
	private DuctRegister _MaxPredictReg;
	private PredictiveBalanceRegOrder _BalanceOrder;
	/**
	 * IDs of the registers in balancing order, filled in by StartBalance.
	 */
	private int[] _RegisterListOrder;
	/**
	 * Transient, so Java serialization does not carry it; the constructor creates it empty.
	 */
	public transient List<DuctRegister> _registerList;
	
	@JsonIgnore
	public DuctRegister getMaxPredictReg() { return _MaxPredictReg;	}

	public void setMaxPredictReg(DuctRegister maxPredictReg) { this._MaxPredictReg = maxPredictReg; }
	
	public void Reset()
	{
		this._registerList.clear();
	}
	
	public void RemoveRegister(DuctRegister ductRegister)
	{
		_registerList.remove(ductRegister);
	}
	
	/**
	 * A register already in the list, as judged by its equals, is not added twice.
	 */
	public void AddRegister(DuctRegister ductRegister)
	{
		if (!_registerList.contains(ductRegister))
			_registerList.add(ductRegister);
	}
	
	public void AddRegisters(List<DuctRegister> registerList)
	{
		for (DuctRegister r : registerList)
			AddRegister(r);
	}
	
	@JsonIgnore
	public List<DuctRegister> getRegisters()
	{
		return _registerList;
	}

	public int[] getRegisterListOrder()
	{
		return _RegisterListOrder;
	}

	public void setRegisterListOrder(int[] registerListOrder)
	{
		this._RegisterListOrder = registerListOrder;
	}
	
	public void StartBalance() {
		StartBalance(DEFAULT_USE_KSEQ_COMPARE, DEFAULT_USE_XPRESS_BALANCING, DEFAULT_BALANCE_ORDER);
	}

	public PredictiveBalancing()
	{
		_FlowTotal = 0.0;
		_FlowPredictedTotal = 0.0;
		_RegSetIndex = 0;
		_Action = PredictiveBalancingAction.SetRegister;
		_registerList = new ArrayList<DuctRegister>();
 	}
	
	/**
	 * Registers must be added first: with an empty list, remove(0) during key selection throws
	 * IndexOutOfBoundsException. Manual order with express balancing forces k-sequence mode, and
	 * maxFlow order forces both express and k-sequence mode, whatever the arguments say.
	 */
	public void StartBalance(boolean useKSeqCompare, boolean useXpressBalancing, PredictiveBalanceRegOrder pbRegOrder)
	{
		_UseKSeqCompare = useKSeqCompare;
		_BalanceOrder = pbRegOrder;
		_UseXpressBalancing = useXpressBalancing;
		if (_UseXpressBalancing & _BalanceOrder == PredictiveBalanceRegOrder.manual)
			_UseKSeqCompare = true;
		else if (_BalanceOrder == PredictiveBalanceRegOrder.maxFlow)
		{
			_UseXpressBalancing = true;
			_UseKSeqCompare = true;
		}
		// All full-open flows are summed first because each register's share below divides by the
		// total; for example, 600 and 400 give a total of 1000 and ratios of 0.6 and 0.4.
		_FlowTotal = 0.0;
		for (DuctRegister r : _registerList) {
			_FlowTotal += r.pbFlowDamperFullOpen;
			r.reset();
		}
		for (DuctRegister r : _registerList) {
			r.pbFlowRatio = r.pbFlowDamperFullOpen / _FlowTotal;
			// Full-open flow over target; for example, 300 over 200 gives 1.5.
			r.pbTargetFlowRatio = r.pbFlowDamperFullOpen / r.pbFlowTarget;
			r.setkInitial(1.0 / r.pbFlowDamperFullOpen);
		}
		if (_BalanceOrder == PredictiveBalanceRegOrder.optimal)
			Collections.sort(_registerList);
		// Select New Key Register
		int maxRatioIndex = -1;
		// Picks the key-eligible register with the smallest full-open to target ratio, so 1.5 wins
		// over 500/250 = 2; if no register can be key, the first one is used.
		for (int i =0;i<_registerList.size();i++)
			if (_registerList.get(i).canBeKey())
				if ((maxRatioIndex < 0) || (_registerList.get(i).pbTargetFlowRatio < _registerList.get(maxRatioIndex).pbTargetFlowRatio))
					maxRatioIndex = i;
		if (maxRatioIndex < 0)
			maxRatioIndex = 0;		
		// Moving the key to the front keeps index 0 as the key for the rest of the pass.
		DuctRegister newKeyReg = _registerList.remove(maxRatioIndex);
		_registerList.add(0, newKeyReg);
		_registerList.get(0).setKey(true);
		// Set k final values
		for (DuctRegister r : _registerList) {
			// kFinal is keyTarget / (keyFullOpen * rTarget); for example, a key with target 200
			// and full-open 300, and a register with target 100, give 200 / (300 * 100).
			r.setkFinal(_registerList.get(0).pbFlowTarget / (_registerList.get(0).pbFlowDamperFullOpen * r.pbFlowTarget));
		}
		// Only registers after the key are reordered: optimal reverses the sorted order, and
		// maxFlow puts the highest full-open flow first.
		if (_BalanceOrder == PredictiveBalanceRegOrder.optimal)
			Collections.reverse(_registerList.subList(1, _registerList.size()));
		else if (_BalanceOrder == PredictiveBalanceRegOrder.maxFlow)
		{
			Collections.sort(_registerList.subList(1, _registerList.size()), new RegInitFlowComp());
		}
		
		// Get Order Added Registers to a list for index
		_RegisterListOrder = new int[_registerList.size()];
		int i = 0;
		for (DuctRegister r : _registerList) {
			_RegisterListOrder[i] = r.getID();
			i++;
		}
		// Index 0 is the key, so setting starts with the second register.
		_RegSetIndex = 1;
		_Action = PredictiveBalancingAction.SetRegister;
	}

	/**
	 * Returns the register to act on, with its pbAction set, or null once the cursor is past the
	 * end or at -1. Read and FinalRead steps change no state here, so UpdateRegister must be
	 * called before asking again, or the same register comes back.
	 */
	public DuctRegister NextRegister()
	{
		DuctRegister nextReg;
		if ((_RegSetIndex >= _registerList.size()) || (_RegSetIndex < 0)) {
			nextReg = null;
		}
		else {
			if ((_Action == PredictiveBalancingAction.SetRegister) || (_Action == PredictiveBalancingAction.ResetRegister)) {
				nextReg = _registerList.get(_RegSetIndex);
				nextReg.setRegisterFlowSet(true);
				ComputeSetPointPredictions();
				nextReg.pbAction = _Action;
				if (_Action == PredictiveBalancingAction.SetRegister) {
					// Express mode skips the post-adjust read and goes straight to a pre-adjust
					// read, or to the final sweep after the last register.
					if (_UseXpressBalancing) {
						_Action = PredictiveBalancingAction.PreAdjReadRegister;
						if (_RegSetIndex + 1 >= _registerList.size())
							_Action = PredictiveBalancingAction.FinalRead;
					} else {
						// Without express mode, each set is checked by a post-adjust read, which
						// then leads to a ResetRegister of the same register.
						_Action = PredictiveBalancingAction.PostAdjReadRegister;
					}
				} else {
					_Action = PredictiveBalancingAction.PreAdjReadRegister;
					if (_RegSetIndex + 1 >= _registerList.size())
						_Action = PredictiveBalancingAction.FinalRead;
				}
			}
			else if ((_Action == PredictiveBalancingAction.FinalRead) || (_Action == PredictiveBalancingAction.SystemAdjust)) {
				nextReg = _registerList.get(_RegSetIndex);
				nextReg.pbAction = _Action;
				// SystemAdjust is handed out once; -1 makes every later call return null.
				if (_Action == PredictiveBalancingAction.SystemAdjust)
					_RegSetIndex = -1;
			}
			else {	//ReadPost / PreReading
				// Read steps measure _MaxPredictReg, chosen in the last prediction, not the
				// register at the cursor.
				nextReg = _MaxPredictReg;
				nextReg.pbAction = _Action;
			}
		}
		return nextReg;
	}
	
	/**
	 * Expects pbFlowMeasured already filled in on the register just read.
	 */
	public void UpdateRegister(DuctRegister r)
	{
		if (_Action == PredictiveBalancingAction.FinalRead) {
			r.pbFlowFinal = r.pbFlowMeasured;
			// The final sweep walks from the last register back to the key at index 0.
			_RegSetIndex--;
			if (_RegSetIndex < 0) {
				// Once all registers are read, the mean relative error of final against target
				// flow rescales the key's set point; finals 10% high on average give keyFinal /
				// 1.1.
				double ave = 0;
				for (DuctRegister dr : _registerList) {
					ave += (dr.pbFlowFinal - dr.pbFlowTarget) / dr.pbFlowTarget;
				}
				ave = ave / _registerList.size();
				_registerList.get(0).pbFlowSetPoint = _registerList.get(0).pbFlowFinal / (ave + 1.0);
				_RegSetIndex = 0;
				_Action = PredictiveBalancingAction.SystemAdjust;
			}
		} else {
			// Update Flow Total		
			if (r.pbFlowMeasured >= MINIMUM_FLOW_FOR_UPDATE) {
				// Reads compared against a prediction scale the total by measured over predicted,
				// so 120 measured against 100 predicted turns 1000 into 1200; other reads scale it
				// by previous over current reading.
				if ((_Action == PredictiveBalancingAction.PostAdjReadRegister) || (_UseXpressBalancing && (_Action == PredictiveBalancingAction.PreAdjReadRegister)))
					_FlowTotal = (r.pbFlowMeasured / r.pbFlowPrediction) * _FlowTotal;
				else
					_FlowTotal = (r.pbFlowPreviousMeasured / r.pbFlowMeasured) * _FlowTotal;
			}
			r.pbFlowPreviousMeasured = r.pbFlowMeasured;		
			// Predict New Flow Values
			for (int i=0; i<_registerList.size(); i++) {
				// Predictions and both k values are refreshed from the new total and the current
				// ratios, with kFinal again taken relative to the key at index 0.
				_registerList.get(i).pbFlowPrediction = _registerList.get(i).pbFlowRatio * _FlowTotal;
				_registerList.get(i).setkInitial(1.0 / _registerList.get(i).pbFlowPrediction);
				_registerList.get(i).setkFinal(_registerList.get(0).pbFlowTarget / (_registerList.get(0).pbFlowPrediction * _registerList.get(i).pbFlowTarget));
			}
			// Next Readings
			if (_Action == PredictiveBalancingAction.PostAdjReadRegister)
				_Action = PredictiveBalancingAction.ResetRegister;
			else {
				// Any read other than a post-adjust read moves on to set the next register; a
				// post-adjust read instead leads to a reset of the same register.
				_Action = PredictiveBalancingAction.SetRegister;			
				_RegSetIndex++;
			}
		}
	}
	
	/**
	 * Splits _FlowTotal in proportion to 1/k: total / (k_r * sum of 1/k over the others + 1)
	 * equals total * (1/k_r) / (sum of 1/k over all), so 1/k values of 600 and 400 with a total of
	 * 1000 give 600 and 400. The register at the cursor takes the result as its set point, and the
	 * others take it as predictions. In maxFlow order, the registers still to be set are then
	 * re-sorted by prediction, highest first.
	 */
	private void ComputeSetPointPredictions()
	{
		double flowPredict;
		_FlowPredictedTotal = 0.0;
		_MaxPredictReg = null;
		for (int rIndex = 0; rIndex<_registerList.size(); rIndex++)
		{
			double sumK = 0.0;
			for (int kIndex=0; kIndex<_registerList.size(); kIndex++)
				if (kIndex != rIndex)
					sumK += 1.0 / _registerList.get(kIndex).getKValue();
			flowPredict = _FlowTotal / ((_registerList.get(rIndex).getKValue() * sumK) + 1.0);
			_FlowPredictedTotal += flowPredict;
			if (rIndex == _RegSetIndex)
				_registerList.get(rIndex).pbFlowSetPoint = flowPredict;
			else {
				_registerList.get(rIndex).pbFlowPrediction = flowPredict;
				// Outside k-sequence mode, the register with the highest prediction, excluding the
				// cursor, becomes the one to read next.
				if (!_UseKSeqCompare) {
					if (_MaxPredictReg != null) {
						if (flowPredict > _MaxPredictReg.pbFlowPrediction)
							_MaxPredictReg = _registerList.get(rIndex);
					} else {
						_MaxPredictReg = _registerList.get(rIndex);
					}
				}
			}
		}
		// Maximum Flow First
		if (_BalanceOrder == PredictiveBalanceRegOrder.maxFlow)
			Collections.sort(_registerList.subList(_RegSetIndex + 1, _registerList.size()), new RegPredictFlowComp());		
		// Get Max Prediction - if in kseq comp mode
		if (_UseKSeqCompare) {
			// In k-sequence mode the next register in order is read; after the last register, the
			// one before it is read.
			if (_RegSetIndex + 1 < _registerList.size())
				_MaxPredictReg = _registerList.get(_RegSetIndex + 1);
			else
				_MaxPredictReg = _registerList.get(_RegSetIndex - 1);
		} 		
		// Set Flow Ratios
		for (int rIndex = 0; rIndex<_registerList.size(); rIndex++)
		{
			// Normalising by the predicted total makes the ratios sum to 1; UpdateRegister
			// multiplies them by the new total.
			if (rIndex == _RegSetIndex)
				_registerList.get(rIndex).pbFlowRatio = _registerList.get(rIndex).pbFlowSetPoint / _FlowPredictedTotal;
			else
				_registerList.get(rIndex).pbFlowRatio = _registerList.get(rIndex).pbFlowPrediction / _FlowPredictedTotal;
		}
	}
	
	/**
	 * Orders by pbFlowPrediction, highest first; equal values compare as 0.
	 */
	class RegPredictFlowComp implements Comparator<DuctRegister>
	{
	    @Override
	    public int compare(DuctRegister a, DuctRegister b)
	    {
	        return a.pbFlowPrediction < b.pbFlowPrediction ? 1 : a.pbFlowPrediction > b.pbFlowPrediction ? -1 : 0;
	    }
	}

	/**
	 * Orders by full-open flow, highest first.
	 */
	class RegInitFlowComp implements Comparator<DuctRegister>
	{
	    @Override
	    public int compare(DuctRegister a, DuctRegister b)
	    {
	        return a.pbFlowDamperFullOpen < b.pbFlowDamperFullOpen ? 1 : a.pbFlowDamperFullOpen > b.pbFlowDamperFullOpen ? -1 : 0;
	    }
	}

	public double getFlowTotal() {
		return _FlowTotal;
	}

	public void setFlowTotal(double flowTotal) {
		this._FlowTotal = flowTotal;
	}

	public double getFlowPredictedTotal() {
		return _FlowPredictedTotal;
	}

	public void setFlowPredictedTotal(double flowPredictedTotal) {
		this._FlowPredictedTotal = flowPredictedTotal;
	}

	public int getRegSetIndex() {
		return _RegSetIndex;
	}

	public void setRegSetIndex(int regSetIndex) {
		this._RegSetIndex = regSetIndex;
	}

	public DuctRegister.PredictiveBalancingAction getAction() {
		return _Action;
	}

	public void setAction(DuctRegister.PredictiveBalancingAction action) {
		this._Action = action;
	}

	public boolean isUseKSeqCompare() {
		return _UseKSeqCompare;
	}

	public void setUseKSeqCompare(boolean useKSeqCompare) {
		this._UseKSeqCompare = useKSeqCompare;
	}

	public boolean isUseXpressBalancing() {
		return _UseXpressBalancing;
	}

	public void setUseXpressBalancing(boolean useXpressBalancing) {
		this._UseXpressBalancing = useXpressBalancing;
	}

	public PredictiveBalanceRegOrder getBalanceOrder() {
		return _BalanceOrder;
	}

	public void setBalanceOrder(PredictiveBalanceRegOrder pbRegOrder) {
		this._BalanceOrder = pbRegOrder;
	}

	/**
	 * Covers the state machine fields and flags but not the register list or the order array.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_Action == null) ? 0 : _Action.hashCode());
		result = prime * result + ((_BalanceOrder == null) ? 0 : _BalanceOrder.hashCode());
		long temp;
		temp = Double.doubleToLongBits(_FlowPredictedTotal);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(_FlowTotal);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((_MaxPredictReg != null) ? _MaxPredictReg.hashCode() : 0);
		result = prime * result + _RegSetIndex;
		result = prime * result + (_UseKSeqCompare ? 1231 : 1237);
		result = prime * result + (_UseXpressBalancing ? 1231 : 1237);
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
		PredictiveBalancing other = (PredictiveBalancing) obj;
		if (_Action != other._Action)
			return false;
		if (_BalanceOrder != other._BalanceOrder)
			return false;
		if (Double.doubleToLongBits(_FlowPredictedTotal) != Double.doubleToLongBits(other._FlowPredictedTotal))
			return false;
		if (Double.doubleToLongBits(_FlowTotal) != Double.doubleToLongBits(other._FlowTotal))
			return false;
		if (_MaxPredictReg == null) {
			if (other._MaxPredictReg != null)
				return false;
		} else if (!_MaxPredictReg.equals(other._MaxPredictReg))
			return false;
		if (_RegSetIndex != other._RegSetIndex)
			return false;
		if (_UseKSeqCompare != other._UseKSeqCompare)
			return false;
		if (_UseXpressBalancing != other._UseXpressBalancing)
			return false;
		return true;
	}
}
