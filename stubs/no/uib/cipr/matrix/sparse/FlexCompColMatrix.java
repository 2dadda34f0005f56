/*
 * Stand-in for the FlexCompColMatrix of matrix-toolkits-java (MTJ), written for this project from its
 * callers: a sparse matrix stored as one SparseVector a column.
 */
package no.uib.cipr.matrix.sparse;

public class FlexCompColMatrix {

	int _numRows;
	SparseVector[] _columns;

	public FlexCompColMatrix(int numRows, int numColumns) {
		_numRows = numRows;
		_columns = new SparseVector[numColumns];
		for( int c = 0; c < numColumns; c++ )
			_columns[c] = new SparseVector(numRows);
	}

	public void setColumn(int column, SparseVector x) {
		_columns[column] = x.copy();
	}

	// returns A x
	public SparseVector mult(SparseVector x) {
		SparseVector res = new SparseVector(_numRows);
		for( int k = 0; k < x._used; k++ )
			res.add(x._data[k], _columns[x._index[k]]);
		return res;
	}
}
