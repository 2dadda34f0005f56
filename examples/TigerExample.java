import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.bounds.LPUpperBound;
import brivotia.solve.bounds.SawToothUpperBound;
import brivotia.solve.fsc.FSCBoundFIBMTJ;
import brivotia.solve.fsc.FSCBoundQMDPMTJ;
import brivotia.solve.fsc.FSCOccupancy;
import brivotia.solve.fsc.FSCUtils;
import brivotia.solve.fsc.FSController;
import brivotia.solve.fsc.FSStochController;

import mgjcommon.Pair;
import mgjcommon.PairDoubleObj;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * The library calls that no main reaches, on the tiger problem: the occupancy of a controller, the
 * reduction of a controller with a dominated node, and two upper bounds at a belief from grid beliefs.
 */
public class TigerExample {

	/**
	 * A two-entry belief with entry 0 set to left and entry 1 to right. Nothing checks that the
	 * entries sum to 1.
	 */
	static SparseVector belief(double left, double right) {
		SparseVector b = new SparseVector(2);
		b.set(0, left);
		b.set(1, right);
		return b;
	}

	public static void main(String[] args) throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.75.POMDP", 0);
		double epsilon = 1e-9;

		// node 0 listens until it hears the tiger on the same side twice, then opens the other door
		FSController controller = new FSController(3, pomdp._numObs);
		// Node 2 takes action 2 and nodes 0 and 1 take action 0. Observation 0 moves node 0 to
		// node 1 and node 1 to node 2. Every other move, including every move from node 2, returns
		// to node 0.
		controller._node2action = new int[]{0, 0, 2};
		controller._node2obs2node = new int[][]{{1, 0}, {2, 0}, {0, 0}};
		FSCBoundQMDPMTJ bound = new FSCBoundQMDPMTJ(pomdp, 3);
		bound.solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
		// The bound is handed to the occupancy solve only after its own solve has run on this same
		// controller.
		SparseVector[] occupancy = new FSCOccupancy(pomdp, 3).solve(controller, bound, epsilon);
		// Entries 0 and 1 of each node's occupancy, one number per state.
		for (int n = 0; n < 3; n++)
			System.out.println("occupancy of node " + n + ": " + occupancy[n].get(0) + " " + occupancy[n].get(1));

		// node 3 listens and then opens the door it heard the tiger behind: node 0 dominates it
		FSController dominated = new FSController(4, pomdp._numObs);
		dominated._node2action = new int[]{0, 1, 2, 0};
		dominated._node2obs2node = new int[][]{{0, 0}, {0, 0}, {0, 0}, {1, 2}};
		// reduced.second[0] is dotted with the start belief, so it is used as a vector over the
		// states.
		Pair<FSStochController, double[][]> reduced = FSCUtils.improveByDominance(pomdp, dominated, epsilon, 0);
		System.out.println("improveByDominance: " + dominated.getNumNodes() + " nodes -> " + reduced.first.getNumNodes()
				+ ", value at the start belief " + pomdp._initBelief.dot(reduced.second[0]));

		// the QMDP vectors of the actions, and fast informed bound values at two grid beliefs
		FSCBoundQMDPMTJ qmdp = new FSCBoundQMDPMTJ(pomdp, 1);
		qmdp.solve(new FSController(1, pomdp._numObs), epsilon, 0, Double.POSITIVE_INFINITY, false);
		FSCBoundFIBMTJ fib = new FSCBoundFIBMTJ(pomdp, 1);
		fib.solve(new FSController(1, pomdp._numObs), epsilon, 0, Double.POSITIVE_INFINITY, false);
		SparseVector[] grid = {belief(0.5, 0.5), belief(0.1, 0.9)};
		// values[i] belongs to grid[i], so the two arrays must stay in the same order.
		double[] values = {fib.getBoundExactValue(grid[0], 0), fib.getBoundExactValue(grid[1], 0)};

		SparseVector b = belief(0.3, 0.7);
		PairDoubleObj<SparseVector> lp = LPUpperBound.getInstance().getBoundNonZeroSNoCorners(b, grid, values, qmdp._Qns[0]);
		PairDoubleObj<SparseVector> sawTooth = SawToothUpperBound.getBoundNonZeroSIterative(b, grid, values, qmdp._Qns[0], 10);
		System.out.println("LP upper bound at (0.3, 0.7): " + lp.first);
		System.out.println("sawtooth upper bound at (0.3, 0.7): " + sawTooth.first);
	}
}
