package brivotia.solve;

import no.uib.cipr.matrix.sparse.SparseVector;

public class pbvi {

	// the value of the belief under a set of alpha vectors: max over the alphas of b.alpha
	public static double evaluateBeliefPoint(SparseVector b, double[][] alphas) {
		// With no alpha vectors the result stays negative infinity.
		double res = Double.NEGATIVE_INFINITY;
		for( double[] alpha : alphas )
			res = Math.max(res, b.dot(alpha));
		return res;
	}
}
