/*
 * Holds an int and a value of any type publicly.
 */
package mgjcommon;

public class PairIntObj<T> {
	public int first;
	public T second;

	public PairIntObj(int first, T second) {
		this.first = first;
		this.second = second;
	}
}
