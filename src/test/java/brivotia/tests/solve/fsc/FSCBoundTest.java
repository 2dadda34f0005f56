package brivotia.tests.solve.fsc;

import java.io.File;
import java.io.PrintWriter;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.fsc.FSCBoundFIBMTJ;
import brivotia.solve.fsc.FSCBoundMTJ;
import brivotia.solve.fsc.FSCBoundQMDPMTJ;
import brivotia.solve.fsc.FSCOccupancy;
import brivotia.solve.fsc.FSCUtils;
import brivotia.solve.fsc.FSController;

import mgjcommon.PairIntDouble;
import mgjcommon.PairIntInt;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Assert;
import org.junit.Test;

/**
 * tiger.75 has discount 0.75. Action 0 listens, action 1 opens the left door, action 2 the right.
 * Observation 0 is tiger-left and observation 1 tiger-right.
 */
public class FSCBoundTest {

	/**
	 * The solvers stop at 3 significant digits, so the value checks use deltas of 1e-3 or 0.01,
	 * not EPSILON.
	 */
	static final double EPSILON = 1e-9;

	POMDPFlatMTJ _pomdp = new POMDPFlatMTJ("data/tiger.75.POMDP", 0);

	/**
	 * This constructor is here only to declare the Exception that the _pomdp field initializer can
	 * throw.
	 */
	public FSCBoundTest() throws Exception {
	}

	// the one-node controller that always listens: its value is -1/(1-0.75) = -4
	FSController listenController() {
		// A new controller starts with every action and edge free, as the free-node tests rely on.
		FSController controller = new FSController(1, _pomdp._numObs);
		controller._node2action[0] = 0;
		controller._node2obs2node[0][0] = 0;
		controller._node2obs2node[0][1] = 0;
		return controller;
	}

	// the always-listen controller is worth -4; one free node is worth the bound's own value
	void checkBound(FSCBoundMTJ bound, FSCBoundMTJ freeBound, double freeValue) throws Exception {
		bound.solve(listenController(), EPSILON, 0, Double.POSITIVE_INFINITY, false);
		Assert.assertEquals(-4, bound.getBoundExactValue(_pomdp._initBelief, 0), 1e-3);

		// the solvers stop at 3 significant digits
		freeBound.solve(new FSController(1, _pomdp._numObs), EPSILON, 0, Double.POSITIVE_INFINITY, false);
		Assert.assertEquals(freeValue, freeBound.getBoundExactValue(_pomdp._initBelief, 0), 0.01);

		// from the free node's values, listening lowers every value at each step, yet the bound ends at
		// -4, above lb = -10: the controller cannot be pruned
		Assert.assertFalse(freeBound.solveLPInit(listenController(), EPSILON, 0, -10));
	}

	@Test
	public void test_QMDPBound() throws Exception {
		// a free node opens the right door in each state with full knowledge: 10/(1-0.75) = 40
		checkBound(new FSCBoundQMDPMTJ(_pomdp, 1), new FSCBoundQMDPMTJ(_pomdp, 1), 40);

		// node 0 opens the left door, its free edges go to the best node, the free node 1 (40 everywhere):
		// ((-100 + 0.75*40) + (10 + 0.75*40)) / 2 = -15
		FSController controller = new FSController(2, _pomdp._numObs);
		controller._node2action[0] = 1;
		FSCBoundQMDPMTJ bound = new FSCBoundQMDPMTJ(_pomdp, 2);
		bound.solve(controller, EPSILON, 0, Double.POSITIVE_INFINITY, false);
		Assert.assertEquals(-15, bound.getBoundExactValue(_pomdp._initBelief, 0), 0.01);
		// A fresh bound, so solve1 does not start from the values solve left behind.
		bound = new FSCBoundQMDPMTJ(_pomdp, 2);
		bound.solve1(controller, EPSILON, 0, Double.POSITIVE_INFINITY, false);
		Assert.assertEquals(-15, bound.getBoundExactValue(_pomdp._initBelief, 0), 0.01);
	}

