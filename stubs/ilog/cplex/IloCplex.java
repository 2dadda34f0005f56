// Stand-in for IBM ILOG CPLEX (commercial, not available), written for this project.
// Only what the project calls is here; the LPs are solved with commons-math3's simplex.
package ilog.cplex;

import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloRange;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NoFeasibleSolutionException;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.linear.UnboundedSolutionException;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

/**
 * An LP model: variables, one objective and range constraints, solved with commons-math3's SimplexSolver.
 * Bounds >= Double.MAX_VALUE (or <= -Double.MAX_VALUE) count as infinite, as in CPLEX.
 */
public class IloCplex {
	private static final int MAX_ITERATIONS = 100000;

	private final List<IloNumVar> _vars = new ArrayList<IloNumVar>();
	private final List<IloRange> _ranges = new ArrayList<IloRange>();
	private IloNumExpr _objective = null;
	private GoalType _goal = GoalType.MINIMIZE;
	private int _numVarsCreated = 0;	// for the default names x1, x2, ...
	private OutputStream _out = System.out;	// kept only; the stand-in prints nothing

	// the last solution: column of each variable, its values and the objective value
	private Map<IloNumVar, Integer> _solIndex = null;
	private double[] _solValues = null;
	private double _solObjValue = Double.NaN;

	public IloCplex() {
	}

	public void setOut( OutputStream out ) {
		_out = out;
	}

	/** Drops the variables, objective and constraints. */
	public void clearModel() {
		_vars.clear();
		_ranges.clear();
		_objective = null;
		_goal = GoalType.MINIMIZE;
		_solIndex = null;
		_solValues = null;
		_solObjValue = Double.NaN;
	}

	public IloNumVar[] numVarArray( int n, double[] lb, double[] ub ) {
		return numVarArray( n, lb, ub, null );
	}

	public IloNumVar[] numVarArray( int n, double[] lb, double[] ub, String[] names ) {
		IloNumVar[] x = new IloNumVar[n];
		for( int i = 0; i < n; i++ ) {
			_numVarsCreated++;
			x[i] = new IloNumVar( lb[i], ub[i], names != null ? names[i] : "x"+_numVarsCreated );
			_vars.add( x[i] );
		}
		return x;
	}

	public IloNumExpr scalProd( IloNumVar[] vars, double[] vals ) {
		return IloNumExpr.linear( vals, vars );
	}

	public IloNumExpr prod( double val, IloNumVar var ) {
		return IloNumExpr.linear( new double[] { val }, new IloNumExpr[] { var } );
	}

	public IloNumExpr sum( IloNumExpr e1, IloNumExpr e2 ) {
		return IloNumExpr.linear( new double[] { 1, 1 }, new IloNumExpr[] { e1, e2 } );
	}

	public IloNumExpr diff( IloNumExpr e1, IloNumExpr e2 ) {
		return IloNumExpr.linear( new double[] { 1, -1 }, new IloNumExpr[] { e1, e2 } );
	}

	/**
	 * This returns void, while CPLEX's addMaximize returns the IloObjective it adds.
	 */
	public void addMaximize( IloNumExpr expr ) throws CpxException {
		setObjective( expr, GoalType.MAXIMIZE );
	}

	public void addMinimize( IloNumExpr expr ) throws CpxException {
		setObjective( expr, GoalType.MINIMIZE );
	}

	/** expr >= v */
	public IloRange addGe( IloNumExpr expr, double v ) throws CpxException {
		return addRange( v, expr, Double.POSITIVE_INFINITY, null );
	}

	/** v == expr */
	public IloRange addEq( double v, IloNumExpr expr ) throws CpxException {
		return addRange( v, expr, v, null );
	}

	/** expr == v */
	public IloRange addEq( IloNumExpr expr, double v, String name ) throws CpxException {
		return addRange( v, expr, v, name );
	}

	/** expr <= v */
	public IloRange addLe( IloNumExpr expr, double v, String name ) throws CpxException {
		return addRange( Double.NEGATIVE_INFINITY, expr, v, name );
	}

