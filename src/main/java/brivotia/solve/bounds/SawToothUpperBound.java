package brivotia.solve.bounds;

import java.util.Arrays;

import mgjcommon.PairDoubleObj;

import brivotia.solve.pbvi;

import no.uib.cipr.matrix.sparse.SparseVector;
import no.uib.cipr.matrix.sparse.SparseVectorMask;

/**
 * Holds the scratch arrays reused by getBoundNonZeroSIterative; every call overwrites them, and
 * they are reallocated only when numStates or numBeliefs changes.
 */
public class SawToothUpperBound {
	static double[] _dist;
	static double[] _improvements;
	static boolean[] _compatibleBeliefs;
	static double[] _cornerVals;

	public static PairDoubleObj<SparseVector> getBound(SparseVector belief,
			SparseVector[] beliefSet, double[] values, double[][] alphaVectors)
			throws Exception {
		int numStates = belief.size();
		int numBeliefs = beliefSet != null ? beliefSet.length : 0;

		// if belief sums to (almost) zero, just return the QMDP upper bound
		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		// A (near) zero belief returns a null vector in the pair, so callers must handle null
		// here.
		if (belief.sum() < 1e-8)
			return new PairDoubleObj<SparseVector>(QMDPub, null);

		// This check comes after the zero-sum exit, so an empty belief set is accepted for a zero
		// belief.
		if (beliefSet == null || beliefSet.length == 0) {
			throw new Exception("ERROR: belief set cannot be empty here");
		}

		// point corresponding to the upper surface of the belief simplex, with
		// values V(x)=max_a(alpha_a(x))
		double[] cornerVals = new double[numStates];
		// cornerVals[s] is the per-state maximum over all alpha vectors. Example: alphas {1, 4}
		// and {3, 2} give {3, 4}. With no alpha vectors every entry stays -infinity.
		for (int s = 0; s < numStates; s++) {
			double maxVal = Double.NEGATIVE_INFINITY;
			for (int a = 0; a < alphaVectors.length; a++) {
				double tmp = alphaVectors[a][s];
				if (maxVal < tmp) {
					maxVal = tmp;
				}
			}
			cornerVals[s] = maxVal;
		}
		double Vcorner = belief.dot(cornerVals);

		int bestBi = -1;
		double bestc = 1, bestf = Double.POSITIVE_INFINITY;
		// for each belief point, check value in corner, minus extra
		// scaled up vale of beliefSet point if improves solution, update best so
		// far
		for (int bi = 0; bi < numBeliefs; bi++) {
			SparseVector belBi = beliefSet[bi];

			// make sure that a_bi is zero outside of beliefSet[bi], and cb=1
			// over b=beliefs[bi], and ca=0 on a</=beliefs[bi], only
			// if beliefs[bi] is compatible with belief
			double tmpc = Double.POSITIVE_INFINITY;
			// tmpc is the smallest belief(s) / belBi(s) over the support of belBi, the largest
			// scale at which belief - tmpc * belBi stays non-negative there. Example: belief {0.6,
			// 0.4} and belBi {0.5, 0.5} give min(1.2, 0.8) = 0.8. If belBi has no positive entry,
			// tmpc stays +infinity.
			for (int s = 0; s < numStates; s++) {
				double bis = belBi.get(s);
				if (bis > 0) {
					double tmp = belief.get(s) / bis;
					if (tmp < tmpc)
						tmpc = tmp;
				}
			}

			// f is how far the stored value of point bi lies below the corner surface at that
			// point; only a negative f can lower the bound.
			double f = values[bi] - belBi.dot(cornerVals);

			// bestc = 1 and bestf = +infinity make any finite product win the first comparison;
			// the point with the smallest c * f is kept.
			if (tmpc * f < bestc * bestf) {// keep minimum product if negative
											// values are allowed
				bestBi = bi;
				bestc = tmpc;
				bestf = f;
			}
		}
		// closest point in sawtooth is given by:
		double vStar = bestc * bestf + Vcorner;
		// cStar layout: entries 0..numStates-1 hold the residual belief, and entry numStates + bi
		// holds the weight of belief-set point bi. Example: 2 states and 3 points give size 5,
		// with bestBi = 1 stored at index 3.
		SparseVector cStar = new SparseVector(numStates + numBeliefs);
		for (int s = 0; s < numStates; s++) {
			double val = belief.get(s) - beliefSet[bestBi].get(s) * bestc;
			cStar.set(s, val);
		}
		cStar.set(numStates + bestBi, bestc);
		// The result is never above the QMDP bound.
		vStar = Math.min(vStar, QMDPub);

		return new PairDoubleObj<SparseVector>(vStar, cStar);
	}

