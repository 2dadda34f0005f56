/*
 * Stand-in for the FlexCompRowMatrix of matrix-toolkits-java (MTJ), written for this project from its
 * callers: a sparse matrix stored as one SparseVector a row, with the products the POMDP code uses.
 */
package no.uib.cipr.matrix.sparse;

public class FlexCompRowMatrix {

	SparseVector[] _rows;

	public FlexCompRowMatrix(int numRows, int numColumns) {
		_rows = new SparseVector[numRows];
		for( int r = 0; r < numRows; r++ )
			_rows[r] = new SparseVector(numColumns);
	}

	public double get(int row, int column) {
		return _rows[row].get(column);
	}

	public void set(int row, int column, double value) {
		_rows[row].set(column, value);
	}

	public SparseVector getRow(int row) {
		return _rows[row];
	}

	// y = A^T x
	public void transMult(SparseVector x, SparseVector y) {
		y.zero();
		for( int k = 0; k < x._used; k++ )
			y.add(x._data[k], _rows[x._index[k]]);
	}

	// y = A x
	public void mult(double[] x, double[] y) {
		// MTJ's mult takes Vector arguments, not double arrays.
		mult(1.0, x, y);
	}

	// y = alpha A x
	public void mult(double alpha, double[] x, double[] y) {
		for( int r = 0; r < _rows.length; r++ )
			y[r] = alpha * _rows[r].dot(x);
	}
}
