package brivotia.solve;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;

/**
 * Value iteration of the fully observable MDP underlying a POMDP.
 */
public class ValueIterationMTJ {

	/** the MDP values of the states */
	public double[] _V;

	public void solve(POMDPFlatMTJ pomdp, double epsilon, int verbose) {
		_V = new double[pomdp._numS];
		double[] newV = new double[pomdp._numS];
		double[] Q = new double[pomdp._numS];
		double error;
		int numIterations = 0;

		do {
			// V(s) = max_a R(a,s) + gamma sum_s' T(s,a,s') V(s')
			for( int a = 0; a < pomdp._numA; a++ ) {
				// Q becomes gamma times T applied to V, and the rewards are then added into it.
				pomdp._TRow[a].mult(pomdp._gamma, _V, Q);
				MDPUtils.add(pomdp._R[a], pomdp._nonZeroR[a], Q);
				for( int s = 0; s < pomdp._numS; s++ )
					if( a == 0 || Q[s] > newV[s] )
						newV[s] = Q[s];
			}

			// Starts from V = 0 and stops once the largest change is at most epsilon.
			error = MDPUtils.maxNorm(_V, newV);
			System.arraycopy(newV, 0, _V, 0, pomdp._numS);
			numIterations++;

			if( verbose > 0 )
				System.out.println("MDP VI error=" + error + " after " + numIterations + " iterations");
		} while( error > epsilon );
	}
}