	public static PairDoubleObj<SparseVector> getBoundNonZeroS(
			SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors) throws Exception {
		int numStates = belief.size();
		int numBeliefs = beliefSet != null ? beliefSet.length : 0;

		// if belief sums to (almost) zero, just return the QMDP upper bound
		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		double beliefSum = belief.sum();
		if (beliefSum < 1e-8)
			return new PairDoubleObj<SparseVector>(QMDPub, null);

		if (beliefSet == null || beliefSet.length == 0) {
			throw new Exception("ERROR: belief set cannot be empty here");
		}

		SparseVectorMask beliefMask = belief.getMask();
		int numNonZeroStates = beliefMask._used;

		// With a single nonzero state the QMDP value is returned, and cStar is the belief itself
		// with no belief-set weights.
		if (numNonZeroStates == 1) {
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		// Only points compatible with belief are candidates; with none, the QMDP bound is
		// returned.
		boolean[] compatibleBeliefs = new boolean[numBeliefs];
		int numCompatibleBeliefs = 0;
		for (int i = 0; i < numBeliefs; i++) {
			if (beliefSet[i].compatibleWith(belief)) {
				compatibleBeliefs[i] = true;
				numCompatibleBeliefs++;
			}
		}
		if (numCompatibleBeliefs == 0) {
			// if none of the belief set beliefs are compatible with the input
			// belief return the QMDP upper bound
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		// point corresponding to the upper surface of the belief simplex, with
		// values V(x)=max_a(alpha_a(x))
		double[] cornerVals = new double[numStates];
		for (int s = 0; s < numStates; s++) {
			double maxVal = Double.NEGATIVE_INFINITY;
			for (int a = 0; a < alphaVectors.length; a++) {
				double tmp = alphaVectors[a][s];
				if (maxVal < tmp) {
					maxVal = tmp;
				}
			}
			cornerVals[s] = maxVal;
		}
		double Vcorner = belief.dot(cornerVals);

		int bestBi = -1;
		double bestc = 1, bestf = Double.POSITIVE_INFINITY;
		// for each belief point, check value in corner, minus extra
		// scaled up vale of beliefSet point if improves solution, update best so
		// far
		for (int bi = 0; bi < numBeliefs; bi++) {
			if (compatibleBeliefs[bi]) {
				SparseVector belBi = beliefSet[bi];

				// make sure that a_bi is zero outside of beliefSet[bi], and
				// cb=1 over b=beliefs[bi], and ca=0 on a</=beliefs[bi], only
				// if beliefs[bi] is compatible with belief
				double tmpc = belief.computeC(belBi);
				double f = values[bi] - belBi.dot(cornerVals);

				if (tmpc * f < bestc * bestf) {// keep minimum product if
												// negative values are allowed
					bestBi = bi;
					bestc = tmpc;
					bestf = f;
				}
			}
		}
		// closest point in sawtooth is given by:
		double vStar = bestc * bestf + Vcorner;
		SparseVector cStar = new SparseVector(numStates + numBeliefs);
		cStar.addDiffScale(belief, bestc, beliefSet[bestBi], beliefMask);
		cStar.set(numStates + bestBi, bestc);
		vStar = Math.min(vStar, QMDPub);

		return new PairDoubleObj<SparseVector>(vStar, cStar);
	}

	public static PairDoubleObj<SparseVector> getBoundNonZeroSIterative(
			SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors, int numIterations) throws Exception {
		int numStates = belief.size();
		int numBeliefs = beliefSet != null ? beliefSet.length : 0;

		// if belief sums to (almost) zero, just return the QMDP upper bound
		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		double beliefSum = belief.sum();
		if (beliefSum < 1e-8)
			return new PairDoubleObj<SparseVector>(QMDPub, null);

		if (beliefSet == null || beliefSet.length == 0) {
			throw new Exception("ERROR: belief set cannot be empty here");
		}

		int numNonZeroStates = belief.getNumNonZeros();

		if (numNonZeroStates == 1) {
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		// Stale true flags from an earlier call with the same belief count would survive without
		// this reset, so the array is cleared before the compatibility pass.
		if (_compatibleBeliefs == null
				|| _compatibleBeliefs.length != numBeliefs) {
			_compatibleBeliefs = new boolean[numBeliefs];
		} else
			Arrays.fill(_compatibleBeliefs, false);

		int numCompatibleBeliefs = 0;
		for (int i = 0; i < numBeliefs; i++) {
			if (beliefSet[i].compatibleWith(belief)) {
				_compatibleBeliefs[i] = true;
				numCompatibleBeliefs++;
			}
		}
		if (numCompatibleBeliefs == 0) {
			// if none of the belief set beliefs are compatible with the input
			// belief return the QMDP upper bound
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		// point corresponding to the upper surface of the belief simplex, with
		// values V(x)=max_a(alpha_a(x))
		if (_cornerVals == null || _cornerVals.length != numStates)
			_cornerVals = new double[numStates];
		for (int s = 0; s < numStates; s++) {
			double maxVal = Double.NEGATIVE_INFINITY;
			for (int a = 0; a < alphaVectors.length; a++) {
				double tmp = alphaVectors[a][s];
				if (maxVal < tmp) {
					maxVal = tmp;
				}
			}
			_cornerVals[s] = maxVal;
		}
		double Vcorner = belief.dot(_cornerVals);

		// A zero in _dist marks a belief-set point as not yet used in the loop below, so the array
		// has to start all zero on every call.
		if (_dist == null || _dist.length != numBeliefs) {
			_dist = new double[numBeliefs];
		} else
			Arrays.fill(_dist, 0.0);
		// _improvements is not cleared; entries for incompatible points keep older values but are
		// never read, because every read is guarded by _compatibleBeliefs.
		if (_improvements == null || _improvements.length != numBeliefs)
			_improvements = new double[numBeliefs];
		for (int bi = 0; bi < numBeliefs; bi++) {
			if (_compatibleBeliefs[bi]) {
				SparseVector belBi = beliefSet[bi];
				_improvements[bi] = values[bi] - belBi.dot(_cornerVals);
			}
		}

		// Starts at the corner value, and each accepted step adds bestc * bestf, which the break
		// test keeps below -1e-8, so vStar only decreases.
		double vStar = Vcorner;
		SparseVector updatedBelief = belief.copy();
		// The first iteration always runs; later ones stop once the residual belief mass falls
		// below 1e-8, or after numIterations steps.
		for (int iter = 0; iter < numIterations
				&& (iter <= 0 || !(updatedBelief.sum() < 1e-8)); iter++) {
			int bestBi = -1;
			double bestc = 1.0, bestf = Double.POSITIVE_INFINITY;
			// for each belief point, check value in corner, minus extra
			// scaled up vale of beliefSet point if improves solution, update
			// best so
			// far
			for (int bi = 0; bi < numBeliefs; bi++) {
				// Each belief-set point is used at most once; a nonzero _dist entry is both its
				// weight in cStar and the "already used" flag.
				if (_compatibleBeliefs[bi] && _dist[bi] == 0.0) {
					SparseVector belBi = beliefSet[bi];

					// make sure that a_bi is zero outside of beliefSet[bi], and
					// cb=1 over b=beliefs[bi], and ca=0 on a</=beliefs[bi],
					// only
					// if beliefs[bi] is compatible with belief
					double tmpc = belBi.computeC2(updatedBelief);

					if (tmpc * _improvements[bi] < bestc * bestf) {// keep
																	// minimum
																	// product
																	// if
																	// negative
																	// values
																	// are
																	// allowed
						bestBi = bi;
						bestc = tmpc;
						bestf = _improvements[bi];
					}
				}
			}
			// Stops when no unused compatible point is left, its scale is zero, or the step would
			// lower vStar by no more than 1e-8; only strictly improving steps are applied.
			if (bestBi == -1 || bestc == 0 || _dist[bestBi] != 0
					|| bestc * bestf > -1e-8)
				break;
			// closest point in sawtooth is given by:
			_dist[bestBi] = bestc;
			vStar += bestc * bestf;
			updatedBelief.minusScaledCompatible2NonNeg(bestc,
					beliefSet[bestBi]);

		}

		// updatedBelief becomes the result: it is grown to numStates + numBeliefs, and the weights
		// in _dist fill the trailing slots.
		SparseVector cStar = updatedBelief;
		cStar.incsize(numStates + numBeliefs);
		cStar.appendFrom(numStates, _dist);

		vStar = Math.min(vStar, QMDPub);

		cStar.hideExplicitZeros();

		return new PairDoubleObj<SparseVector>(vStar, cStar);
	}

	public static PairDoubleObj<SparseVector> getApproxNonZeroSIterative(
			SparseVector belief, SparseVector[] beliefSet, double[] values,
			double[][] alphaVectors, int numIterations,
			boolean removedBeliefs[]) throws Exception {
		int numStates = belief.size();
		int numBeliefs = beliefSet != null ? beliefSet.length : 0;

		// if belief sums to (almost) zero, just return the QMDP upper bound
		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);
		double beliefSum = belief.sum();
		if (beliefSum < 1e-8)
			return new PairDoubleObj<SparseVector>(QMDPub, null);

		if (beliefSet == null || beliefSet.length == 0) {
			throw new Exception("ERROR: belief set cannot be empty here");
		}

		int numNonZeroStates = belief.getNumNonZeros();

		if (numNonZeroStates == 1) {
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		boolean[] compatibleBeliefs = new boolean[numBeliefs];
		int numCompatibleBeliefs = 0;
		for (int i = 0; i < numBeliefs; i++) {
			// Points flagged in removedBeliefs are skipped; removedBeliefs must be non-null with
			// at least numBeliefs entries.
			if (beliefSet[i].compatibleWith(belief) && !removedBeliefs[i]) {
				compatibleBeliefs[i] = true;
				numCompatibleBeliefs++;
			}
		}
		if (numCompatibleBeliefs == 0) {
			// if none of the belief set beliefs are compatible with the input
			// belief return the QMDP upper bound
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		// point corresponding to the upper surface of the belief simplex, with
		// values V(x)=max_a(alpha_a(x))
		double[] cornerVals = new double[numStates];
		for (int s = 0; s < numStates; s++) {
			double maxVal = Double.NEGATIVE_INFINITY;
			for (int a = 0; a < alphaVectors.length; a++) {
				double tmp = alphaVectors[a][s];
				if (maxVal < tmp) {
					maxVal = tmp;
				}
			}
			cornerVals[s] = maxVal;
		}
		double Vcorner = belief.dot(cornerVals);

		// Unlike getBoundNonZeroSIterative, these arrays are local and fresh on each call, so no
		// reset is needed.
		double[] dist = new double[numBeliefs];
		double[] improvements = new double[numBeliefs];
		for (int bi = 0; bi < numBeliefs; bi++) {
			if (compatibleBeliefs[bi]) {
				SparseVector belBi = beliefSet[bi];
				improvements[bi] = values[bi] - belBi.dot(cornerVals);
			}
		}

		double vStar = Vcorner;
		SparseVector updatedBelief = belief.copy();
		for (int iter = 0; iter < numIterations
				&& (iter <= 0 || !(updatedBelief.sum() < 1e-8)); iter++) {
			int bestBi = -1;
			double bestc = 1, bestf = Double.POSITIVE_INFINITY;
			// for each belief point, check value in corner, minus extra
			// scaled up vale of beliefSet point if improves solution, update
			// best so
			// far
			for (int bi = 0; bi < numBeliefs; bi++) {
				if (compatibleBeliefs[bi] && dist[bi] == 0.0) {
					SparseVector belBi = beliefSet[bi];

					// make sure that a_bi is zero outside of beliefSet[bi], and
					// cb=1 over b=beliefs[bi], and ca=0 on a</=beliefs[bi],
					// only
					// if beliefs[bi] is compatible with belief
					double tmpc = belBi.computeC2(updatedBelief);

					if (tmpc * improvements[bi] < bestc * bestf) {// keep
																	// minimum
																	// product
																	// if
																	// negative
																	// values
																	// are
																	// allowed
						bestBi = bi;
						bestc = tmpc;
						bestf = improvements[bi];
					}
				}
			}
			if (bestBi == -1 || bestc == 0 || dist[bestBi] != 0
					|| bestc * bestf > -1e-8)
				break;
			// closest point in sawtooth is given by:
			dist[bestBi] = bestc;
			vStar += bestc * bestf;
			updatedBelief.minusScaledCompatible2NonNeg(bestc,
					beliefSet[bestBi]);
		}

		SparseVector cStar = new SparseVector(numStates + numBeliefs);
		cStar.initFrom(updatedBelief);
		cStar.appendFrom(numStates, dist);
		vStar = Math.min(vStar, QMDPub);

		cStar.hideExplicitZeros();

		return new PairDoubleObj<SparseVector>(vStar, cStar);
	}

	public static PairDoubleObj<SparseVector> getBoundNonZeroSIterativeQ(
			SparseVector belief, SparseVector[] beliefs, double[] values,
			double[][] alphas, double[][] longAlphas, int numIterations)
			throws Exception {

		// Without long alpha vectors this falls back to the single-corner iterative bound.
		if (longAlphas == null)
			return getBoundNonZeroSIterative(belief, beliefs, values, alphas,
					numIterations);

		// get num states and beliefs
		int numStates = belief.size();
		int numBeliefs = beliefs != null ? beliefs.length : 0;

		// check if the given data is internally consistent (values and alpha
		// vectors agree)
		if (numBeliefs != values.length
				|| values.length + numStates != longAlphas[0].length)
			throw new Exception(
					"wrong number of beliefs, values or alpha vectors");
		for (int i = 0; i < values.length; i++) {
			double max = longAlphas[0][numStates + i];
			for (int a = 1; a < longAlphas.length; a++) {
				if (max < longAlphas[a][numStates + i])
					max = longAlphas[a][numStates + i];
			}
			// The comparison is exact, with no tolerance: values[i] must equal the maximum over
			// actions of longAlphas[a][numStates + i].
			if (max != values[i])
				throw new Exception(
						"values seem to be incompatible with alpha vectors; it is likely that values"
								+ "or alpha vectors are not indexed correctly, i.e., the order of grid beliefs is wrong in one"
								+ "of these vectors");
		}

		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphas);
		double beliefSum = belief.sum();
		if (beliefSum < 1e-8)
			return new PairDoubleObj<SparseVector>(QMDPub, null);

		if (beliefs == null || beliefs.length == 0) {
			throw new Exception("ERROR: belief set cannot be empty here");
		}

		int numNonZeroStates = belief.getNumNonZeros();

		if (numNonZeroStates == 1) {
			// belief is a fully observable belief; in this case the QMDP-A
			// upper bound is optimal
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		boolean[] compatibleBeliefs = new boolean[numBeliefs];
		int numCompatibleBeliefs = 0;
		for (int i = 0; i < numBeliefs; i++) {
			if (beliefs[i].compatibleWith(belief)) {
				compatibleBeliefs[i] = true;
				numCompatibleBeliefs++;
			}
		}
		if (numCompatibleBeliefs == 0) {
			// if none of the belief set points are compatible with the input
			// belief, return the QMDP-A upper bound
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		double maxVStar = Double.NEGATIVE_INFINITY;
		SparseVector maxCStar = null;

		// One sawtooth bound is built per action, using that action's alpha as the corner and its
		// long-alpha grid entries as point values. The result is the largest of these, each capped
		// by QMDP. alphas needs at least longAlphas.length rows.
		for (int action = 0; action < longAlphas.length; action++) {

			double Qcorner = belief.dot(alphas[action]);

			double[] dist = new double[numBeliefs];
			double[] improvements = new double[numBeliefs];
			for (int bi = 0; bi < numBeliefs; bi++) {
				if (compatibleBeliefs[bi]) {
					// improvements[bi] is the action's grid value at point bi minus that action's
					// corner value at the same point.
					improvements[bi] = longAlphas[action][numStates + bi]
							- beliefs[bi].dot(alphas[action]);
				}
			}

			double vStar = Qcorner;

			SparseVector updatedBelief = belief.copy();
			for (int iter = 0; iter < numIterations
					&& (iter <= 0 || !(updatedBelief.sum() < 1e-8)); iter++) {
				int bestBi = -1;
				double bestc = 1.0, bestf = Double.POSITIVE_INFINITY;
				// for each belief point, check value in corner, minus extra
				// scaled up value of beliefSet point if improves solution,
				// update best so far
				for (int bi = 0; bi < numBeliefs; bi++) {
					if (compatibleBeliefs[bi] && dist[bi] == 0.0) {
						SparseVector belBi = beliefs[bi];
						double tmpc = belBi.computeC2(updatedBelief);

						if (tmpc * improvements[bi] < bestc * bestf) {// keep
																		// minimum
																		// product
																		// if
																		// negative
																		// values
																		// are
																		// allowed
							bestBi = bi;
							bestc = tmpc;
							bestf = improvements[bi];
						}
					}
				}

				// stop if no unused compatible belief was found, its scaling
				// factor is zero, it was already used, or it does not lower
				// the value by more than 1e-8
				if (bestBi == -1 || bestc == 0 || dist[bestBi] != 0
						|| bestc * bestf > -1e-8)
					break;
				// closest point in sawtooth is given by:
				// update c vector based on this point, reducing updated belief
				// to maintain it in simplex
				dist[bestBi] = bestc;
				vStar += bestc * bestf;
				updatedBelief.minusScaledCompatible2NonNeg(bestc,
						beliefs[bestBi]);
			}
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(updatedBelief);
			cStar.appendFrom(numStates, dist);

			// never exceed the QMDP upper bound
			vStar = Math.min(vStar, QMDPub);

			// drop explicit zeros from the sawtooth representation
			cStar.hideExplicitZeros();

			// Strict comparison keeps the earliest action on ties. If no vStar exceeds -infinity,
			// maxCStar stays null.
			if (vStar > maxVStar) {
				maxVStar = vStar;
				maxCStar = cStar.copy();
			}

		}

		return new PairDoubleObj<SparseVector>(maxVStar, maxCStar);
	}

	// per-action variant that takes the grid values directly instead of long
	// alpha vectors
	private static PairDoubleObj<SparseVector> getBoundNonZeroSIterativeQNoLong(
			SparseVector belief, SparseVector[] beliefs, double[] values,
			double[][] alphas, int numIterations) throws Exception {
		int numStates = belief.size();
		int numBeliefs = beliefs != null ? beliefs.length : 0;

		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphas);
		double beliefSum = belief.sum();
		if (beliefSum < 1e-8)
			return new PairDoubleObj<SparseVector>(QMDPub, null);

		if (beliefs == null || beliefs.length == 0) {
			throw new Exception("ERROR: belief set cannot be empty here");
		}

		int numNonZeroStates = belief.getNumNonZeros();

		if (numNonZeroStates == 1) {
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		boolean[] compatibleBeliefs = new boolean[numBeliefs];
		int numCompatibleBeliefs = 0;
		for (int i = 0; i < numBeliefs; i++) {
			if (beliefs[i].compatibleWith(belief)) {
				compatibleBeliefs[i] = true;
				numCompatibleBeliefs++;
			}
		}
		if (numCompatibleBeliefs == 0) {
			// if none of the belief set beliefs are compatible with the input
			// belief return the QMDP upper bound
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(belief);
			return new PairDoubleObj<SparseVector>(QMDPub, cStar);
		}

		double maxVStar = Double.NEGATIVE_INFINITY;
		SparseVector maxCStar = null;

		// Iterates over all rows of alphas, so each row counts as one action.
		for (int action = 0; action < alphas.length; action++) {

			double Qcorner = belief.dot(alphas[action]);

			double[] dist = new double[numBeliefs];
			double[] improvements = new double[numBeliefs];
			for (int bi = 0; bi < numBeliefs; bi++) {
				if (compatibleBeliefs[bi]) {
					// Every action uses the same values array here, unlike the long-alpha version,
					// which reads per-action grid values.
					improvements[bi] = values[bi] - beliefs[bi].dot(alphas[action]);
				}
			}

			double vStar = Qcorner;

			SparseVector updatedBelief = belief.copy();
			for (int iter = 0; iter < numIterations
					&& (iter <= 0 || !(updatedBelief.sum() < 1e-8)); iter++) {
				int bestBi = -1;
				double bestc = 1.0, bestf = Double.POSITIVE_INFINITY;
				// for each belief point, check value in corner, minus extra
				// scaled up value of beliefSet point if improves solution,
				// update best so far
				for (int bi = 0; bi < numBeliefs; bi++) {
					if (compatibleBeliefs[bi] && dist[bi] == 0.0) {
						SparseVector belBi = beliefs[bi];
						double tmpc = belBi.computeC2(updatedBelief);

						if (tmpc * improvements[bi] < bestc * bestf) {// keep
																		// minimum
																		// product
																		// if
																		// negative
																		// values
																		// are
																		// allowed
							bestBi = bi;
							bestc = tmpc;
							bestf = improvements[bi];
						}
					}
				}

				// stop if no unused compatible belief was found, its scaling
				// factor is zero, it was already used, or it does not lower
				// the value by more than 1e-8
				if (bestBi == -1 || bestc == 0 || dist[bestBi] != 0
						|| bestc * bestf > -1e-8)
					break;
				// closest point in sawtooth is given by:
				// update c vector based on this point, reducing updated belief
				// to maintain it in simplex
				dist[bestBi] = bestc;
				vStar += bestc * bestf;
				updatedBelief.minusScaledCompatible2NonNeg(bestc, beliefs[bestBi]);
			}
			SparseVector cStar = new SparseVector(numStates + numBeliefs);
			cStar.initFrom(updatedBelief);
			cStar.appendFrom(numStates, dist);

			// never exceed the QMDP upper bound
			vStar = Math.min(vStar, QMDPub);

			// drop explicit zeros from the sawtooth representation
			cStar.hideExplicitZeros();

			if (vStar > maxVStar) {
				maxVStar = vStar;
				maxCStar = cStar.copy();
			}
		}
		return new PairDoubleObj<SparseVector>(maxVStar, maxCStar);
	}

}
