package com.velletia.uuhlib.airbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A trunk is a branch whose registerList holds only DuctBranch objects, and the casts below rely
 * on that. DuctSystem reaches these protected methods by trunk ID.
 */
public class DuctTrunk extends DuctBranch
{
	private static final long serialVersionUID = 1L;

	//--------------------------------------------------------------------------------
	//constructor

	public DuctTrunk(int trunkID)
	{
		super(trunkID);
	}

	//--------------------------------------------------------------------------------
	//methods for auto balance feature
	//--------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------
	//add methods
	//these methods must be called before any of the balance... methods are called
	//--------------------------------------------------------------------------------
	
	protected boolean addBranch(int branchID)
	{
		// Branch IDs are not checked for duplicates here.
		return registerList.add(new DuctBranch(branchID));
	}

	protected boolean addRegister(int branchID, int registerID)
	{
		// Every per-branch call here returns false, and changes nothing, when no branch has this
		// ID.
		DuctBranch branch = (DuctBranch) findRegister(branchID);
		return (branch != null) ? branch.addRegister(registerID) : false;
	}

	protected boolean addRegister(int branchID, int registerID, double flowTarget)
	{
		DuctBranch branch = (DuctBranch) findRegister(branchID);
		return (branch != null) ? branch.addRegister(registerID, flowTarget) : false;
	}

	//--------------------------------------------------------------------------------
	//remove methods
	//these methods must be called before any of the balance... methods are called
	//--------------------------------------------------------------------------------
	
	protected boolean removeBranch(int branchID)
	{
		DuctBranch branch = (DuctBranch) findRegister(branchID);
		return (branch != null) ? registerList.remove(branch) : false;
	}

	protected boolean removeRegister(int branchID, int registerID)
	{
		DuctBranch branch = (DuctBranch) findRegister(branchID);
		return (branch != null) ? branch.removeRegister(registerID) : false;
	}

	//--------------------------------------------------------------------------------
	//methods to set and change flows
	//these methods can be called at any time before any of the balance... methods
	//are called and/or during the balancing process
	//--------------------------------------------------------------------------------

	protected boolean setRegisterFlowTarget(int branchID, int registerID,
        double flowTarget)
	{
		DuctBranch branch = (DuctBranch) findRegister(branchID);
		return (branch != null) ? branch.setRegisterFlowTarget(registerID, flowTarget)
			: false;
	}

	protected boolean setRegisterFlowAsIs(int branchID, int registerID,
        double flowAsIs)
	{
		DuctBranch branch = (DuctBranch) findRegister(branchID);
		return (branch != null) ? branch.setRegisterFlowAsIs(registerID, flowAsIs)
			: false;
	}

	protected boolean setRegisterFlowDamperFullOpen(int branchID, int registerID,
		double flowDamperFullOpen)
	{
		DuctBranch branch = (DuctBranch) findRegister(branchID);
		return (branch != null) ?
			branch.setRegisterFlowDamperFullOpen(registerID, flowDamperFullOpen) : false;
	}

	/**
	 * Returns true whenever the branch is found. The register-level outcome is not passed up.
	 */
	protected boolean setRegisterFlowFinal(int branchID, int registerID,
		double flowFinal)
	{
		DuctBranch branch = (DuctBranch) findRegister(branchID);

		if (branch != null)
			branch.setRegisterFlowFinal(registerID, flowFinal);

		return (branch != null);
	}

	//--------------------------------------------------------------------------------
	//special getters
	//--------------------------------------------------------------------------------

	protected int getBranchKeyID()
	{
		// Index 0 is the key branch only after readyToBalanceRegisters has sorted the list. An
		// empty trunk makes get(0) throw IndexOutOfBoundsException, here and in the two getters
		// below.
		return registerList.get(0).getID();
	}

	@Override
	protected int getRegisterKeyID()
	{
		DuctBranch keyBranch = (DuctBranch) registerList.get(0);
		return keyBranch.getRegisterKeyID();
	}

	protected DuctBranch getKeyBranch()
	{
		return (DuctBranch) registerList.get(0);
	}

	//--------------------------------------------------------------------------------
	//balancing model
	//to use this model you must first add the required branches and registers by
	//calling the add... methods.  the method calls must be used in a hierarchical
	//progression (trunk-branch-register).

