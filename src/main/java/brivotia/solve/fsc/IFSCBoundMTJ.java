package brivotia.solve.fsc;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * An upper bound of the value of finite-state controllers whose actions and edges may be partly unset (-1).
 */
public interface IFSCBoundMTJ {

	/** the values of a bound that a solve can start from: V per node and state, or Q per node, action and state */
	public static class PolicyState {
		public double[][] _Vns;
		public double[][][] _Qns;
	}

	/**
	 * The tests pass Double.POSITIVE_INFINITY as lb when nothing is to be pruned.
	 */
	public void solve(FSController controller, double epsilon, int verbose, double lb, boolean vi_early_stop) throws Exception;

	public void solvePS(FSController controller, double epsilon, int verbose, double lb, boolean vi_early_stop, int startNode) throws Exception;

	/** @return whether the bound at the initial belief is known not to exceed lb */
	public boolean solveLPInit(FSController controller, double epsilon, int verbose, double lb) throws Exception;

	public void evaluate(FSController controller, double epsilon, int verbose);

	public boolean canBeImproved(FSController controller);

	public PolicyState getVmaxPolicyState();

	public PolicyState getVminPolicyState();

	public PolicyState getCopyOfPolicyState();

	public PolicyState getCopyOfPolicyStateVOnly();

	public void setInitFromPolicyState(PolicyState policyState) throws Exception;

	public void printPolicyState(PolicyState policyState);

	/** the bound at the belief, maximised over the nodes and pruned to the significant digits */
	public double getBound(SparseVector beliefState);

	/**
	 * The bound at one node, without the maximum over the nodes.
	 */
	public double getBound(SparseVector beliefState, int node);

	public double getBoundExactValue(SparseVector beliefState, int node);

	public int getMaxBoundNode(SparseVector beliefState);

	public int getBestAction(SparseVector beliefState, FSController controller, int node) throws Exception;
}
