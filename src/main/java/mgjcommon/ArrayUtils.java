package mgjcommon;

public class ArrayUtils {

	// true when the arrays have the same length and differ nowhere by more than tolerance
	public static boolean equal(double[] x, double[] y, double tolerance) {
		// Different lengths are unequal whatever the tolerance. Two empty arrays are equal.
		if( x.length != y.length )
			return false;
		for( int i = 0; i < x.length; i++ )
			if( Math.abs(x[i] - y[i]) > tolerance )
				return false;
		return true;
	}
}