	//until the balancing process actually starts you can add or remove branches and
	//registers by calling the add... and remove... methods.

	//you balance the registers by calling the get... methods in the following
	//progression until they are set to zero or all have been completed:
	//	getNextRegister
	//	...register final adjust method
	//	getNextBranch
	//	...branch final adjust method
	//--------------------------------------------------------------------------------

	@Override
	public DuctSystemResult readyToBalanceRegisters()
	{
		// Needs at least one branch. An empty list leaves found null, and the check below throws
		// NullPointerException. A failing branch's result is returned as is, and the trunk is
		// neither sorted nor started. The success result carries the key branch ID and its key
		// register ID, but no trunk ID.
		DuctSystemResult found = null;

		for (DuctRegister register : registerList)
		{
			DuctBranch branch = (DuctBranch) register;
			found = branch.readyToBalanceRegisters();

			if (found.getResult() != DuctSystemResult.Result.Success)
				break;

			//carry the branch's totals over into its own flows
			branch.setFlowAsIs(branch.getFlowAsIsTotal());
			branch.setFlowTargetAndRecalculateRatio(branch.getFlowTargetTotal());
			branch.setFlowDamperFullOpenAndRecalculate(branch.getFlowInitialTotal());
		}

		// Sorting follows the loop so each branch's own flows are already set from its totals.
		// Index 0 afterwards is the key branch.
		if (found.getResult() == DuctSystemResult.Result.Success)
		{
			//sort registerList
			//don't need to sort the register lists in the branches
			//because that is handled by the branch readyToBalanceRegisters
			Collections.sort(registerList);

			//set totals
			flowInitialTotal = 0.0;
			flowTargetTotal = 0.0;
			flowAsIsTotal = 0.0;

			// The totals were reset to zero above, so a repeated call does not add onto earlier
			// sums.
			for (DuctRegister register : registerList)
			{
				DuctBranch branch = (DuctBranch) register;
				flowInitialTotal += branch.getFlowDamperFullOpen();
				flowTargetTotal += branch.getFlowTarget();
				flowAsIsTotal += branch.getFlowAsIs();
			}

			//set key branch and dp2
			DuctBranch branch = (DuctBranch) registerList.get(0);

			// The key branch's DP2 is copied to every other branch, hence the loop starts at 1.
			branch.setKey(true);
			double dp2 = branch.getDP2();

			for (int i = 1; i < registerList.size(); i++)
				registerList.get(i).setDP2(dp2);

			//initialize
			targetIndex = 0;
			// The cursor starts at 0, so getNextRegister begins in the key branch.
			balancing = true;

			//return the ids of the register in the key branch
			found = new DuctSystemResult(DuctSystemResult.Result.Success, branch.getID(),
				branch.getRegisterKeyID());
		}

		return found;
	}

	/**
	 * Only an empty trunk fails. The cursor starts at 1 to skip the key branch, so a trunk with
	 * one branch succeeds, but its first getNextBranch returns NoMoreRegisters.
	 */
	public DuctSystemResult readyToBalanceBranches()
	{
		DuctSystemResult found = null;

		if (registerList.size() >= 1)	//balancing starts with the second branch
		{
			//branches are already sorted so just initialize
			DuctBranch branch = (DuctBranch) registerList.get(0);
			targetIndex = 1;
			balancing = true;
			found = new DuctSystemResult(DuctSystemResult.Result.Success, branch.getID(),
                branch.getRegisterKeyID());
		}
		else	//insufficient branches to perform balancing
		{
			found = new DuctSystemResult(DuctSystemResult.Result.InsufficientNumberOfRegisters);
		}

		return found;
	}

	/**
	 * Puts each branch and this trunk into verify mode. getNextBranch then uses each branch's
	 * stored set point. Always returns true.
	 */
	@Override
	public boolean readyToVerify()
	{
		for (DuctRegister register : registerList)
		{
			DuctBranch branch = (DuctBranch) register;
			branch.readyToVerify();
		}

		targetIndex = 0;
		balancing = false;

		return true;
	}

