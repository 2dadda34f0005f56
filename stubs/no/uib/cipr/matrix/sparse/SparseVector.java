/*
 * Stand-in for the SparseVector of the matrix-toolkits-java (MTJ) fork this project was written
 * against (the released MTJ lacks most of these members); written for this project from its callers.
 * A vector of doubles that stores its entries as ascending indices with their values; entries that
 * are set to zero stay stored (explicit zeros) until hideExplicitZeros() drops them.
 */
package no.uib.cipr.matrix.sparse;

import java.util.Arrays;

public class SparseVector {

	int _size;
	int[] _index;
	double[] _data;
	int _used;

	public SparseVector(int size) {
		_size = size;
		_index = new int[4];
		_data = new double[4];
		_used = 0;
	}

	public int size() {
		return _size;
	}

	// position of index i among the stored entries, or -(insertion point)-1
	int find(int i) {
		return Arrays.binarySearch(_index, 0, _used, i);
	}

	/**
	 * There is no bounds check, so an index outside the size is read or stored here, where MTJ
	 * throws IndexOutOfBoundsException.
	 */
	public double get(int i) {
		int k = find(i);
		return k >= 0 ? _data[k] : 0.0;
	}

	public void set(int i, double value) {
		int k = find(i);
		if( k >= 0 ) {
			_data[k] = value;
			return;
		}
		if( value == 0.0 )
			return;
		k = -k - 1;
		if( _used == _index.length ) {
			_index = Arrays.copyOf(_index, 2 * _used + 1);
			_data = Arrays.copyOf(_data, 2 * _used + 1);
		}
		System.arraycopy(_index, k, _index, k + 1, _used - k);
		System.arraycopy(_data, k, _data, k + 1, _used - k);
		_index[k] = i;
		_data[k] = value;
		_used++;
	}

	public SparseVector copy() {
		SparseVector res = new SparseVector(_size);
		res.set(this);
		return res;
	}

	public void zero() {
		_used = 0;
	}

	public void scale(double alpha) {
		for( int k = 0; k < _used; k++ )
			_data[k] *= alpha;
	}

	// this += alpha * y
	public void add(double alpha, SparseVector y) {
		for( int k = 0; k < y._used; k++ ) {
			int i = y._index[k];
			set(i, get(i) + alpha * y._data[k]);
		}
	}

	public void add(SparseVector y) {
		add(1.0, y);
	}

	public double sum() {
		double res = 0.0;
		for( int k = 0; k < _used; k++ )
			res += _data[k];
		return res;
	}

	// the largest entry, counting the entries that are not stored as zeros
	public double max() {
		double res = _used < _size ? 0.0 : Double.NEGATIVE_INFINITY;
		for( int k = 0; k < _used; k++ )
			res = Math.max(res, _data[k]);
		return res;
	}

	public double min() {
		double res = _used < _size ? 0.0 : Double.POSITIVE_INFINITY;
		for( int k = 0; k < _used; k++ )
			res = Math.min(res, _data[k]);
		return res;
	}

	public double dot(double[] x) {
		double res = 0.0;
		for( int k = 0; k < _used; k++ )
			res += _data[k] * x[_index[k]];
		return res;
	}

	public void normalise() {
		double sum = sum();
		if( sum != 0.0 )
			scale(1.0 / sum);
	}

	// copies the entries of y; this keeps its own size
	public void set(SparseVector y) {
		// Sizes are not compared, unlike MTJ's set(Vector), which throws when they differ.
		_index = Arrays.copyOf(y._index, Math.max(y._used, 1));
		_data = Arrays.copyOf(y._data, Math.max(y._used, 1));
		_used = y._used;
	}

	public void setUsed(SparseVector y) {
		set(y);
	}

	public void initFrom(SparseVector y) {
		set(y);
	}

	public SparseVectorMask getMask() {
		int[] index = new int[_used];
		int used = 0;
		for( int k = 0; k < _used; k++ )
			if( _data[k] != 0.0 )
				index[used++] = _index[k];
		return new SparseVectorMask(used, index);
	}

	public int getNumNonZeros() {
		return getMask()._used;
	}

	// true when every non-zero entry of this vector is non-zero in belief too
	public boolean compatibleWith(SparseVector belief) {
		for( int k = 0; k < _used; k++ )
			if( _data[k] != 0.0 && belief.get(_index[k]) == 0.0 )
				return false;
		return true;
	}

	// the largest c such that c * this <= belief on the non-zero entries of this vector
	public double computeC2(SparseVector belief) {
		double res = Double.POSITIVE_INFINITY;
		for( int k = 0; k < _used; k++ )
			if( _data[k] > 0.0 )
				res = Math.min(res, belief.get(_index[k]) / _data[k]);
		return res;
	}

	// the largest c such that c * gridBelief <= this
	public double computeC(SparseVector gridBelief) {
		return gridBelief.computeC2(this);
	}

	public double[] getCopyAsDenseArray() {
		double[] res = new double[_size];
		for( int k = 0; k < _used; k++ )
			res[_index[k]] = _data[k];
		return res;
	}

	// the entries at the indices of the mask
	public double[] getCopyAsDenseArray(SparseVectorMask mask) {
		double[] res = new double[mask._used];
		for( int i = 0; i < mask._used; i++ )
			res[i] = get(mask._index[i]);
		return res;
	}

	// this += x - c * y on the indices of the mask
	public void addDiffScale(SparseVector x, double c, SparseVector y, SparseVectorMask mask) {
		for( int i = 0; i < mask._used; i++ ) {
			int s = mask._index[i];
			set(s, get(s) + x.get(s) - c * y.get(s));
		}
	}

	// this -= c * y, where y is non-zero only where this is; entries that drop below zero become zero
	public void minusScaledCompatible2NonNeg(double c, SparseVector y) {
		for( int k = 0; k < y._used; k++ ) {
			int s = y._index[k];
			set(s, Math.max(0.0, get(s) - c * y._data[k]));
		}
	}

	// sets the entry index of target, which follows its stored entries
	public void pushNextStateTo(SparseVector target, int index, double value) {
		target.set(index, value);
	}

	// sets the entries of prefix in front of the entries already stored
	public void insertPrefixFrom(SparseVector prefix) {
		for( int k = 0; k < prefix._used; k++ )
			set(prefix._index[k], prefix._data[k]);
	}

	// sets the entries offset + i to the non-zero values[i]
	public void appendFrom(int offset, double[] values) {
		for( int i = 0; i < values.length; i++ )
			if( values[i] != 0.0 )
				set(offset + i, values[i]);
	}

	public void incsize(int size) {
		_size = size;
	}

	public void hideExplicitZeros() {
		int used = 0;
		for( int k = 0; k < _used; k++ )
			if( _data[k] != 0.0 ) {
				_index[used] = _index[k];
				_data[used] = _data[k];
				used++;
			}
		_used = used;
	}
}
