package brivotia.tests.solve.fsc;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.fsc.FSCUtils;
import brivotia.solve.fsc.FSController;
import brivotia.solve.fsc.FSStochContrExtVI;
import brivotia.solve.fsc.FSStochController;
import brivotia.solve.fsc.FSStochControllerExt;
import brivotia.solve.fsc.FSStochOccupancyExt;

import mgjcommon.Pair;

import org.junit.Assert;
import org.junit.Test;

public class FSCUtilsTest {

	/**
	 * Tolerance passed to the solvers below; the value checks use their own, looser tolerances.
	 */
	static final double EPSILON = 1e-9;

	POMDPFlatMTJ _pomdp = new POMDPFlatMTJ("data/tiger.75.POMDP", 0);

	/**
	 * Java requires every constructor to declare the checked exception the field initializer of
	 * _pomdp can throw, so this empty one exists for that.
	 */
	public FSCUtilsTest() throws Exception {
	}

	/**
	 * Node count comes from actions.length and observation count from edges[0].length, so every
	 * row of edges must be that long; both arrays are stored, not copied.
	 */
	static FSController controller(int[] actions, int[][] edges) {
		FSController controller = new FSController(actions.length, edges[0].length);
		controller._node2action = actions;
		controller._node2obs2node = edges;
		return controller;
	}

	/*
	 * 0: listen, back to 0 (worth -4 everywhere)
	 * 1: open-left, then 0; 2: open-right, then 0
	 * 3: listen, then opens the door it heard the tiger behind (worth -65.875): dominated by node 0
	 */
	FSController dominatedController() {
		return controller(new int[]{0, 1, 2, 0}, new int[][]{{0, 0}, {0, 0}, {0, 0}, {1, 2}});
	}

	@Test
	public void test_improveByDominance() throws Exception {
		File dir = Files.createTempDirectory("fscutils").toFile();
		// The trailing slash puts the saved files inside dir, where the checks below read them
		// back.
		FSCUtils._resultsStem = dir.getPath() + "/";

		/*
		 * 0: open-left and 2: open-right, then 1; 1: listen, back to 1 (worth -4 everywhere)
		 * 3 and 4: listen, then open the door they heard the tiger behind (-65.875): both dominated by node 1,
		 * which then becomes node 0
		 */
		FSController controller = controller(new int[]{1, 0, 2, 0, 0}, new int[][]{{1, 1}, {1, 1}, {1, 1}, {0, 2}, {0, 2}});
		Pair<FSStochController, double[][]> res = FSCUtils.improveByDominance(_pomdp, controller, EPSILON, 0);

		// Five nodes less the two dominated ones leaves 3.
		Assert.assertEquals(3, res.first.getNumNodes());
		Assert.assertEquals(1, res.first._node2aPDF[0][0], 0);
		// Listening forever costs -1 per step at discount 0.75: -1/(1-0.75) = -4.
		Assert.assertEquals(-4, _pomdp._initBelief.dot(res.second[0]), 1e-6);
		// open-left, then listen: -100 + 0.75*(-4)
		Assert.assertEquals(-103, res.second[1][0], 1e-6);
		// the reduced controller is saved before the swap: nodes, observations, actions, action rows, edge rows
		List<String> lines = Files.readAllLines(new File(dir, "raw_stoch1.txt").toPath());
		// Header of 3 nodes, 2 observations and 3 actions, then node 0's action row, which is
		// still open-left because the file is written before the swap.
		Assert.assertEquals(List.of("3", "2", "3", "0.0 1.0 0.0"), lines.subList(0, 4));
		// 3 header lines, 3 action rows and 3 nodes * 2 observations = 6 edge rows, 12 in all.
		Assert.assertEquals(3 + 3 + 3 * 2, lines.size());
		Assert.assertTrue(new File(dir, "stoch1.dot").exists());

		// node 3 is a copy of node 0, which listens and opens the door away from the tiger it heard:
		// V = -1 + 0.75 (0.85*10 - 0.15*100 + 0.75 V), so V = (-1 - 6.5*0.75)/(1 - 0.75^2) = -13.43
		controller = controller(new int[]{0, 2, 1, 0}, new int[][]{{1, 2}, {0, 0}, {0, 0}, {1, 2}});
		res = FSCUtils.improveByDominance(_pomdp, controller, EPSILON, 0);
		// Only the copy, node 3, is dropped.
		Assert.assertEquals(3, res.first.getNumNodes());
		// The tolerance is 0.01 because -13.43 is rounded from -5.875/0.4375 = -13.4286.
		Assert.assertEquals(-13.43, _pomdp._initBelief.dot(res.second[0]), 0.01);
	}