	/**
	 * Moves to the next branch only when the current one reports no success. The branch's result
	 * is rebuilt with the branch ID. Both arms do the same thing, whatever the balancing flag.
	 */
	@Override
	public DuctSystemResult getNextRegister()
	{
		DuctSystemResult found = new DuctSystemResult(DuctSystemResult.Result.NoMoreRegisters);

		if (balancing)
		{
			while (targetIndex < registerList.size())
			{
				//if found returns the ids of the next register in the current branch
				//then returns those otherwise moves on to the next branch in the trunk
				DuctBranch branch = (DuctBranch) registerList.get(targetIndex);
				found = branch.getNextRegister();

				if (found.getResult() == DuctSystemResult.Result.Success)
				{
					found = new DuctSystemResult(DuctSystemResult.Result.Success,
						branch.getID(), found.getRegisterID(), found.getFlowTarget());
					
					break;
				}

				targetIndex++;
			}
		}
		else
		{
			while (targetIndex < registerList.size())
			{
				//if found returns the ids of the next register in the current branch
				//then returns those otherwise moves on to the next branch in the trunk
				DuctBranch branch = (DuctBranch) registerList.get(targetIndex);
				found = branch.getNextRegister();

				if (found.getResult() == DuctSystemResult.Result.Success)
				{
					found = new DuctSystemResult(DuctSystemResult.Result.Success,
						branch.getID(), found.getRegisterID(), found.getFlowTarget());

					break;
				}

				targetIndex++;
			}
		}

		return found;
	}

	/**
	 * Returns one branch per call, then advances the cursor. The key register's target is the
	 * branch set point times its share of the branch target. Example: set point 300, key register
	 * target 80 and branch total 240 give 300 x 80/240 = 100. A zero branch total gives Infinity
	 * or NaN, not an exception. While balancing, the set point comes from
	 * calcSetPoint(targetIndex); in verify mode it comes from the branch itself.
	 */
	public DuctSystemResult getNextBranch()
	{
		DuctSystemResult found = new DuctSystemResult(DuctSystemResult.Result.NoMoreRegisters);

		if (balancing)
		{
			if (targetIndex < registerList.size())
			{
				DuctBranch branch = (DuctBranch) registerList.get(targetIndex);
				DuctRegister keyRegister = branch.getKeyRegister();
				//flow target of the key register scaled from the branch set point
				double flowTarget = calcSetPoint(targetIndex) * (keyRegister.getFlowTarget() /
					branch.getFlowTargetTotal());

				found = new DuctSystemResult(DuctSystemResult.Result.Success,
					branch.getID(), branch.getRegisterKeyID(), flowTarget);
				
				targetIndex++;
			}
		}
		else
		{
			if (targetIndex < registerList.size())
			{
				DuctBranch branch = (DuctBranch) registerList.get(targetIndex);
				DuctRegister keyRegister = branch.getKeyRegister();
				//flow target of the key register scaled from the branch set point
				double flowTarget = branch.getFlowSetPoint() * (keyRegister.getFlowTarget() /
					branch.getFlowTargetTotal());

				found = new DuctSystemResult(DuctSystemResult.Result.Success,
					branch.getID(), branch.getRegisterKeyID(), flowTarget);
				
				targetIndex++;
			}
		}
		
		return found;
	}
	
	//--------------------------------------------------------------------------------
	//summary
	//--------------------------------------------------------------------------------

	protected DuctTrunkSummary getTrunkSummary()
	{
		//get branch data summaries
		List<DuctBranchSummary> summaryList = new ArrayList<>();
		// The final total is summed anew on each call.
		flowFinalTotal = 0.0;

		for (DuctRegister register : registerList)
		{
			DuctBranch branch = (DuctBranch) register;
			DuctBranchSummary summary = branch.getBranchSummary();
			summaryList.add(summary);
			flowFinalTotal += branch.getFlowFinalTotal();
		}

		double flowFinalChangePcnt = 0.0;
		// Double division does not throw. An as-is total of 0 is skipped, so the percent stays
		// 0.
		try { if (flowAsIsTotal != 0.0) flowFinalChangePcnt =
			((flowFinalTotal - flowAsIsTotal) / flowAsIsTotal) * 100.0; }
		catch (Exception ex) { }

		return new DuctTrunkSummary
			(registerID, pbIsKey, flowTargetTotal, flowAsIsTotal, flowInitialTotal, flowFinalTotal,
            pbFlowRatio, flowFinalChangePcnt, summaryList);
	}
}
