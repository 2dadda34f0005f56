package brivotia.common;

import no.uib.cipr.matrix.sparse.SparseVector;

public class MDPUtils {

	// y += x
	public static void add(double[] x, double[] y) {
		// The loop runs over y.length, so x must be at least as long as y.
		for( int s = 0; s < y.length; s++ )
			y[s] += x[s];
	}

	// y += R, visiting only the non-zero entries of R
	public static void add(double[] R, int[] nonZero, double[] y) {
		// Indices outside nonZero are skipped. With _nonZeroR these are exactly the states whose R
		// is 0, so the result is the same as a full add.
		for( int s : nonZero )
			y[s] += R[s];
	}

	public static void scale(double[] x, double factor) {
		for( int s = 0; s < x.length; s++ )
			x[s] *= factor;
	}

	// max_s |x(s) - y(s)|
	public static double maxNorm(double[] x, double[] y) {
		// Starts at 0, so empty arrays give 0.
		double res = 0;
		for( int s = 0; s < x.length; s++ )
			res = Math.max(res, Math.abs(x[s] - y[s]));
		return res;
	}

	// the node whose value vector is the largest at the belief
	public static int getMaxValueNode(SparseVector belief, double[][] V) {
		int res = 0;
		// V needs at least one row. The strict > keeps the lowest index on ties.
		double max = belief.dot(V[0]);
		for( int n = 1; n < V.length; n++ ) {
			double tmp = belief.dot(V[n]);
			if( tmp > max ) {
				max = tmp;
				res = n;
			}
		}
		return res;
	}

	// the Bellman error at which the bound ub is known to the given significant digits:
	// a Bellman error e leaves the value within e*gamma/(1-gamma), which must stay under half a unit
	// of the last significant digit of the larger of ub and lb
	public static double tolerance(double ub, double lb, double gamma, int significantDigits) {
		double magnitude = Math.max(Math.abs(ub), Math.abs(lb));
		// log10(0) is negative infinity, so a zero bound pair is measured against 1 instead.
		if( magnitude == 0 )
			magnitude = 1;
		// Example: magnitude 123.4 with 3 digits gives floor(log10) = 2 and unit = 10^(2-3+1) = 1.
		// With gamma 0.95 this returns 1*0.05/1.9 ≈ 0.0263, and 0.0263*0.95/0.05 = 0.5.
		double unit = Math.pow(10, Math.floor(Math.log10(magnitude)) - significantDigits + 1);
		return unit * (1 - gamma) / (2 * gamma);
	}
}