	@Test
	public void test_FIBBound() throws Exception {
		// a free node: in each state listening is worth x = -1 + 0.75 y and opening the door away from
		// the tiger y = 10 + 0.75 x, so V = y = 21.14
		checkBound(new FSCBoundFIBMTJ(_pomdp, 1), new FSCBoundFIBMTJ(_pomdp, 1), 21.14);

		// the program's solveLPInit step: the controller of FSCBoundFIBMTJ.main and its bound as lb
		FSController controller = new FSController(4, _pomdp._numObs);
		controller._node2action[0] = 0;
		controller._node2action[3] = 1;
		controller._node2obs2node[0][0] = 1;
		controller._node2obs2node[0][1] = 3;
		controller._node2obs2node[3][1] = 2;
		FSCBoundFIBMTJ bound = new FSCBoundFIBMTJ(_pomdp, 4);
		bound.solve(controller, EPSILON, 0, Double.POSITIVE_INFINITY, false);
		// lb comes from the controller with free edges. Fixing the free edges below restricts it,
		// so its bound can only drop.
		double lb = bound.getBound(_pomdp._initBelief, 0);
		controller._node2obs2node[1][0] = 3;
		controller._node2obs2node[1][1] = 3;
		controller._node2obs2node[3][0] = 1;
		Assert.assertTrue("the restricted controller can be pruned", bound.solveLPInit(controller, EPSILON, 0, lb));
		// Re-solving checks solveLPInit's answer against the full bound.
		bound.solve(controller, EPSILON, 0, Double.POSITIVE_INFINITY, false);
		Assert.assertTrue(bound.getBound(_pomdp._initBelief, 0) <= lb);

		// one level from zero values: always listening is worth -4(1 - 0.75^k) after k steps, and the loop
		// stops once a step changes less than the 3 significant digits, long before it is below EPSILON
		bound = new FSCBoundFIBMTJ(_pomdp, 1);
		bound.solve1Level(listenController(), EPSILON, 0);
		double value = bound.getBoundExactValue(_pomdp._initBelief, 0);
		// The gap to -4 is 4·0.75^k. It is below 0.01 from k = 21 (0.0095), but at k = 20 it is
		// still 0.0127.
		Assert.assertTrue("got " + value, value > -4 + 1e-6 && value < -4 + 0.01);
	}

	@Test
	public void test_occupancy() throws Exception {
		FSCBoundQMDPMTJ bound = new FSCBoundQMDPMTJ(_pomdp, 1);
		FSController controller = listenController();
		bound.solve(controller, EPSILON, 0, Double.POSITIVE_INFINITY, false);

		// the discounted occupancy of the only node holds 1/(1-0.75) = 4
		SparseVector[] occupancy = new FSCOccupancy(_pomdp, 1).solve(controller, bound, EPSILON);
		Assert.assertEquals(4, occupancy[0].sum(), 1e-5);
		// Half of 4: listening never moves the tiger, and the start belief is uniform.
		Assert.assertEquals(2, occupancy[0].get(0), 1e-5);

		// sampling: the start belief plus one normalised belief a step
		Assert.assertEquals(11, controller.sampleOccupancy(_pomdp, bound, 10)[0].sum(), 1e-9);
		// the same for the controller loaded from its file
		File file = File.createTempFile("listen", ".fsc");
		file.deleteOnExit();
		controller.saveController(file.getPath());
		// Saving and reloading the controller must not change what sampling gives.
		Assert.assertEquals(11, new FSController(file.getPath()).sampleOccupancy(_pomdp, bound, 10)[0].sum(), 1e-9);
		// breadth first, the most probable beliefs first: the discounted mass of the first depths
		double sampledMass = controller.sampleOccupancyBFS(_pomdp, bound, 1000)[0].sum();
		// Depths 0 to 7 already hold 4(1 - 0.75^8) = 3.60. The full mass of 4 is never reached.
		Assert.assertTrue("mass " + sampledMass, sampledMass > 3.5 && sampledMass < 4);

		// node 0 opens the left door and its free edges go to the best node, node 1, that listens forever
		// (-4 against node 0's -41.4 at the uniform belief): mass 1 at node 0, 0.75/(1-0.75) = 3 at node 1
		controller = new FSController(2, _pomdp._numObs);
		controller._node2action[0] = 1;
		controller._node2action[1] = 0;
		controller._node2obs2node[1][0] = 1;
		controller._node2obs2node[1][1] = 1;
		bound = new FSCBoundQMDPMTJ(_pomdp, 2);
		bound.solve(controller, EPSILON, 0, Double.POSITIVE_INFINITY, false);
		occupancy = new FSCOccupancy(_pomdp, 2).solve(controller, bound, EPSILON);
		Assert.assertEquals(1, occupancy[0].sum(), 1e-5);
		Assert.assertEquals(3, occupancy[1].sum(), 1e-5);
	}

