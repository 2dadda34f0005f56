/*
 * Two heuristic kinds, qmdp and fib, as named constants.
 */
package brivotia.solve.fsc;

public enum FSCHeuristicType {
	qmdp,
	fib
}
