/*
 * Stand-in for the SparseVectorMask of the matrix-toolkits-java (MTJ) fork this project was written
 * against (the released MTJ has no such class); written for this project from its callers.
 * The non-zero entries of a SparseVector: how many there are, and their indices in ascending order.
 */
package no.uib.cipr.matrix.sparse;

public class SparseVectorMask {

	public int _used;
	public int[] _index;

	public SparseVectorMask(int used, int[] index) {
		_used = used;
		_index = index;
	}
}