	@Test
	public void test_bestAction4OneNodeController() throws Exception {
		PairIntDouble best = FSCUtils.bestAction4OneNodeController(_pomdp, EPSILON);
		// Listening is the best single action, with the same -4 as listenController.
		Assert.assertEquals(0, best.first);
		Assert.assertEquals(-4, best.second, 1e-6);
	}

	@Test
	public void test_searchHelpers() throws Exception {
		// node 0 listens and goes to node 1 on tiger-left, its tiger-right edge is free;
		// node 1 opens the right door, its edges are free; node 2 is free
		FSController controller = new FSController(3, _pomdp._numObs);
		controller._node2action[0] = 0;
		controller._node2obs2node[0][0] = 1;
		controller._node2action[1] = 2;
		FSCBoundQMDPMTJ bound = new FSCBoundQMDPMTJ(_pomdp, 3);
		bound.solve(controller, EPSILON, 0, Double.POSITIVE_INFINITY, false);
		SparseVector[] occupancy = controller.sampleOccupancyBFS(_pomdp, bound, 100);

		// listening is the best first action of the free node 2
		PairIntDouble[] actions = controller.orderActions(-1, -1, 2, _pomdp, bound, occupancy, null);
		Assert.assertEquals(0, actions[0].first);
		Assert.assertTrue(actions[0].second >= actions[1].second && actions[1].second >= actions[2].second);
		// after node 0 hears tiger-right, best first: the free node 2, node 0 (listens), node 1 (opens right)
		Assert.assertArrayEquals(new int[]{2, 0, 1}, controller.orderNextNodes(0, 1, 5, _pomdp, bound, occupancy, null));
		// node 0 (mass 1) hears tiger-right with 0.5; node 1 (mass 0.75*0.5 = 0.375) each observation with 0.1875
		PairIntInt pair = controller.getBestPair(_pomdp, bound, occupancy, true);
		// first is the node and second the observation: 0.5 at node 0 beats 0.1875 at node 1.
		Assert.assertEquals(0, pair.first);
		Assert.assertEquals(1, pair.second);

		FSCBoundQMDPMTJ greedyBound = new FSCBoundQMDPMTJ(_pomdp, 2);
		FSController greedy = greedyBound.greedyController(2, EPSILON);
		greedyBound.solve(greedy, EPSILON, 0, Double.POSITIVE_INFINITY, false);
		// the greedy controller listens in node 0 and never leaves it: -4
		Assert.assertEquals(0, greedy._node2action[0]);
		Assert.assertEquals(-4, greedyBound.getBound(_pomdp._initBelief), 1e-3);

		// local search turns the one node that always opens the left door into one that listens
		FSController openLeft = listenController();
		openLeft._node2action[0] = 1;
		FSCBoundQMDPMTJ oneNodeBound = new FSCBoundQMDPMTJ(_pomdp, 1);
		// glsController changes openLeft in place, which is why the test reads it afterwards.
		oneNodeBound.glsController(openLeft, EPSILON, 0);
		Assert.assertEquals(0, openLeft._node2action[0]);

	}

	@Test
	public void test_BPI() throws Exception {
		// one state, action 0 pays 1 and action 1 nothing: BPI moves the node to action 0, worth 1/(1-0.5)
		File file = File.createTempFile("twoActions", ".POMDP");
		file.deleteOnExit();
		try (PrintWriter out = new PrintWriter(file)) {
			out.println("discount: 0.5\nvalues: reward\nstates: 1\nactions: 2\nobservations: 1");
			// One state that never changes. Action 0 pays 1 a step: 1/(1-0.5) = 2.
			out.println("T: * identity\nO: * uniform\nR: 0 : * : * : * 1");
		}
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ(file.getPath(), 0);
		FSController controller = new FSController(1, 1);
		controller._node2action[0] = 1;
		controller._node2obs2node[0][0] = 0;

		FSCBoundQMDPMTJ bound = new FSCBoundQMDPMTJ(pomdp, 1);
		// BPI returns the improved controller. The bound read below is the one left in bound.
		FSController bpi = bound.BPI(controller, EPSILON, 0);
		Assert.assertEquals(0, bpi._node2action[0]);
		Assert.assertEquals(2, bound.getBound(pomdp._initBelief), 1e-3);
	}
}
