package com.velletia.uuhlib.airbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A system is the top of the trunk-branch-register tree. Its registerList holds only DuctTrunk
 * objects, and every cast below relies on that.
 */
public class DuctSystem extends DuctTrunk
{
	private static final long serialVersionUID = 1L;

	//--------------------------------------------------------------------------------
	//constructor

	public DuctSystem()
	{
		//parent needs ID in its base class whereas here it's irrelevant
		super(0);
	}

	//--------------------------------------------------------------------------------
	//public methods
	//--------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------
	//add methods
	//these methods must be called before any of the balance... methods are called
	//--------------------------------------------------------------------------------
	
	public boolean addTrunk(int trunkID)
	{
		// Duplicate trunk IDs are not rejected here. Later lookups by that ID reach whichever
		// trunk findRegister returns.
		return registerList.add(new DuctTrunk(trunkID));
	}

	public boolean addBranch(int trunkID, int branchID)
	{
		// Every per-trunk call here returns false, and changes nothing, when no trunk has this ID.
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);
		return (trunk != null) ? trunk.addBranch(branchID) : false;
	}

	public boolean addRegister(int trunkID, int branchID, int registerID)
	{
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);
		return (trunk != null) ? trunk.addRegister(branchID, registerID) : false;
	}

	public boolean addRegister(int trunkID, int branchID, int registerID, double flowTarget)
	{
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);
		return (trunk != null) ? trunk.addRegister
			(branchID, registerID, flowTarget) : false;
	}

	//--------------------------------------------------------------------------------
	//remove methods
	//these methods must be called before any of the balance... methods are called
	//--------------------------------------------------------------------------------
	
	public boolean removeTrunk(int trunkID)
	{
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);
		return (trunk != null) ? registerList.remove(trunk) : false;
	}

	public boolean removeBranch(int trunkID, int branchID)
	{
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);
		return (trunk != null) ? trunk.removeBranch(branchID) : false;
	}

	public boolean removeRegister(int trunkID, int branchID, int registerID)
	{
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);
		return (trunk != null) ? trunk.removeRegister(branchID, registerID) : false;
	}

	//--------------------------------------------------------------------------------
	//methods to set and change flows
	//these methods can be called at any time before any of the balance... methods
	//are called and/or during the balancing process
	//--------------------------------------------------------------------------------

	public boolean setRegisterFlowTarget(int trunkID, int branchID, int registerID,
        double flowTarget)
	{
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);
		return (trunk != null) ? trunk.setRegisterFlowTarget(branchID, registerID, flowTarget)
			: false;
	}

	public boolean setRegisterFlowAsIs(int trunkID, int branchID, int registerID,
        double flowAsIs)
	{
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);
		return (trunk != null) ? trunk.setRegisterFlowAsIs(branchID, registerID, flowAsIs)
			: false;
	}

	public boolean setRegisterFlowDamperFullOpen(int trunkID, int branchID, int registerID,
		double flowDamperFullOpen)
	{
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);
		return (trunk != null) ?
			trunk.setRegisterFlowDamperFullOpen(branchID, registerID, flowDamperFullOpen)
			: false;
	}

	/**
	 * This result only says whether the trunk was found. The outcome at branch and register level
	 * is not passed up.
	 */
	public boolean setRegisterFlowFinal(int trunkID, int branchID, int registerID,
		double flowFinal)
	{
		DuctTrunk trunk = (DuctTrunk) findRegister(trunkID);

		if (trunk != null)
			trunk.setRegisterFlowFinal(branchID, registerID, flowFinal);

		return (trunk != null);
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
	//	getNextTrunk
	//	...trunk final adjust method
	//	...system final adjust method
	//--------------------------------------------------------------------------------

	@Override
	public DuctSystemResult readyToBalanceRegisters()
	{
		// Precondition: at least one trunk. With an empty list, found stays null and the getResult
		// check below throws NullPointerException. If a trunk fails, its result is returned
		// unchanged, and the system is neither sorted nor started.
		DuctSystemResult found = null;

		for (DuctRegister register : registerList)
		{
			DuctTrunk trunk = (DuctTrunk) register;
			found = trunk.readyToBalanceRegisters();

			if (found.getResult() != DuctSystemResult.Result.Success)
				break;

			//carry the trunk's totals over into its own flows
			trunk.setFlowAsIs(trunk.getFlowAsIsTotal());
			trunk.setFlowTargetAndRecalculateRatio(trunk.getFlowTargetTotal());
			trunk.setFlowDamperFullOpenAndRecalculate(trunk.getFlowInitialTotal());
		}

		// Sorting waits until every trunk has its own flows set from its totals. Whatever trunk
		// lands at index 0 afterwards becomes the key trunk.
		if (found.getResult() == DuctSystemResult.Result.Success)
		{
			//sort registerList
			//don't need to sort the branch lists in the trunks
			//because that is handled in the trunk readyToBalanceRegisters method
			Collections.sort(registerList);

			//set totals
			flowInitialTotal = 0.0;
			flowTargetTotal = 0.0;
			flowAsIsTotal = 0.0;

			// The totals were reset to zero above, so a repeated call does not add onto earlier
			// sums.
			for (DuctRegister register : registerList)
			{
				DuctTrunk trunk = (DuctTrunk) register;
				flowInitialTotal += trunk.getFlowDamperFullOpen();
				flowTargetTotal += trunk.getFlowTarget();
				flowAsIsTotal += trunk.getFlowAsIs();
			}

			//set key trunk and dp2
			DuctTrunk trunk = (DuctTrunk) registerList.get(0);

			// The key trunk's DP2 is copied to every other trunk, hence the loop starts at 1.
			trunk.setKey(true);
			double dp2 = trunk.getDP2();

			for (int i = 1; i < registerList.size(); i++)
				registerList.get(i).setDP2(dp2);

			//initialize
			targetIndex = 0;
			// The cursor starts at 0, so getNextRegister begins with the key trunk's registers.
			// The balancing flag makes getNextTrunk use calcSetPoint.
			balancing = true;

			//return the ids of the register in the key branch of the key trunk
			found = new DuctSystemResult(DuctSystemResult.Result.Success, trunk.getID(),
				trunk.getBranchKeyID(), trunk.getRegisterKeyID());
		}

		return found;
	}

	/**
	 * Assumes readyToBalanceRegisters has already sorted the trunks; this only asks each trunk to
	 * prepare its branches. It has the same empty-list precondition, since found would stay null.
	 * On success it returns the key trunk, branch and register IDs.
	 */
	@Override
	public DuctSystemResult readyToBalanceBranches()
	{
		DuctSystemResult found = null;

		for (DuctRegister register : registerList)
		{
			found = ((DuctTrunk) register).readyToBalanceBranches();

			if (found.getResult() != DuctSystemResult.Result.Success)
				break;
		}

		if (found.getResult() == DuctSystemResult.Result.Success)
		{
			//trunks are already sorted so just initialize
			DuctTrunk trunk = (DuctTrunk) registerList.get(0);

			targetIndex = 0;
			balancing = true;
			found = new DuctSystemResult(DuctSystemResult.Result.Success,
				trunk.getID(), trunk.getBranchKeyID(), trunk.getRegisterKeyID());
		}

		return found;
	}

	/**
	 * Only an empty system fails. The cursor starts at 1 to skip the key trunk, so with a single
	 * trunk this succeeds, but the first getNextTrunk returns NoMoreRegisters.
	 */
	public DuctSystemResult readyToBalanceTrunks()
	{
		DuctSystemResult found = null;

		if (registerList.size() >= 1)	//balancing starts with the second trunk
		{
			//trunks are already sorted so just initialize
			DuctTrunk trunk = (DuctTrunk) registerList.get(0);

			targetIndex = 1;
			balancing = true;
			found = new DuctSystemResult(DuctSystemResult.Result.Success,
				trunk.getID(), trunk.getBranchKeyID(), trunk.getRegisterKeyID());
		}
		else	//insufficient trunks to perform balancing
		{
			found = new DuctSystemResult(DuctSystemResult.Result.InsufficientNumberOfRegisters);
		}

		return found;
	}

	/**
	 * Puts every trunk and the system into verify mode. Cursors go back to 0 and balancing is
	 * cleared, so getNextTrunk then uses each trunk's stored set point instead of calcSetPoint.
	 * Always returns true.
	 */
	@Override
	public boolean readyToVerify()
	{
		for (DuctRegister register : registerList)
		{
			DuctTrunk trunk = (DuctTrunk) register;
			trunk.readyToVerify();
		}

		targetIndex = 0;
		balancing = false;

		return true;
	}

	/**
	 * Needs at least one trunk, and index 0 must already be the key trunk from
	 * readyToBalanceRegisters. An empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	@Override
	public DuctSystemResult finalAdjustment()
	{
		//returns the key register of the key branch within the key trunk together
		//with its flow target

		DuctTrunk trunk = (DuctTrunk) registerList.get(0);
		DuctBranch branch = trunk.getKeyBranch();
		DuctRegister register = branch.getKeyRegister();

		return new DuctSystemResult(DuctSystemResult.Result.Success,
			trunk.getID(), branch.getID(), register.getID(), register.getFlowTarget());
	}

	/**
	 * The cursor moves to the next trunk only once the current one reports no success. Repeated
	 * calls therefore cover every register of one trunk before the next. When the last trunk runs
	 * out, the returned failure is whatever that trunk reported; later calls return
	 * NoMoreRegisters until a ready... method resets the cursor. The trunk's result carries no
	 * trunk ID, so it is rebuilt with one. Both arms run the same loop, so the balancing flag
	 * makes no difference here.
	 */
	@Override
	public DuctSystemResult getNextRegister()
	{
		DuctSystemResult found = new DuctSystemResult(DuctSystemResult.Result.NoMoreRegisters);
		
		if (balancing)
		{
			while (targetIndex < registerList.size())
			{
				//if found returns the ids of the next register in the current trunk
				//then returns those otherwise moves on to the next trunk in the system
				DuctTrunk trunk = (DuctTrunk) registerList.get(targetIndex);
				found = trunk.getNextRegister();

				if (found.getResult() == DuctSystemResult.Result.Success)
				{
					found = new DuctSystemResult(DuctSystemResult.Result.Success,
						trunk.getID(), found.getBranchID(), found.getRegisterID(),
						found.getFlowTarget());
					
					break;
				}

				targetIndex++;
			}
		}
		else
		{
			while (targetIndex < registerList.size())
			{
				//if found returns the ids of the next register in the current trunk
				//then returns those otherwise moves on to the next trunk in the system
				DuctTrunk trunk = (DuctTrunk) registerList.get(targetIndex);
				found = trunk.getNextRegister();

				if (found.getResult() == DuctSystemResult.Result.Success)
				{
					found = new DuctSystemResult(DuctSystemResult.Result.Success,
						trunk.getID(), found.getBranchID(), found.getRegisterID(),
						found.getFlowTarget());

					break;
				}

				targetIndex++;
			}
		}

		return found;
	}

	/**
	 * Same walk as getNextRegister, but over branches. Each trunk decides which of its branches
	 * come next. The walk starts from whatever cursor readyToBalanceBranches or readyToVerify
	 * left.
	 */
	@Override
	public DuctSystemResult getNextBranch()
	{
		DuctSystemResult found = new DuctSystemResult(DuctSystemResult.Result.NoMoreRegisters);

		if (balancing)
		{
			while (targetIndex < registerList.size())
			{
				//if found returns the ids of the next branch in the current trunk
				//then returns those otherwise moves on to the next trunk in the system
				DuctTrunk trunk = (DuctTrunk) registerList.get(targetIndex);
				found = trunk.getNextBranch();

				if (found.getResult() == DuctSystemResult.Result.Success)
				{
					found = new DuctSystemResult(DuctSystemResult.Result.Success,
						trunk.getID(), found.getBranchID(), found.getRegisterID(),
						found.getFlowTarget());
					
					break;
				}

				targetIndex++;
			}
		}
		else
		{
			while (targetIndex < registerList.size())
			{
				//if found returns the ids of the next branch in the current trunk
				//then returns those otherwise moves on to the next trunk in the system
				DuctTrunk trunk = (DuctTrunk) registerList.get(targetIndex);
				found = trunk.getNextBranch();

				if (found.getResult() == DuctSystemResult.Result.Success)
				{
					found = new DuctSystemResult(DuctSystemResult.Result.Success,
						trunk.getID(), found.getBranchID(), found.getRegisterID(),
						found.getFlowTarget());
					
					break;
				}

				targetIndex++;
			}
		}

		return found;
	}

	/**
	 * Returns one trunk per call, then advances the cursor. The key register's target is the trunk
	 * set point times the register's share of the trunk target. Example: set point 600, trunk
	 * target total 1200, key branch total 400 and key register target 100 give 600 x (400/1200) x
	 * (100/400) = 50, the same as 600 x 100/1200, since the branch total cancels. A zero total
	 * divides as double and gives Infinity or NaN rather than an exception.
	 */
	public DuctSystemResult getNextTrunk()
	{
		DuctSystemResult found = new DuctSystemResult(DuctSystemResult.Result.NoMoreRegisters);
		
		if (balancing)
		{
			if (targetIndex < registerList.size())
			{
				DuctTrunk trunk = (DuctTrunk) registerList.get(targetIndex);
				DuctBranch branch = trunk.getKeyBranch();
				DuctRegister register = branch.getKeyRegister();
				//flow target of the key register scaled from the trunk set point
				double flowTarget = calcSetPoint(targetIndex) *
				    (branch.getFlowTargetTotal() / trunk.getFlowTargetTotal()) *
                    (register.getFlowTarget() / branch.getFlowTargetTotal());

				found = new DuctSystemResult(DuctSystemResult.Result.Success,
					trunk.getID(), trunk.getBranchKeyID(), trunk.getRegisterKeyID(), flowTarget);
				
				targetIndex++;
			}
		}
		else
		{
			// In verify mode the trunk's stored set point replaces calcSetPoint; the scaling is
			// the same.
			if (targetIndex < registerList.size())
			{
				DuctTrunk trunk = (DuctTrunk) registerList.get(targetIndex);
				DuctBranch branch = trunk.getKeyBranch();
				DuctRegister register = branch.getKeyRegister();
				//flow target of the key register scaled from the trunk set point
				double flowTarget = trunk.getFlowSetPoint() *
                    (branch.getFlowTargetTotal() / trunk.getFlowTargetTotal()) *
                    (register.getFlowTarget() / branch.getFlowTargetTotal());

				found = new DuctSystemResult(DuctSystemResult.Result.Success,
					trunk.getID(), trunk.getBranchKeyID(), trunk.getRegisterKeyID(), flowTarget);
				
				targetIndex++;
			}
		}
		
		return found;
	}

	//--------------------------------------------------------------------------------
	//getters
	//--------------------------------------------------------------------------------

	public DuctSystemSummary getSummary()
	{
		//get trunk data summaries
		List<DuctTrunkSummary> summaryList = new ArrayList<>();
		// Final totals are summed anew on each call, so this can be called again after flows
		// change.
		flowFinalTotal = 0.0;

		for (DuctRegister register : registerList)
		{
			DuctTrunk trunk = (DuctTrunk) register;
			DuctTrunkSummary summary = trunk.getTrunkSummary();
			summaryList.add(summary);
			flowFinalTotal += trunk.getFlowFinalTotal();
		}

		double flowFinalChangePcnt = 0.0;
		// Double division does not throw. An as-is total of 0 is skipped, so the percent stays 0.
		// Example: a final total of 1100 against an as-is total of 1000 gives 10.0.
		try { if (flowAsIsTotal != 0.0) flowFinalChangePcnt =
			((flowFinalTotal - flowAsIsTotal) / flowAsIsTotal) * 100.0; }
		catch (Exception ex) { }

		// registerID and pbIsKey are this system's own inherited fields, passed into the first two
		// summary slots.
		return new DuctSystemSummary
			(registerID, pbIsKey, flowTargetTotal, flowAsIsTotal, flowInitialTotal, flowFinalTotal,
            pbFlowRatio, flowFinalChangePcnt, summaryList);
	}
}
