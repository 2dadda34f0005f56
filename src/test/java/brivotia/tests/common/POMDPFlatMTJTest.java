package brivotia.tests.common;

import java.io.File;
import java.io.PrintWriter;

import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.ValueIterationMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Assert;
import org.junit.Test;

public class POMDPFlatMTJTest {

	@Test
	public void test_readChain() throws Exception {
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("data/junittests/chain.POMDP", 0);

		// costs are negative rewards
		Assert.assertArrayEquals(new double[]{-2, -2, -2}, pomdp._R[0], 0);
		Assert.assertArrayEquals(new double[]{-1, -1, -1}, pomdp._R[1], 0);

		// moving from b reaches c, the only state where observation 0 is heard: O(a,s',o), not O(a,s,o)
		SparseVector b = new SparseVector(3);
		b.set(1, 1);
		SparseVector next = new SparseVector(3);
		pomdp._TO[1][0].transMult(b, next);
		Assert.assertArrayEquals(new double[]{0, 0, 1}, next.getCopyAsDenseArray(), 0);

		// moving costs 1 a step: V = -1 + 0.5 V in every state, so -2 (staying would give -4)
		ValueIterationMTJ vi = new ValueIterationMTJ();
		vi.solve(pomdp, 1e-9, 0);
		Assert.assertArrayEquals(new double[]{-2, -2, -2}, vi._V, 1e-6);
	}

	@Test
	public void test_malformedFile() throws Exception {
		File file = File.createTempFile("malformed", ".POMDP");
		file.deleteOnExit();
		try (PrintWriter out = new PrintWriter(file)) {
			out.println("discount: 0.9\nvalues: reward\nstates: 2\nactions: 1\nobservations: 1");
			// With 2 states the T row needs 2 numbers, but only 0.5 follows, so the parser next
			// meets the O line.
			out.println("T: 0 : 0\n0.5\nO: * : * : * 1.0\nR: * : * : * : * 1");
		}
		try {
			new POMDPFlatMTJ(file.getPath(), 0);
			// Assert.fail throws an AssertionError, which is not an Exception, so the catch below
			// cannot swallow it.
			Assert.fail("a T row with one number for two states must be refused");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("expected 2 numbers but found 'O'"));
		}
	}
}