	@Test
	public void test_improveByDominanceExt() throws Exception {
		FSStochControllerExt controller = FSCUtils.determ2stochExt(dominatedController(), _pomdp._numA);
		// The node count given here must match the 4 nodes of dominatedController.
		FSStochContrExtVI vi = new FSStochContrExtVI(4, _pomdp._numS);
		vi._pomdp = _pomdp;
		vi._epsilon = EPSILON;
		vi.solve(controller, 0, false);
		Assert.assertEquals(-65.875, vi._node2stateV[3][1], 1e-6);

		Pair<FSStochControllerExt, FSStochContrExtVI> res = FSCUtils.improveByDominanceExt(_pomdp, controller, EPSILON, vi);
		// Node 3 is dropped as dominated by node 0.
		Assert.assertEquals(3, res.first.getNumNodes());
		Assert.assertEquals(-4, _pomdp._initBelief.dot(res.second._node2stateV[0]), 1e-6);
	}

	@Test
	public void test_removeNodes() throws Exception {
		// node 0 goes to node 2 on both observations; node 2 is replaced by half node 0, half node 1
		FSStochController controller = FSCUtils.determ2stoch(controller(new int[]{0, 1, 2}, new int[][]{{2, 2}, {0, 0}, {0, 0}}), 3);
		TIntObjectHashMap<double[]> removed = new TIntObjectHashMap<double[]>();
		// The weight 0.5 that node 2 puts on itself is dropped and the rest rescaled: 0.25/(1-0.5)
		// = 0.5 each for nodes 0 and 1.
		removed.put(2, new double[]{0.25, 0.25, 0.5});
		controller.removeNodes(removed);

		Assert.assertEquals(2, controller.getNumNodes());
		Assert.assertArrayEquals(new double[]{0.5, 0.5}, controller._node2obs2nPDF[0][1], 1e-12);
		controller.checkControllerPDFs();

		// node 0 goes on tiger-left to nodes 1 and 2 with 0.5 each; node 2 goes all to node 1
		controller = FSCUtils.determ2stoch(controller(new int[]{0, 1, 2}, new int[][]{{1, 0}, {0, 0}, {0, 0}}), 3);
		controller._node2obs2nPDF[0][0] = new double[]{0, 0.5, 0.5};
		removed = new TIntObjectHashMap<double[]>();
		removed.put(2, new double[]{0, 1, 0});
		// Node 2's 0.5 moves onto node 1 and adds to its own 0.5, giving 1.
		controller.removeNodes(removed);
		Assert.assertArrayEquals(new double[]{0, 1}, controller._node2obs2nPDF[0][0], 1e-12);

		// Node 1 already plays action 1 with probability 1, so this row sums to 1.5, and the error
		// must name the node.
		controller._node2aPDF[1][0] = 0.5;
		try {
			controller.checkControllerPDFs();
			Assert.fail("an action distribution that sums to 1.5 must be refused");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("node 1"));
		}
	}

	@Test
	public void test_mergeNodes() throws Exception {
		// nodes 1 and 2 both listen and go back to node 0: they become one
		FSStochControllerExt controller = FSCUtils.determ2stochExt(controller(new int[]{0, 0, 0}, new int[][]{{1, 2}, {0, 0}, {0, 0}}), _pomdp._numA);

		Assert.assertTrue(FSCUtils.mergeNodes(_pomdp, controller));
		Assert.assertEquals(2, controller.getNumNodes());
		// On observation 1 after action 0, node 0 now goes with probability 1 to the single node
		// left from merging 1 and 2.
		Assert.assertArrayEquals(new double[]{0, 1}, controller._node2obs2act2nPDF[0][1][0], 0);
		controller.checkControllerPDFs();
	}

	@Test
	public void test_mergeNode() throws Exception {
		FSStochControllerExt controller = FSCUtils.determ2stochExt(controller(new int[]{0}, new int[][]{{0, 0}}), _pomdp._numA);
		FSStochOccupancyExt ocf = new FSStochOccupancyExt(_pomdp, 1);
		ocf.solve(controller, true, false, 0.001);

		// a listening node with the same edges merges into node 0; one that opens a door has no node to go to
		Assert.assertTrue(FSCUtils.mergeNode(_pomdp, controller, 0, new int[]{0, 0}, _pomdp._initBelief, ocf));
		// A successful merge records one witness on the node merged into.
		Assert.assertEquals(1, controller._node2mergedWitnesses[0].size());
		Assert.assertFalse(FSCUtils.mergeNode(_pomdp, controller, 1, new int[]{0, 0}, _pomdp._initBelief, ocf));
	}
}
