/*
 * Holds two ints; the empty constructor leaves both zero.
 */
package mgjcommon;

public class PairIntInt {
	public int first;
	public int second;

	public PairIntInt() {
	}

	public PairIntInt(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
