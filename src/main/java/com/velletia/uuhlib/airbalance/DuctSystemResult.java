/*
 * Carries the outcome of one balancing step: a Result status plus the trunk, branch and register
 * ids and the flow target that step points to. Each constructor sets only the fields it takes, and
 * the fields are assigned nowhere else, so any field left out keeps the Java default of 0 or 0.0.
 */
package com.velletia.uuhlib.airbalance;

public class DuctSystemResult
{
	//--------------------------------------------------------------------------------
	//public members

	public enum Result { Success, NoMoreRegisters, InsufficientNumberOfRegisters }

	//--------------------------------------------------------------------------------
	//private members
	private Result result;
	/**
	 * These default to 0 when a constructor leaves them out; results built in DuctTrunk, for
	 * example, carry no trunk id until DuctSystem rewraps them with trunk.getID().
	 */
	private int registerId;
	private double flowTarget;
	private int branchId;
	private int trunkId;

	//--------------------------------------------------------------------------------
	//constructors

	public DuctSystemResult(Result result, int trunkId, int branchId, int registerId,
		double flowTarget)
	{
		this.result = result;
		this.trunkId = trunkId;
		this.branchId = branchId;
		this.registerId = registerId;
		this.flowTarget = flowTarget;
	}

	/**
	 * Leaves flowTarget at 0.0, as in the results of the readyToBalance methods.
	 */
	public DuctSystemResult(Result result, int trunkId, int branchId, int registerId)
	{
		this.result = result;
		this.trunkId = trunkId;
		this.branchId = branchId;
		this.registerId = registerId;
	}

	public DuctSystemResult(Result result, int branchId, int registerId,
		double flowTarget)
	{
		this.result = result;
		this.branchId = branchId;
		this.registerId = registerId;
		this.flowTarget = flowTarget;
	}

	public DuctSystemResult(Result result, int branchId, int registerId)
	{
		this.result = result;
		this.branchId = branchId;
		this.registerId = registerId;
	}

	public DuctSystemResult(Result result, int registerId, double flowTarget)
	{
		this.result = result;
		this.registerId = registerId;
		this.flowTarget = flowTarget;
	}

	public DuctSystemResult(Result result, int registerId)
	{
		this.result = result;
		this.registerId = registerId;
	}

	/**
	 * Status-only form, used for NoMoreRegisters and InsufficientNumberOfRegisters; every id reads
	 * 0, so check getResult first.
	 */
	public DuctSystemResult(Result result)
	{
		this.result = result;
	}

	//--------------------------------------------------------------------------------
	//getters

	public Result getResult()
	{
		return result;
	}

	public int getTrunkID()
	{
		return trunkId;
	}

	public int getBranchID()
	{
		return branchId;
	}

	public int getRegisterID()
	{
		return registerId;
	}

	public double getFlowTarget()
	{
		return flowTarget;
	}
}
