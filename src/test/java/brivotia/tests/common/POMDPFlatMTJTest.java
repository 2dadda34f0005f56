package brivotia.tests.common;

import java.io.File;
import java.io.PrintWriter;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.ValueIterationMTJ;

import org.junit.Assert;
import org.junit.Test;

public class POMDPFlatMTJTest {

	@Test
	public void test_readTiger() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.75.POMDP", 0);

		Assert.assertEquals(2, pomdp._numS);
		Assert.assertEquals(3, pomdp._numA);
		Assert.assertEquals(2, pomdp._numObs);
		Assert.assertEquals(0.75, pomdp._gamma, 0);
		Assert.assertArrayEquals(new String[]{"listen", "open-left", "open-right"}, pomdp._actionToName);
		Assert.assertArrayEquals(new String[]{"tiger-left", "tiger-right"}, pomdp._observationToName);
		Assert.assertEquals(0.5, pomdp._initBelief.get(1), 1e-12);

		// open-left resets the state, listening keeps it and hears tiger-right in tiger-right with 0.85
		Assert.assertEquals(0.5, pomdp._TRow[1].get(0, 1), 1e-12);
		Assert.assertEquals(1.0, pomdp._TRow[0].get(1, 1), 1e-12);
		Assert.assertEquals(0.85, pomdp._O[0].get(1, 1), 1e-12);
		Assert.assertEquals(0.15, pomdp._TO[0][1].get(0, 0), 1e-12);
		Assert.assertArrayEquals(new double[]{-100, 10}, pomdp._R[1], 1e-12);
		Assert.assertEquals(-100, pomdp.computeRMin(), 0);
	}

	@Test
	public void test_malformedFile() throws Exception {
		File file = File.createTempFile("malformed", ".POMDP");
		file.deleteOnExit();
		try (PrintWriter out = new PrintWriter(file)) {
			out.println("discount: 0.9\nvalues: reward\nstates: 2\nactions: 1\nobservations: 1");
			out.println("T: 0 : 0\n0.5\nO: * : * : * 1.0\nR: * : * : * : * 1");
		}
		try {
			new POMDPFlatMTJ(file.getPath(), 0);
			Assert.fail("a T row with one number for two states must be refused");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("expected 2 numbers but found 'O'"));
		}
	}

	@Test
	public void test_valueIteration() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/tiger.75.POMDP", 0);
		ValueIterationMTJ vi = new ValueIterationMTJ();
		vi.solve(pomdp, 1e-9, 0);

		// opening the right door always pays 10: 10/(1-0.75)
		Assert.assertArrayEquals(new double[]{40, 40}, vi._V, 1e-6);
	}
}
