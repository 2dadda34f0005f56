// Stand-in for IBM ILOG CPLEX (commercial, not available), written for this project.
// Only what the project calls is here; the LPs are solved with commons-math3's simplex.
package ilog.concert;

/**
 * A variable with bounds lb <= x <= ub; as an expression it is 1.0*x.
 * An upper bound >= Double.MAX_VALUE means none (as in CPLEX), and likewise a lower bound <= -Double.MAX_VALUE.
 */
public class IloNumVar extends IloNumExpr {
	/**
	 * Bounds are fixed here, unlike CPLEX, whose IloNumVar also has setLB and setUB.
	 */
	private final double _lb;
	private final double _ub;
	private final String _name;

	public IloNumVar( double lb, double ub, String name ) {
		_lb = lb;
		_ub = ub;
		_name = name;
		_coefs.put( this, 1.0 );
	}

	public double getLB() {
		return _lb;
	}

	public double getUB() {
		return _ub;
	}

	public String getName() {
		return _name;
	}

	@Override
	public String toString() {
		return _name;
	}
}