	/**
	 * Solves the LP.
	 * @return true if an optimal solution was found, false if the LP is infeasible or unbounded (or the simplex gave up)
	 */
	public boolean solve() {
		_solIndex = null;
		_solValues = null;
		_solObjValue = Double.NaN;

		Map<IloNumVar, Integer> index = columns();
		int n = index.size();

		LinearObjectiveFunction objective = _objective == null ?
				new LinearObjectiveFunction( new double[n], 0 ) :
				new LinearObjectiveFunction( toRow(_objective, index), _objective.getConstant() );

		List<LinearConstraint> constraints = new ArrayList<LinearConstraint>();
		for( IloRange range : _ranges ) {
			double[] row = toRow( range.getExpr(), index );
			double lb = range.getLB() - range.getExpr().getConstant();
			double ub = range.getUB() - range.getExpr().getConstant();
			if( range.getLB() == range.getUB() ) {
				constraints.add( new LinearConstraint(row, Relationship.EQ, lb) );
				continue;
			}
			if( range.getLB() > -Double.MAX_VALUE )
				constraints.add( new LinearConstraint(row, Relationship.GEQ, lb) );
			if( range.getUB() < Double.MAX_VALUE )
				constraints.add( new LinearConstraint(row, Relationship.LEQ, ub) );
		}

		// variable bounds
		boolean nonNegative = true;
		for( IloNumVar var : index.keySet() )
			nonNegative &= var.getLB() >= 0;
		for( Map.Entry<IloNumVar, Integer> entry : index.entrySet() ) {
			IloNumVar var = entry.getKey();
			double[] row = new double[n];
			row[entry.getValue()] = 1;
			if( nonNegative ? var.getLB() > 0 : var.getLB() > -Double.MAX_VALUE )
				constraints.add( new LinearConstraint(row, Relationship.GEQ, var.getLB()) );
			if( var.getUB() < Double.MAX_VALUE )
				constraints.add( new LinearConstraint(row, Relationship.LEQ, var.getUB()) );
		}

		PointValuePair solution;
		try {
			// Hitting MAX_ITERATIONS also gives false; CPLEX sets no such low default limit.
			solution = new SimplexSolver().optimize( new MaxIter(MAX_ITERATIONS), objective,
					new LinearConstraintSet(constraints), _goal, new NonNegativeConstraint(nonNegative) );
		} catch (NoFeasibleSolutionException | UnboundedSolutionException | TooManyIterationsException e) {
			return false;
		}
		_solIndex = index;
		_solValues = solution.getPoint();
		_solObjValue = solution.getValue();
		return true;
	}

	/** @return the values of the given variables in the last solution */
	public double[] getValues( IloNumVar[] vars ) {
		checkSolved();
		double[] values = new double[vars.length];
		for( int i = 0; i < vars.length; i++ ) {
			Integer col = _solIndex.get( vars[i] );
			// An unknown variable gives IllegalArgumentException here, where CPLEX throws
			// IloException.
			if( col == null )
				throw new IllegalArgumentException( "variable "+vars[i]+" is not in the solved model" );
			values[i] = _solValues[col];
		}
		return values;
	}

	/** @return the objective value of the last solution (the constant of the objective included) */
	public double getObjValue() {
		checkSolved();
		return _solObjValue;
	}

	/** Releases the model. */
	public void end() {
		// This only clears the model and drops the stream, while CPLEX's end() frees its native
		// resources.
		clearModel();
		_out = null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( _goal == GoalType.MAXIMIZE ? "Maximize" : "Minimize" ).append( '\n' );
		sb.append( "  obj: " ).append( _objective == null ? "0" : _objective.toString() ).append( '\n' );
		sb.append( "Subject To\n" );
		for( IloRange range : _ranges )
			sb.append( "  " ).append( range ).append( '\n' );
		sb.append( "Bounds\n" );
		for( IloNumVar var : columns().keySet() )
			sb.append( "  " ).append( var.getLB() <= -Double.MAX_VALUE ? "-inf" : Double.toString(var.getLB()) )
				.append( " <= " ).append( var.getName() ).append( " <= " )
				.append( var.getUB() >= Double.MAX_VALUE ? "+inf" : Double.toString(var.getUB()) ).append( '\n' );
		return sb.toString();
	}

	private void setObjective( IloNumExpr expr, GoalType goal ) throws CpxException {
		if( expr == null )
			throw new CpxException( "null objective expression" );
		_objective = expr;
		_goal = goal;
	}

	private IloRange addRange( double lb, IloNumExpr expr, double ub, String name ) throws CpxException {
		if( expr == null )	// an empty expression (0), as in CPLEX
			expr = IloNumExpr.linear( new double[0], new IloNumExpr[0] );
		IloRange range = new IloRange( lb, expr, ub, name );
		_ranges.add( range );
		return range;
	}

	/**
	 * @return the column of each variable: the variables of the model, then any other variable
	 * used in the objective or the constraints (e.g. one made before clearModel() and used again)
	 */
	private Map<IloNumVar, Integer> columns() {
		Map<IloNumVar, Integer> index = new LinkedHashMap<IloNumVar, Integer>();
		for( IloNumVar var : _vars )
			index.putIfAbsent( var, index.size() );
		if( _objective != null )
			for( IloNumVar var : _objective.getCoefs().keySet() )
				index.putIfAbsent( var, index.size() );
		for( IloRange range : _ranges )
			for( IloNumVar var : range.getExpr().getCoefs().keySet() )
				index.putIfAbsent( var, index.size() );
		return index;
	}

	private static double[] toRow( IloNumExpr expr, Map<IloNumVar, Integer> index ) {
		double[] row = new double[index.size()];
		for( Map.Entry<IloNumVar, Double> term : expr.getCoefs().entrySet() )
			row[index.get(term.getKey())] += term.getValue();
		return row;
	}

	private void checkSolved() {
		// Unlike CPLEX, which throws IloException, this stub throws an unchecked
		// IllegalStateException.
		if( _solValues == null )
			throw new IllegalStateException( "no solution: solve() was not called or did not succeed" );
	}
}
