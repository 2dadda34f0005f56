// Stand-in for IBM ILOG CPLEX (commercial, not available), written for this project.
// Only what the project calls is here; the LPs are solved with commons-math3's simplex.
package ilog.concert;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A linear expression: sum of coefficient*variable terms plus a constant.
 * Expressions are never changed once built; sum/diff/prod make new ones.
 */
public class IloNumExpr {
	// variable -> coefficient (identity keys; zero coefficients are kept so the variable stays in the model)
	final Map<IloNumVar, Double> _coefs = new LinkedHashMap<IloNumVar, Double>();
	double _constant = 0;

	IloNumExpr() {
	}

	/**
	 * @return the new expression factors[0]*exprs[0] + factors[1]*exprs[1] + ...
	 */
	public static IloNumExpr linear( double[] factors, IloNumExpr[] exprs ) {
		if( factors.length != exprs.length )
			throw new IllegalArgumentException( "got "+factors.length+" factors for "+exprs.length+" expressions" );
		IloNumExpr result = new IloNumExpr();
		for( int i = 0; i < exprs.length; i++ ) {
			IloNumExpr expr = Objects.requireNonNull( exprs[i], "null expression" );
			for( Map.Entry<IloNumVar, Double> term : expr._coefs.entrySet() )
				result._coefs.merge( term.getKey(), factors[i] * term.getValue(), Double::sum );
			result._constant += factors[i] * expr._constant;
		}
		return result;
	}

	public Map<IloNumVar, Double> getCoefs() {
		return Collections.unmodifiableMap( _coefs );
	}

	public double getConstant() {
		return _constant;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<IloNumVar, Double> term : _coefs.entrySet() ) {
			double coef = term.getValue();
			if( sb.length() == 0 )
				sb.append( coef );
			else
				sb.append( coef < 0 ? " - " : " + " ).append( Math.abs(coef) );
			sb.append( '*' ).append( term.getKey().getName() );
		}
		if( _constant != 0 || sb.length() == 0 ) {
			if( sb.length() == 0 )
				sb.append( _constant );
			else
				sb.append( _constant < 0 ? " - " : " + " ).append( Math.abs(_constant) );
		}
		return sb.toString();
	}
}
