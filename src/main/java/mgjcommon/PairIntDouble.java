/*
 * Holds an int and a double; the empty constructor leaves both zero.
 */
package mgjcommon;

public class PairIntDouble {
	public int first;
	public double second;

	public PairIntDouble() {
	}

	public PairIntDouble(int first, double second) {
		this.first = first;
		this.second = second;
	}
}
