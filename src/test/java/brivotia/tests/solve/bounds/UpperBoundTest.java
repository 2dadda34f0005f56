package brivotia.tests.solve.bounds;

import brivotia.solve.bounds.LPUpperBound;
import brivotia.solve.bounds.SawToothUpperBound;

import mgjcommon.PairDoubleObj;

import no.uib.cipr.matrix.sparse.SparseVector;

import org.junit.Assert;
import org.junit.Test;

/**
 * Three states and two grid beliefs. In each result, second holds the three corner weights and
 * then one weight per grid belief.
 */
public class UpperBoundTest {

	// QMDP vectors: each action pays 10 in its own state, so every corner is worth 10
	static final double[][] ALPHAS = {{10, 0, 0}, {0, 10, 0}, {0, 0, 10}};
	// two grid beliefs with upper values 2 and 4
	static final double[] VALUES = {2, 4};
	// per action: the QMDP vector, then the values of the grid beliefs
	static final double[][] LONG_ALPHAS = {{10, 0, 0, 2, 4}, {0, 10, 0, 2, 4}, {0, 0, 10, 2, 4}};
	// one grid belief alone, the first one worth -2: 10 + 0.5*(-2-10) = 4, below QMDP's 5 (the second gives 7)
	static final double[] LOW_VALUES = {-2, 4};

	/**
	 * A SparseVector holding the given dense values at the same indices.
	 */
	static SparseVector vector(double... values) {
		SparseVector v = new SparseVector(values.length);
		for( int i = 0; i < values.length; i++ )
			v.set(i, values[i]);
		return v;
	}

	SparseVector[] _grid = {vector(0.5, 0.5, 0), vector(0, 0.5, 0.5)};
	// b = 0.5 grid0 + 0.5 grid1, so the interpolation is 0.5*2 + 0.5*4 = 3 (QMDP gives 5, the corners 10)
	SparseVector _belief = vector(0.25, 0.5, 0.25);

	// the bound is 3 and the corner weights plus the grid weights times the grid beliefs give the belief back
	void check(PairDoubleObj<SparseVector> res) {
		Assert.assertEquals(3, res.first, 1e-6);
		// Corner weights sit at indices 0 to 2 and grid weights from index 3, as the results lay
		// them out.
		for( int s = 0; s < 3; s++ ) {
			double b = res.second.get(s);
			for( int i = 0; i < _grid.length; i++ )
				b += res.second.get(3 + i) * _grid[i].get(s);
			Assert.assertEquals(_belief.get(s), b, 1e-6);
		}
	}

	@Test
	public void test_LPUpperBound() throws Exception {
		// One shared LP solver instance; every variant must give the same bound on the same
		// example.
		LPUpperBound lp = LPUpperBound.getInstance();
		check(lp.getBound(_belief, _grid, VALUES, ALPHAS));
		check(lp.getBoundNonZeroS(_belief, _grid, VALUES, ALPHAS));
		check(lp.getBoundNonZeroSNoCorners(_belief, _grid, VALUES, ALPHAS));
		// An entry of true leaves that grid belief out, as the call with LOW_VALUES below shows.
		check(lp.getApproxNonZeroSNoCorners(_belief, _grid, VALUES, ALPHAS, new boolean[]{false, false}));
		check(lp.getBoundNonZeroSNoCornersQ(_belief, _grid, VALUES, ALPHAS, LONG_ALPHAS));

		// without the second grid belief only the first one lowers the corners
		Assert.assertEquals(4, lp.getApproxNonZeroSNoCorners(_belief, _grid, LOW_VALUES, ALPHAS, new boolean[]{false, true}).first, 1e-6);

		// corners (10, 6, 2); each grid value less its corner part: 5 - 6 = -1 and 4 - 8 = -4; the LP takes
		// c2 = 0.8 (0.5 c2 <= 0.4), so -3.2, plus belief.corners 6.8 = 3.6 (QMDP gives 4)
		double[][] alphas = {{10, 0, 0}, {0, 6, 0}, {0, 0, 2}};
		SparseVector[] grid = {vector(1.0/3, 1.0/3, 1.0/3), vector(0.5, 0.5, 0)};
		double[] values = {5, 4};
		SparseVector belief = vector(0.4, 0.4, 0.2);
		Assert.assertEquals(3.6, lp.getBound(belief, grid, values, alphas).first, 1e-6);
		Assert.assertEquals(3.6, lp.getBoundNonZeroS(belief, grid, values, alphas).first, 1e-6);
		Assert.assertEquals(3.6, lp.getBoundNonZeroSNoCorners(belief, grid, values, alphas).first, 1e-6);

		// no grid belief covers state 2, so its row has no terms (0 <= 0.4): min -8 c1 - 6 c2 with
		// 0.5 c1 + 0.2 c2 <= 0.3 and 0.5 c1 + 0.8 c2 <= 0.3 gives c1 = 0.6, -4.8 + belief.corners (10) = 5.2
		grid = new SparseVector[]{vector(0.5, 0.5, 0), vector(0.2, 0.8, 0)};
		Assert.assertEquals(5.2, lp.getBoundNonZeroSNoCorners(vector(0.3, 0.3, 0.4), grid, VALUES, ALPHAS).first, 1e-6);
	}

