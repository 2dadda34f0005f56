/*
 * Checks that swapping two nodes of a stochastic controller only relabels it: both the per-node
 * action distributions and the successor distributions move to the other node, and each successor
 * distribution also has its two node columns exchanged.
 */
package brivotia.tests.solve.fsc;

import brivotia.solve.fsc.FSStochController;

import org.junit.Assert;
import org.junit.Test;

public class FSStochControllerTest {
	@Test
	public void testSwapNodes () throws Exception{
		FSStochController ssc = new FSStochController(2,2,2);
		ssc._node2aPDF = new double[][]{{0.1,0.9},{0.2,0.8}};
		ssc._node2obs2nPDF = new double[][][]{{{0.7,0.3},{0.0,1.0}},{{0.0,1.0},{0.9,0.1}}};
		ssc.print_dot("/tmp/fsstochbeforeswap.dot",null,null);
		
		// Example: old node 0 under observation 0 has [0.7,0.3] and becomes new node 1's
		// [0.3,0.7], because successor index 0 now names the other node.
		ssc.swapNodes(0, 1);
		ssc.print_dot("/tmp/fsstochafterswap.dot",null,null);

		// the same controller with the two labels exchanged
		Assert.assertArrayEquals(new double[][]{{0.2,0.8},{0.1,0.9}}, ssc._node2aPDF);
		Assert.assertArrayEquals(new double[][][]{{{1.0,0.0},{0.1,0.9}},{{0.3,0.7},{1.0,0.0}}}, ssc._node2obs2nPDF);
	}
}
