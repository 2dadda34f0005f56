// Stand-in for IBM ILOG CPLEX (commercial, not available), written for this project.
// Only what the project calls is here; the LPs are solved with commons-math3's simplex.
package ilog.concert;

/**
 * A constraint lb <= expr <= ub, with an optional name (null if none).
 */
public class IloRange {
	private final double _lb;
	private final IloNumExpr _expr;
	private final double _ub;
	private final String _name;

	/**
	 * CPLEX has no such constructor; its IloRange is an interface.
	 */
	public IloRange( double lb, IloNumExpr expr, double ub, String name ) {
		_lb = lb;
		_expr = expr;
		_ub = ub;
		_name = name;
	}

	public double getLB() {
		return _lb;
	}

	public IloNumExpr getExpr() {
		return _expr;
	}

	public double getUB() {
		return _ub;
	}

	@Override
	public String toString() {
		String prefix = _name == null ? "" : _name + ": ";
		if( _lb == _ub )
			return prefix + _expr + " = " + _lb;
		if( _ub >= Double.MAX_VALUE )
			return prefix + _expr + " >= " + _lb;
		if( _lb <= -Double.MAX_VALUE )
			return prefix + _expr + " <= " + _ub;
		return prefix + _lb + " <= " + _expr + " <= " + _ub;
	}
}