	@Test
	public void test_SawToothUpperBound() throws Exception {
		// A limit of 10 lets both grid beliefs be used. A limit of 1 stops after the first, as
		// shown below.
		check(SawToothUpperBound.getBoundNonZeroSIterative(_belief, _grid, VALUES, ALPHAS, 10));
		check(SawToothUpperBound.getApproxNonZeroSIterative(_belief, _grid, VALUES, ALPHAS, 10, new boolean[]{false, false}));
		check(SawToothUpperBound.getBoundNonZeroSIterativeQ(_belief, _grid, VALUES, ALPHAS, LONG_ALPHAS, 10));

		// one grid belief at a time: the best one
		Assert.assertEquals(4, SawToothUpperBound.getBound(_belief, _grid, LOW_VALUES, ALPHAS).first, 1e-6);
		Assert.assertEquals(4, SawToothUpperBound.getBoundNonZeroS(_belief, _grid, LOW_VALUES, ALPHAS).first, 1e-6);
		// one iteration stops after the first grid belief
		Assert.assertEquals(4, SawToothUpperBound.getBoundNonZeroSIterative(_belief, _grid, LOW_VALUES, ALPHAS, 1).first, 1e-6);
	}

	@Test
	public void test_shortcuts() throws Exception {
		// a belief that sums to zero gets the QMDP bound and no weights
		PairDoubleObj<SparseVector> res = LPUpperBound.getInstance().getBound(new SparseVector(3), _grid, VALUES, ALPHAS);
		Assert.assertEquals(0, res.first, 0);
		Assert.assertNull(res.second);
		// the same with no grid beliefs at all, where the long vectors are the QMDP ones
		res = SawToothUpperBound.getBoundNonZeroSIterativeQ(new SparseVector(3), null, new double[0], ALPHAS, ALPHAS, 10);
		Assert.assertNull(res.second);
		res = LPUpperBound.getInstance().getBoundNonZeroSNoCornersQ(new SparseVector(3), null, new double[0], ALPHAS, ALPHAS);
		Assert.assertNull(res.second);

		// a belief on one state is its corner
		SparseVector corner = vector(0, 1, 0);
		res = LPUpperBound.getInstance().getBoundNonZeroSNoCorners(corner, _grid, VALUES, ALPHAS);
		// Delta 0: a corner belief must give its alpha value exactly, with no solver error.
		Assert.assertEquals(10, res.first, 0);
		Assert.assertEquals(1, res.second.get(1), 0);
		res = SawToothUpperBound.getBoundNonZeroSIterative(corner, _grid, VALUES, ALPHAS, 10);
		Assert.assertEquals(10, res.first, 0);
		Assert.assertEquals(1, res.second.get(1), 0);
	}
}
