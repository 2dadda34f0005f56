/*
 * Holds a double and a value of any type publicly.
 */
package mgjcommon;

public class PairDoubleObj<T> {
	public double first;
	public T second;

	public PairDoubleObj(double first, T second) {
		this.first = first;
		this.second = second;
	}
}
