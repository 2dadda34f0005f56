package mgjcommon;

import java.math.BigDecimal;
import java.math.MathContext;

public class CCommon {

	// index of the largest entry (the first one on ties)
	public static int argmax(double[] values) {
		// An empty array also gives 0. A NaN never wins, since every comparison with it is false.
		int res = 0;
		for( int i = 1; i < values.length; i++ )
			if( values[i] > values[res] )
				res = i;
		return res;
	}

	// rounds the value to the given number of significant figures
	public static double pruneToSignificantFigures(double value, int digits) {
		if( value == 0 || Double.isNaN(value) || Double.isInfinite(value) )
			return value;
		// BigDecimal rejects NaN and infinities, hence the check above. 21.1428 at 3 digits gives
		// 21.1.
		return new BigDecimal(value).round(new MathContext(digits)).doubleValue();
	}
}
