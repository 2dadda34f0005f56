// Stand-in for IBM ILOG CPLEX (commercial, not available), written for this project.
// Only what the project calls is here; the LPs are solved with commons-math3's simplex.
package ilog.cplex;

/**
 * Thrown by the IloCplex add* calls for a malformed objective or constraint.
 */
public class CpxException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * In CPLEX this extends IloException, not Exception.
	 */
	public CpxException( String message ) {
		super( message );
	}
}
