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

public class FSCBoundTest {

	static final double EPSILON = 1e-9;

	POMDPFlatMTJ _pomdp = new POMDPFlatMTJ("data/tiger.75.POMDP", 0);

	public FSCBoundTest() throws Exception {
	}

	// the one-node controller that always listens: its value is -1/(1-0.75) = -4
	FSController listenController() {
		FSController controller = new FSController(1, _pomdp._numObs);
		controller._node2action[0] = 0;
		controller._node2obs2node[0][0] = 0;
		controller._node2obs2node[0][1] = 0;
		return controller;
	}

	void checkBound(FSCBoundMTJ bound, FSCBoundMTJ unrestrictedBound) throws Exception {
		bound.solve(listenController(), EPSILON, 0, Double.POSITIVE_INFINITY, false);
		Assert.assertEquals(-4, bound.getBoundExactValue(_pomdp._initBelief, 0), 1e-3);

		unrestrictedBound.solve(new FSController(1, _pomdp._numObs), EPSILON, 0, Double.POSITIVE_INFINITY, false);
		Assert.assertTrue(unrestrictedBound.getBound(_pomdp._initBelief) >= -4);
	}

	@Test
	public void test_QMDPBound() throws Exception {
		checkBound(new FSCBoundQMDPMTJ(_pomdp, 1), new FSCBoundQMDPMTJ(_pomdp, 1));
	}

	@Test
	public void test_FIBBound() throws Exception {
		checkBound(new FSCBoundFIBMTJ(_pomdp, 1), new FSCBoundFIBMTJ(_pomdp, 1));
	}

	@Test
	public void test_occupancy() throws Exception {
		FSCBoundQMDPMTJ bound = new FSCBoundQMDPMTJ(_pomdp, 1);
		FSController controller = listenController();
		bound.solve(controller, EPSILON, 0, Double.POSITIVE_INFINITY, false);

		// the discounted occupancy of the only node holds 1/(1-0.75) = 4
		SparseVector[] occupancy = new FSCOccupancy(_pomdp, 1).solve(controller, bound, EPSILON);
		Assert.assertEquals(4, occupancy[0].sum(), 1e-5);
		Assert.assertEquals(2, occupancy[0].get(0), 1e-5);

		// sampling: the start belief plus one normalised belief a step
		Assert.assertEquals(11, controller.sampleOccupancy(_pomdp, bound, 10)[0].sum(), 1e-9);
		// breadth first, the most probable beliefs first: the discounted mass of the first depths
		double sampledMass = controller.sampleOccupancyBFS(_pomdp, bound, 1000)[0].sum();
		Assert.assertTrue("mass " + sampledMass, sampledMass > 3.5 && sampledMass < 4);
	}

	@Test
	public void test_bestAction4OneNodeController() throws Exception {
		PairIntDouble best = FSCUtils.bestAction4OneNodeController(_pomdp, EPSILON);
		Assert.assertEquals(0, best.first);
		Assert.assertEquals(-4, best.second, 1e-6);
	}

	@Test
	public void test_searchHelpers() throws Exception {
		// node 0 listens and goes to node 1 on tiger-left; the rest is free
		FSController controller = new FSController(2, _pomdp._numObs);
		controller._node2action[0] = 0;
		controller._node2obs2node[0][0] = 1;
		FSCBoundQMDPMTJ bound = new FSCBoundQMDPMTJ(_pomdp, 2);
		bound.solve(controller, EPSILON, 0, Double.POSITIVE_INFINITY, false);
		SparseVector[] occupancy = controller.sampleOccupancyBFS(_pomdp, bound, 100);

		// listening is the best first action of the free node 1
		PairIntDouble[] actions = controller.orderActions(-1, -1, 1, _pomdp, bound, occupancy, null);
		Assert.assertEquals(0, actions[0].first);
		Assert.assertTrue(actions[0].second >= actions[1].second && actions[1].second >= actions[2].second);
		Assert.assertEquals(2, controller.orderNextNodes(0, 1, 5, _pomdp, bound, occupancy, null).length);
		// the only free edge of a node with an action
		PairIntInt pair = controller.getBestPair(_pomdp, bound, occupancy, true);
		Assert.assertEquals(0, pair.first);
		Assert.assertEquals(1, pair.second);

		FSController greedy = bound.greedyController(2, EPSILON);
		Assert.assertTrue(greedy.isFullySpecified());
		bound.solve(greedy, EPSILON, 0, Double.POSITIVE_INFINITY, false);
		Assert.assertTrue(bound.getBound(_pomdp._initBelief) >= -4);

		// local search turns the one node that always opens the left door into one that listens
		FSController openLeft = listenController();
		openLeft._node2action[0] = 1;
		FSCBoundQMDPMTJ oneNodeBound = new FSCBoundQMDPMTJ(_pomdp, 1);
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
			out.println("T: * identity\nO: * uniform\nR: 0 : * : * : * 1");
		}
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ(file.getPath(), 0);
		FSController controller = new FSController(1, 1);
		controller._node2action[0] = 1;
		controller._node2obs2node[0][0] = 0;

		FSCBoundQMDPMTJ bound = new FSCBoundQMDPMTJ(pomdp, 1);
		FSController bpi = bound.BPI(controller, EPSILON, 0);
		Assert.assertEquals(0, bpi._node2action[0]);
		Assert.assertEquals(2, bound.getBound(pomdp._initBelief), 1e-3);
	}
}
