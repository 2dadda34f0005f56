package brivotia.solve.bounds;

import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloRange;
import ilog.cplex.IloCplex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import mgjcommon.PairDoubleObj;

import brivotia.solve.pbvi;

import no.uib.cipr.matrix.sparse.FlexCompColMatrix;
import no.uib.cipr.matrix.sparse.SparseVector;
import no.uib.cipr.matrix.sparse.SparseVectorMask;

/**
 * Singleton class for computing upper bounds
 * ! relies on correct indexing in beliefs and values, i.e., appriate order of grid beliefs
 * ! relies on correct indexing in value vectors (short alphas and possibly also long alphas), in particular, index 0 needs to correspond to the first grid belief, etc: vector per action: numStates entries + 1 slot per belief in beliefs and values, in that order
 * ! relies on QMDP UB evaluated on actual horizon problem in alphaVectors
 */
public class LPUpperBound {

	/**
	 * One solver instance is shared by every call on the singleton. Each LP path calls clearModel
	 * before building, so variables and constraints from an earlier call do not carry into the
	 * next model.
	 */
	private IloCplex _cplex;
	
	//singleton
	private static LPUpperBound _instance;
	
	/**
	 * Output sink that discards every byte, so the solver's log never reaches the console.
	 */
	public class NullOutputStream extends OutputStream {
	    public void write(int b) {/*NOOP*/}
	    public void write(byte[] b, int off, int len) {/*NOOP*/}
	    public void write(byte[] b) throws IOException {/*NOOP*/}
	  }
	
	protected LPUpperBound() throws Exception{
		_cplex = new IloCplex();
		// Send the solver's log to the discarding sink. Without this, every solve would print its
		// progress.
		_cplex.setOut(new NullOutputStream());
	}
	
	public static LPUpperBound getInstance() throws Exception
	{
		// The solver is created lazily on the first call. If it cannot be created, the exception
		// propagates here and _instance stays null, so the next call tries again.
		if(_instance==null)
			_instance = new LPUpperBound();
		return _instance;
	}
	
	
	/**
	 *
	 * @param belief
	 * @param beliefSet the already stored grid points
	 * @param values the corresponding bounds
	 * @param alphaVectors the QMDP values for each action; must be indexed such that actions appear in the same order as in PBVI
	 * @return the bound and the weights of the corners and grid beliefs
	 * @throws Exception
	 */
	public PairDoubleObj<SparseVector> getBound(SparseVector belief, SparseVector[] beliefSet, double[] values, double[][] alphaVectors) throws Exception{
		// The state count comes from the belief. Each alphaVectors row needs at least numStates
		// entries, and values needs one entry per grid belief, in the same order as beliefSet.
		int numStates = belief.size();
		int numBeliefs = beliefSet!=null ? beliefSet.length : 0;

		//Step 1. Compute the QMDP upper bound
		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);

		// A belief with almost no mass (sum below 1e-08) gets the QMDP bound and null weights, so
		// callers must accept a null cStar. QMDPub is computed before this check, so alphaVectors
		// must be usable even here.
		if(belief.sum() < 1e-08)
		{
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		}

		//Step 2. Compute the local variant for this belief point
		//sanity check
		if(beliefSet!=null && beliefSet.length!=0){
			//construct the LP and solve it

			//optimal solution to an LP is either infeasible, unbounded, or bounded
			//for convenience of modeling, to avoid infeasible LPs, we introduce |S| additional points
			//to the belief set to make sure we actually get an bounded optimum here

			//compute worst-case of the corners
			double[] cornerVals = new double[numStates];
			// cornerVals[s] is the largest value any action gives state s, i.e. the QMDP value of
			// the pure belief on s. Example: alphas {2,5} and {4,1} give corners {4,5}. With no
			// alpha vectors, every corner stays at NEGATIVE_INFINITY.
			for(int s=0; s<numStates; s++){
				double maxVal = Double.NEGATIVE_INFINITY;
				for(int a=0;a<alphaVectors.length;a++){
					double tmp = alphaVectors[a][s];
					if(maxVal < tmp)
						maxVal = tmp;
				}
				cornerVals[s] = maxVal;
			}

			// With exactly one grid belief, the optimum has a closed form, so no LP is built.
			if(numBeliefs==1){ //- optimum can be computed trivially

				//first: find the corresponding ratios
				SparseVector belBi = beliefSet[0];
				double c = belBi.computeC2(belief);
				// f is how far the grid belief's stored value lies below plain corner
				// interpolation. Example: corners {4,5}, grid belief (0.5,0.5) with value 3.5
				// gives f = 3.5 - 4.5 = -1.
				double f = values[0] - belBi.dot(cornerVals); //without corners, we need to compute SUM_s b^i_s * qmdp_corner(s)

				//evaluate bound of belief 0
				double Vcorner = belief.dot(cornerVals);
				// The bound is corner interpolation of the belief plus c times the grid belief's
				// gain. Continuing the example, belief (0.5,0.5) with c = 1 gives -1 + 4.5 = 3.5.
				double vStar = c*f + Vcorner;

				// cStar layout: slots 0..numStates-1 hold corner weights, and slot numStates+i
				// holds the weight of grid belief i. Corner weight b(s) - c*b_i(s) makes the
				// corners plus c times the grid belief add back up to the belief.
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				for(int s=0;s<numStates;s++)
					cStar.set(s, belief.get(s) - beliefSet[0].get(s)*c);
				cStar.set(numStates+0, c);		

				//take minimum over QMDP bound and bound order
				vStar = Math.min(vStar, QMDPub);
				// vStar is capped by the QMDP bound, but cStar still describes the interpolation
				// even when the QMDP value wins.
				return new PairDoubleObj<SparseVector>(vStar, cStar);
			}
			else //general case - create and solve LP
			{
				// Clearing is required because the shared solver still holds the model of the
				// previous call.
				_cplex.clearModel();
				IloNumVar[][] xVars =  new IloNumVar[1][];
			    IloRange[][] ranges = new IloRange[1][];
			    
			    //collect all the belief points V and beliefs of the new LP
			    
			    double[][] beliefs;
			    
			    // Rows 0..numStates-1 are unit corner beliefs and the grid beliefs follow. The
			    // corners alone can reproduce any belief (x = belief), so the equality constraints
			    // below always have a solution.
			    beliefs = new double[numStates+numBeliefs][];
			    //add corner points to overcome potential infeasibility issues with LPs
			    for(int s=0;s<numStates;s++){ //corner points do not use 1appropriate ordering internally
			    	beliefs[s] = new double[numStates]; beliefs[s][s] = 1.0;
			    }
			    for(int b=0;b<numBeliefs;b++) //belief points use appropriate ordering internally
			    	beliefs[b+numStates] = beliefSet[b].getCopyAsDenseArray(); 
			    
			    //find upper bounding values corresponding to the belief points
			    double[] V = new double[numStates+numBeliefs];
			    //entries s in the values vector are the corner values
			    System.arraycopy(cornerVals, 0, V, 0, numStates);
			    //following corner values, are the other values
			    System.arraycopy(values, 0, V, numStates, numBeliefs);
			    
			    // Dense right-hand side: one entry per state.
			    double[] b = belief.getCopyAsDenseArray();
			    
			    //define model with one variable for c_B per belief point B
			    //objective:
			    //minimize SUM_B { c_b * V[B] }
			    double[] lb = new double[numStates+numBeliefs];
			    double[] ub = new double[numStates+numBeliefs];
			    // Lower bounds stay at the array default of 0, so all weights are non-negative.
			    // The upper bound is effectively unlimited.
			    Arrays.fill(ub, Double.MAX_VALUE);
			    
			    String[] names = null;
			    // names is always null here, so the unnamed variant is the one used.
			    IloNumVar[] x = names!=null ? _cplex.numVarArray(numBeliefs+numStates, lb, ub, names) :  _cplex.numVarArray(numBeliefs+numStates, lb, ub);

			    //feed LP
			    xVars[0] = x;
			    // Objective: total value of the weighted points, with corners and grid beliefs in
			    // the same order as the rows of beliefs.
			    _cplex.addMinimize(_cplex.scalProd(x, V));
			    
				    ranges[0] = new IloRange[numStates];
				    for(int s=0; s<numStates; s++)
				    {
				    	IloNumExpr sumProducts = null;
				    	for(int belId=0; belId<beliefs.length; belId++)
				    	{
				    		double bis = beliefs[belId][s];
				    		// Skipping zero coefficients keeps the expressions short. Every state
				    		// still gets at least its own corner term, so sumProducts is never
				    		// null here.
				    		if (bis != 0) //prevent unneeded additions
				    		{
				    			if(sumProducts==null){
				    				sumProducts = _cplex.prod(bis, x[belId]);
				    			}
				    			else
				    			{
				    				sumProducts = _cplex.sum(_cplex.prod(bis, x[belId]), sumProducts);
				    			}
				    		}
				    	}
				    	// Equality per state: the weighted points must reproduce the belief
				    	// exactly.
				    	ranges[0][s] = _cplex.addEq(sumProducts, b[s], "constraint_state"+s);
				    }

			    //solve
			    if(_cplex.solve())
			    {
				    // The solution array uses the same order as cStar (corners first, then grid
				    // beliefs), so it is copied one to one.
				    double[] xSol = _cplex.getValues(xVars[0]);
				    
				    int nvars = xSol.length;
				    SparseVector cStar = new SparseVector(numStates+numBeliefs);
				    for(int j=0;j<nvars;j++)
				    	cStar.set(j, xSol[j]);
				    
				    // The LP objective is returned as is; QMDPub is only folded in on the
				    // single-belief path.
				    return new PairDoubleObj<SparseVector>(_cplex.getObjValue(), cStar);
			    }
			    else
			    {
			    	// The model text is added to the message so the failing LP can be inspected.
			    	throw new Exception("ERROR: cplex failed on the following model: " +  _cplex.toString());
			    }
			}
		}

		// Reached only when beliefSet is null or empty and the belief has non-negligible mass.
		throw new Exception("ERROR: belief set cannot be empty here");
	}

	/**
	 *
	 * @param belief
	 * @param beliefSet the already stored grid points
	 * @param values the corresponding bounds
	 * @param alphaVectors the QMDP values for each action; must be indexed such that actions appear in the same order as in PBVI
	 * @return the bound and the weights of the corners and grid beliefs
	 * @throws Exception
	 */
	public PairDoubleObj<SparseVector> getBoundNonZeroS(SparseVector belief, SparseVector[] beliefSet, double[] values, double[][] alphaVectors) throws Exception{
		int numStates = belief.size();
		int numBeliefs = beliefSet!=null ? beliefSet.length : 0;

		//Step 1. Compute the QMDP upper bound
		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);

		if(belief.sum() < 1e-08)
		{
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		}

		//Step 2. Compute the local variant for this belief point
		//sanity check
		if(beliefSet!=null && beliefSet.length!=0){

			// The mask lists the belief's non-zero states. _used is their count and _index maps a
			// masked position to its state, so the LP below only has rows for the belief's
			// support.
			SparseVectorMask beliefMask = belief.getMask();
			int numNonZeroStates = beliefMask._used;

			//construct the LP and solve it

			//optimal solution to an LP is either infeasible, unbounded, or bounded
			//for convenience of modeling, to avoid infeasible LPs, we introduce additional corner points
			//to the belief set to make sure we actually get an bounded optimum here

			if(numNonZeroStates==1) //already vertex of LP, just set c=1, since it's a vertex of the belief simplex
			{
				// A single non-zero state means the belief is a corner of the simplex. Its weights
				// are its own entries in the corner slots, and its value is the QMDP bound.
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}

			//are there any beliefs that are relevant for the ratios?
			boolean[] compatibleBeliefs = new boolean[numBeliefs];
			int numCompatibleBeliefs=0;
			for(int i=0;i<numBeliefs; i++){
				// Only grid beliefs accepted by compatibleWith get an LP variable. All others keep
				// weight 0 in cStar.
				if(beliefSet[i].compatibleWith(belief)){
					compatibleBeliefs[i] = true;
					numCompatibleBeliefs++;
				}
			}

			// With no usable grid belief, only the corners remain, and their weights are the
			// belief's own entries.
			if(numCompatibleBeliefs==0) //all zero, just return QMDPub and def. cstar (which is equal to the current state's own appropriate entry)
			{
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}

			//compute worst-case of the corners
			double[] cornerVals = new double[numStates];
			for(int s=0; s<numStates; s++){
				double maxVal = Double.NEGATIVE_INFINITY;
				for(int a=0;a<alphaVectors.length;a++){
					double tmp = alphaVectors[a][s];
					if(maxVal < tmp)
						maxVal = tmp;
				}
				cornerVals[s] = maxVal;
			}

			if(numCompatibleBeliefs==1){ //- optimum can be computed trivially

				// numCompatibleBeliefs is 1, so this loop always finds the index. The default 0 is
				// never used.
				int belId=0;
				for (int b=0;b<numBeliefs;b++)
				{
					if(compatibleBeliefs[b])
					{
						belId=b;
						break;
					}
				}

				//first: find the corresponding ratios
				SparseVector belBi = beliefSet[belId];
				double c = belBi.computeC2(belief);
				double f = values[belId] - belBi.dot(cornerVals); //without corners, we need to compute SUM_s b^i_s * qmdp_corner(s)

				//evaluate bound of the compatible belief
				double Vcorner = belief.dot(cornerVals);
				double vStar = c*f + Vcorner;

				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				for(int s=0;s<numStates;s++)
					cStar.set(s, belief.get(s) - beliefSet[belId].get(s)*c);
				cStar.set(numStates+belId, c);

				//take minimum over QMDP bound and bound order
				vStar = Math.min(vStar, QMDPub);
				return new PairDoubleObj<SparseVector>(vStar, cStar);
			}
			else //general case - create and solve LP
			{
				_cplex.clearModel();
				IloNumVar[][] xVars =  new IloNumVar[1][];
				IloRange[][] ranges = new IloRange[1][];

				//collect all the belief points V and beliefs of the new LP

				double[][] beliefs;

				// The LP is restricted to the support: one corner per non-zero state plus the
				// compatible grid beliefs. Each is projected onto the mask, so column i stands for
				// state _index[i].
				beliefs = new double[numNonZeroStates+numCompatibleBeliefs][];
				//add corner points to overcome infeasibility issues with LPs
				for(int s=0;s<numNonZeroStates;s++){ //corner points do not use 1appropriate ordering internally
					beliefs[s] = new double[numNonZeroStates]; beliefs[s][s] = 1.0; //beliefs are limited to non zero entries
				}
				int newId=0;
				for(int b=0;b<numBeliefs;b++) //belief points use appropriate ordering internally
				{
					if(compatibleBeliefs[b])
					{
						beliefs[newId+numNonZeroStates] = beliefSet[b].getCopyAsDenseArray(beliefMask); //beliefs are limited to non zero entries
						newId++;
					}
				}

				//find upper bounding values corresponding to the belief points
				double[] V = new double[numNonZeroStates+numCompatibleBeliefs];
				//entries s in the values vector are the corner values
				for(int i=0;i<numNonZeroStates;i++)
				{
					// Masked position i maps back to state s to pick the right corner value.
					int s = beliefMask._index[i]; //corners are limited to the non zero entries
					V[i] = cornerVals[s];
				}
				newId=0;
				for(int b=0;b<numBeliefs;b++)
				{
					if(compatibleBeliefs[b])
					{
						V[numNonZeroStates+newId] = values[b];
						newId++;
					}
				}

				double b[] = belief.getCopyAsDenseArray(beliefMask);

				//define model with one variable for c_B per belief point B
				//objective:
				//minimize SUM_B { c_b * V[B] }
				double[] lb = new double[numNonZeroStates+numCompatibleBeliefs];
				double[] ub = new double[numNonZeroStates+numCompatibleBeliefs];
				Arrays.fill(ub, Double.MAX_VALUE);

				String[] names = null;
				IloNumVar[] x = names!=null ? _cplex.numVarArray(numNonZeroStates+numCompatibleBeliefs, lb, ub, names) :  _cplex.numVarArray(numNonZeroStates+numCompatibleBeliefs, lb, ub);

				//feed LP
				xVars[0] = x;
				_cplex.addMinimize(_cplex.scalProd(x, V));

				ranges[0] = new IloRange[numNonZeroStates];
				for(int i=0; i<numNonZeroStates; i++)
				{
					IloNumExpr sumProducts = null;
					for(int belId=0; belId<beliefs.length; belId++)
					{
						double bis = beliefs[belId][i];
						if (bis != 0) //prevent unneeded additions
						{
							if(sumProducts==null){
								sumProducts = _cplex.prod(bis, x[belId]);
							}
							else
							{
								sumProducts = _cplex.sum(_cplex.prod(bis, x[belId]), sumProducts);
							}
						}
					}
					ranges[0][i] = _cplex.addEq(sumProducts, b[i], "constraint_masked_state"+i);
				}

				//solve
				if(_cplex.solve())
				{
					double[] xSol = _cplex.getValues(xVars[0]);

					SparseVector cStar = new SparseVector(numStates+numBeliefs);
					// Corner weights go back from masked position i to full state index s. States
					// outside the support keep weight 0.
					for(int i=0;i<numNonZeroStates;i++)
					{
						int s = beliefMask._index[i];
						cStar.set(s, xSol[i] );
					}

					newId=0;
					for(int j=0;j<numBeliefs;j++)
					{
						if(compatibleBeliefs[j])
						{
							// Grid weights are stored under their original index j, not the
							// compacted one.
							cStar.set(numStates+j, xSol[numNonZeroStates+newId]);
							newId++;
						}
					}

					return new PairDoubleObj<SparseVector>(_cplex.getObjValue(), cStar);
				}
				else
				{
					throw new Exception("ERROR: cplex failed on the following model: " +  _cplex.toString());
				}
			}
		}

		throw new Exception("ERROR: belief set cannot be empty here");
	}


	/**
	 * Simpler analytical solution for C^I
	 * @param belief
	 * @param beliefSet
	 * @param values
	 * @param alphaVectors
	 * @return the bound and the weights of the corners and grid beliefs
	 * @throws Exception
	 */
	public PairDoubleObj<SparseVector> getBoundNonZeroSNoCorners(SparseVector belief, SparseVector[] beliefSet, double[] values, double[][] alphaVectors) throws Exception{
		int numStates = belief.size();
		int numBeliefs = beliefSet!=null ? beliefSet.length : 0;

		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);

		if(belief.sum() < 1e-08)
		{
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		}

		//Step 2. Compute the local variant for this belief point
		//sanity check
		if(beliefSet!=null && beliefSet.length!=0){

			// Here corners are not LP variables. Only the compatible grid beliefs are, and the
			// corners take whatever belief mass remains.
			SparseVectorMask beliefMask = belief.getMask();
			int numNonZeroStates = beliefMask._used;

			//construct the LP and solve it

			if(numNonZeroStates==1) //already vertex of LP, just set c=1, since it's a vertex of the belief simplex
			{
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}

			//are there any beliefs that are relevant for the ratios?
			boolean[] compatibleBeliefs = new boolean[numBeliefs];
			int numCompatibleBeliefs=0;
			for(int i=0;i<numBeliefs; i++){
				if(beliefSet[i].compatibleWith(belief)){
					compatibleBeliefs[i] = true;
					numCompatibleBeliefs++;
				}
			}

			if(numCompatibleBeliefs==0) //all zero, just return QMDPub and def. cstar (which is equal to the current state's own appropriate entry)
			{
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}

			//compute worst-case of the corners
			double[] cornerVals = new double[numStates];
			for(int s=0; s<numStates; s++){
				double maxVal = Double.NEGATIVE_INFINITY;
				for(int a=0;a<alphaVectors.length;a++){
					double tmp = alphaVectors[a][s];
					if(maxVal < tmp)
						maxVal = tmp;
				}
				cornerVals[s] = maxVal;
			}

			if(numCompatibleBeliefs==1){ //- optimum can be computed trivially

				int belId=0;
				for (int b=0;b<numBeliefs;b++)
				{
					if(compatibleBeliefs[b])
					{
						belId=b;
						break;
					}
				}

				//first: find the corresponding ratios
				SparseVector belBi = beliefSet[belId];
				double c = belBi.computeC2(belief);
				double f = values[belId] - belBi.dot(cornerVals); //without corners, we need to compute SUM_s b^i_s * qmdp_corner(s)

				//evaluate bound of the compatible belief
				double Vcorner = belief.dot(cornerVals);
				double vStar = c*f + Vcorner;

				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				for(int s=0;s<numStates;s++)
					cStar.set(s, belief.get(s) - beliefSet[belId].get(s)*c);
				cStar.set(numStates+belId, c);

				//take minimum over QMDP bound and bound order
				vStar = Math.min(vStar, QMDPub);
				return new PairDoubleObj<SparseVector>(vStar, cStar);
			}
			else //general case - create and solve LP
			{
				_cplex.clearModel();
				IloNumVar[][] xVars =  new IloNumVar[1][];
				IloRange[][] ranges = new IloRange[1][];

				//collect all the belief points V and beliefs of the new LP

				double[][] beliefs;
				beliefs = new double[numCompatibleBeliefs][];

				double[] V = new double[numCompatibleBeliefs];
				int newBelId=0;
				for(int b=0;b<numBeliefs; b++)
				{
					if(compatibleBeliefs[b])
					{
						beliefs[newBelId] = beliefSet[b].getCopyAsDenseArray(beliefMask);
						// Each grid belief's objective coefficient is its gain over corner
						// interpolation, value - b_i·corners. Example: corners {4,5}, grid
						// (0.5,0.5) worth 3.5 gives -1.
						V[newBelId] = values[b] - beliefSet[b].dot(cornerVals);
						newBelId++;
					}
				}

				double b[] = belief.getCopyAsDenseArray(beliefMask);

				//define model with one variable for c_B per belief point B
				//objective:
				//minimize SUM_B { c_b * V[B] }
				double[] lb = new double[numCompatibleBeliefs];
				double[] ub = new double[numCompatibleBeliefs];
				Arrays.fill(ub, Double.MAX_VALUE);

				String[] names = null;
				IloNumVar[] x = names!=null ? _cplex.numVarArray(numCompatibleBeliefs, lb, ub, names) :  _cplex.numVarArray(numCompatibleBeliefs, lb, ub);

				//feed LP
				xVars[0] = x;
				_cplex.addMinimize(_cplex.scalProd(x, V));

				//inequality constraints for each relevant belief entry
				ranges[0] = new IloRange[numNonZeroStates];
				for(int i=0; i<numNonZeroStates; i++)
				{
					IloNumExpr sumProducts = null;
					for(int belId=0; belId<beliefs.length; belId++)
					{
						double bis = beliefs[belId][i];
						if (bis != 0) //prevent unneeded additions
						{
							if(sumProducts==null){
								sumProducts = _cplex.prod(bis, x[belId]);
							}
							else
							{
								sumProducts = _cplex.sum(_cplex.prod(bis, x[belId]), sumProducts);
							}
						}
					}
					// At most the belief per support state, because the corners absorb the
					// remainder. This keeps the corner weights on the support non-negative.
					// Example: grid (0.5,0.5) against belief (0.5,0.5) allows x up to 1.
					ranges[0][i] = _cplex.addLe(sumProducts, b[i], "constraint_masked_state"+i);
				}

				//solve
				if(_cplex.solve())
				{
					double[] xSol = _cplex.getValues(xVars[0]);

					SparseVector cStar = new SparseVector(numStates+numBeliefs);

					newBelId=0;
					SparseVector C_I =  new SparseVector(numCompatibleBeliefs);
					for(int j=0;j<numBeliefs;j++)
					{
						if(compatibleBeliefs[j])
						{
							// Entries are pushed in increasing index order, both into cStar and
							// into the compacted C_I.
							cStar.pushNextStateTo(cStar, numStates+j, xSol[newBelId]);
							C_I.pushNextStateTo(C_I, newBelId, xSol[newBelId]);
							newBelId++;
						}
					}

					// Columns are the full-length compatible grid beliefs, so Btrans times C_I is
					// the belief mass they cover across all states.
					FlexCompColMatrix Btrans = new FlexCompColMatrix(numStates, numCompatibleBeliefs);
					newBelId=0;
					for(int j=0;j<numBeliefs;j++)
					{
						if(compatibleBeliefs[j])
						{
							Btrans.setColumn(newBelId, beliefSet[j]);
							newBelId++;
						}
					}

					//corner weights: belief minus the part covered by the grid beliefs
					SparseVector C_C = belief.copy();
					C_C.add(-1, Btrans.mult(C_I));
					// The corner weights fill the first numStates slots of cStar, in front of the
					// grid weights.
					cStar.insertPrefixFrom(C_C);

					double minValCorrection = belief.dot(cornerVals);
					// Adding back b·corners undoes the shift in V. Example: objective -1 plus 4.5
					// gives 3.5.
					double vStar = _cplex.getObjValue() + minValCorrection;

					// Drops zeros produced by the subtraction and by the solver.
					cStar.hideExplicitZeros();

					return new PairDoubleObj<SparseVector>(vStar, cStar);
				}
				else
				{
					throw new Exception("ERROR: cplex failed on the following model: " +  _cplex.toString());
				}
			}
		}

		throw new Exception("ERROR: belief set cannot be empty here");
	}
	
/**
 * Simpler analytical solution for C^I
 * skips the grid beliefs flagged in removedBeliefs
 * @param belief
 * @param beliefSet
 * @param values
 * @param alphaVectors
 * @param removedBeliefs
 * @return the bound and the weights of the corners and grid beliefs
 * @throws Exception
 */
	public PairDoubleObj<SparseVector> getApproxNonZeroSNoCorners(SparseVector belief, SparseVector[] beliefSet,
																  double[] values, double[][] alphaVectors, boolean[] removedBeliefs) throws Exception{
		int numStates = belief.size();
		int numBeliefs = beliefSet!=null ? beliefSet.length : 0;

		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);

		if(belief.sum() < 1e-08)
		{
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		}

		//Step 2. Compute the local variant for this belief point
		//sanity check
		if(beliefSet!=null && beliefSet.length!=0)
		{
			SparseVectorMask beliefMask = belief.getMask();
			int numNonZeroStates = beliefMask._used;

			//construct the LP and solve it

			if(numNonZeroStates==1) //already vertex of LP, just set c=1, since it's a vertex of the belief simplex
			{
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}

			//are there any beliefs that are relevant for the ratios?
			boolean[] compatibleBeliefs = new boolean[numBeliefs];
			int numCompatibleBeliefs=0;
			for(int i=0;i<numBeliefs; i++)
			{
				// Grid beliefs flagged in removedBeliefs are left out, as if they were not
				// compatible. removedBeliefs needs at least numBeliefs entries.
				if(beliefSet[i].compatibleWith(belief) && !removedBeliefs[i])
				{
					compatibleBeliefs[i] = true;
					numCompatibleBeliefs++;
				}
			}

			if(numCompatibleBeliefs==0) //all zero, just return QMDPub and def. cstar (which is equal to the current state's own appropriate entry)
			{
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}

			//compute worst-case of the corners
			double[] cornerVals = new double[numStates];
			for(int s=0; s<numStates; s++){
				double maxVal = Double.NEGATIVE_INFINITY;
				for(int a=0;a<alphaVectors.length;a++){
					double tmp = alphaVectors[a][s];
					if(maxVal < tmp)
						maxVal = tmp;
				}
				cornerVals[s] = maxVal;
			}

			if(numCompatibleBeliefs==1){ //- optimum can be computed trivially

				int belId=0;
				for (int b=0;b<numBeliefs;b++)
				{
					if(compatibleBeliefs[b])
					{
						belId=b;
						break;
					}
				}

				//first: find the corresponding ratios
				SparseVector belBi = beliefSet[belId];
				double c = belBi.computeC2(belief);
				double f = values[belId] - belBi.dot(cornerVals); //without corners, we need to compute SUM_s b^i_s * qmdp_corner(s)

				//evaluate bound of the compatible belief
				double Vcorner = belief.dot(cornerVals);
				double vStar = c*f + Vcorner;

				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				for(int s=0;s<numStates;s++)
					cStar.set(s, belief.get(s) - beliefSet[belId].get(s)*c);
				cStar.set(numStates+belId, c);

				//take minimum over QMDP bound and bound order
				vStar = Math.min(vStar, QMDPub);
				return new PairDoubleObj<SparseVector>(vStar, cStar);
			}
			else //general case - create and solve LP
			{
				_cplex.clearModel();
				IloNumVar[][] xVars =  new IloNumVar[1][];
				IloRange[][] ranges = new IloRange[1][];

				//collect all the belief points V and beliefs of the new LP

				double[][] beliefs = new double[numCompatibleBeliefs][];
				double[] V = new double[numCompatibleBeliefs];
				int newBelId=0;
				for(int b=0;b<numBeliefs; b++)
				{
					if(compatibleBeliefs[b])
					{
						beliefs[newBelId] = beliefSet[b].getCopyAsDenseArray(beliefMask);
						V[newBelId] = values[b] - beliefSet[b].dot(cornerVals);
						newBelId++;
					}
				}

				double b[] = belief.getCopyAsDenseArray(beliefMask);

				//define model with one variable for c_B per belief point B
				//objective:
				//minimize SUM_B { c_b * V[B] }
				double[] lb = new double[numCompatibleBeliefs];
				double[] ub = new double[numCompatibleBeliefs];
				Arrays.fill(ub, Double.MAX_VALUE);

				String[] names = null;
				IloNumVar[] x = names!=null ? _cplex.numVarArray(numCompatibleBeliefs, lb, ub, names) :  _cplex.numVarArray(numCompatibleBeliefs, lb, ub);

				//feed LP
				xVars[0] = x;
				_cplex.addMinimize(_cplex.scalProd(x, V));

				//inequality constraints for each relevant belief entry
				ranges[0] = new IloRange[numNonZeroStates];
				for(int i=0; i<numNonZeroStates; i++)
				{
					IloNumExpr sumProducts = null;
					for(int belId=0; belId<beliefs.length; belId++)
					{
						double bis = beliefs[belId][i];
						if (bis != 0) //prevent unneeded additions
						{
							if(sumProducts==null){
								sumProducts = _cplex.prod(bis, x[belId]);
							}
							else
							{
								sumProducts = _cplex.sum(_cplex.prod(bis, x[belId]), sumProducts);
							}
						}
					}
					ranges[0][i] = _cplex.addLe(sumProducts, b[i], "constraint_masked_state"+i);
				}

				//solve
				if(_cplex.solve())
				{
					double[] xSol = _cplex.getValues(xVars[0]);

					SparseVector cStar = new SparseVector(numStates+numBeliefs);

					newBelId=0;
					SparseVector C_I =  new SparseVector(numCompatibleBeliefs);
					for(int j=0;j<numBeliefs;j++)
					{
						if(compatibleBeliefs[j])
						{
							cStar.pushNextStateTo(cStar, numStates+j, xSol[newBelId]);
							C_I.pushNextStateTo(C_I, newBelId, xSol[newBelId]);
							newBelId++;
						}
					}

					FlexCompColMatrix Btrans = new FlexCompColMatrix(numStates, numCompatibleBeliefs);
					newBelId=0;
					for(int j=0;j<numBeliefs;j++)
					{
						if(compatibleBeliefs[j])
						{
							Btrans.setColumn(newBelId, beliefSet[j]);
							newBelId++;
						}
					}

					//corner weights: belief minus the part covered by the grid beliefs
					SparseVector C_C = belief.copy();
					C_C.add(-1, Btrans.mult(C_I));
					cStar.insertPrefixFrom(C_C);

					double minValCorrection = belief.dot(cornerVals);
					double vStar = _cplex.getObjValue() + minValCorrection;

					cStar.hideExplicitZeros();

					return new PairDoubleObj<SparseVector>(vStar, cStar);
				}
				else
				{
					throw new Exception("ERROR: cplex failed on the following model: " +  _cplex.toString());
				}
			}
		}

		throw new Exception("ERROR: belief set cannot be empty here");
	}

	/**
	 * Simpler analytical solution for C^I
	 * @param belief
	 * @param beliefSet
	 * @param values
	 * @param alphaVectors
	 * @param longAlphas alphas with slots for all beliefs based on how it is indexed w.r.t. to grid beliefs and values, may be null if old values are to be used!
	 * @return the bound and the weights of the corners and grid beliefs
	 * @throws Exception
	 */
	public PairDoubleObj<SparseVector> getBoundNonZeroSNoCornersQ(SparseVector belief, SparseVector[] beliefSet, double[] values, double[][] alphaVectors, double[][] longAlphas) throws Exception{

		// Without long alphas, the single-value variant is used instead.
		if(longAlphas==null)
			return getBoundNonZeroSNoCorners(belief, beliefSet, values, alphaVectors);

		int numStates = belief.size();
		int numBeliefs = beliefSet!=null ? beliefSet.length : 0;

		// longAlphas[0] is read here, so longAlphas needs at least one row. Each row holds
		// numStates entries followed by one entry per grid belief.
		if(numBeliefs!=values.length || values.length+numStates!=longAlphas[0].length)
			throw new Exception("wrong number of beliefs, values or alpha vectors");

		//sanity: are values the max based on longAlphas?
		for(int i=0;i<values.length;i++)
		{
			// For each grid belief, the stored value must equal the largest long-alpha entry over
			// all actions. The comparison is exact, so values must come from these same vectors
			// and not from a recomputation.
			double max = longAlphas[0][numStates+i];
			for(int a=1;a<longAlphas.length;a++)
			{
				if(max<longAlphas[a][numStates+i])
					max = longAlphas[a][numStates+i];
			}
			if(max!=values[i])
				throw new Exception("values seem to be incompatible with alpha vectors; it is likely that values"+
						"or alpha vectors are not indexed correctly, i.e., the order of grid beliefs is wrong in one"+
						"of these vectors");
		}

		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);

		if(belief.sum() < 1e-08)
		{
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		}

		//Step 2. Compute the local variant for this belief point
		//sanity check
		if(beliefSet!=null && beliefSet.length!=0){

			SparseVectorMask beliefMask = belief.getMask();
			int numNonZeroStates = beliefMask._used;

			//construct the LP and solve it

			if(numNonZeroStates==1) //already vertex of LP, just set c=1, since it's a vertex of the belief simplex
			{
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}

			//are there any beliefs that are relevant for the ratios?
			boolean[] compatibleBeliefs = new boolean[numBeliefs];
			int numCompatibleBeliefs=0;
			for(int i=0;i<numBeliefs; i++){
				if(beliefSet[i].compatibleWith(belief)){
					compatibleBeliefs[i] = true;
					numCompatibleBeliefs++;
				}
			}

			if(numCompatibleBeliefs==0) //all zero, just return QMDPub and def. cstar (which is equal to the current state's own appropriate entry)
			{
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}


			// The result is the largest of the per-action bounds. The values array is only used by
			// the check above.
			double maxVStar=Double.NEGATIVE_INFINITY;
			SparseVector maxCStar=null;

			double[][] beliefs=null;
			double[] V=null;
			double b[]=null;
			IloNumVar[] x=null;
			IloNumVar[][] xVars=null;
			
			// The LP rows, right-hand side and variables depend only on the belief and the grid,
			// so they are built once. Only the objective and constraints are rebuilt for each
			// action.
			if(numCompatibleBeliefs>1) //else use the fact that we can compute solution analytically then
			{
				beliefs = new double[numCompatibleBeliefs][];
				V = new double[numCompatibleBeliefs];
				int newBelId=0;
				for(int bid=0;bid<numBeliefs; bid++)
				{
					if(compatibleBeliefs[bid])
					{
						beliefs[newBelId] = beliefSet[bid].getCopyAsDenseArray(beliefMask);
						newBelId++;
					}
				}

				b = belief.getCopyAsDenseArray(beliefMask);

				//define model with one variable for c_B per belief point B
				//objective:
				//minimize SUM_B { c_b * V[B] }
				double[] lb = new double[numCompatibleBeliefs];
				double[] ub = new double[numCompatibleBeliefs];
				Arrays.fill(ub, Double.MAX_VALUE);

				String[] names = null;
				xVars = new IloNumVar[1][];
				x = names!=null ? _cplex.numVarArray(numCompatibleBeliefs, lb, ub, names) :  _cplex.numVarArray(numCompatibleBeliefs, lb, ub);
				xVars[0] = x;
			}
			
			// Action a reads longAlphas[a] and alphaVectors[a], so both must list actions in the
			// same order, and alphaVectors needs at least as many rows.
			for(int a=0; a<longAlphas.length; a++)
			{
				if(numCompatibleBeliefs==1){ //- optimum can be computed trivially

					int belId=0;
					for (int bid=0;bid<numBeliefs;bid++)
					{
						if(compatibleBeliefs[bid])
						{
							belId=bid;
							break;
						}
					}

					//first: find the corresponding ratios
					SparseVector belBi = beliefSet[belId];
					double c = belBi.computeC2(belief);
					// Both the grid value and the corner interpolation use action a's vectors, in
					// contrast to the max over actions used by the other methods.
					double f = longAlphas[a][numStates+belId] - belBi.dot(alphaVectors[a]); //without corners, we need to compute SUM_s b^i_s * q_corner(s)

					//evaluate bound of the compatible belief
					double Qcorner = belief.dot(alphaVectors[a]);
					double vStar = c*f + Qcorner;

					SparseVector cStar = new SparseVector(numStates+numBeliefs);
					for(int s=0;s<numStates;s++)
						cStar.set(s, belief.get(s) - beliefSet[belId].get(s)*c);
					cStar.set(numStates+belId, c);
					cStar.hideExplicitZeros();
					
					//take minimum over QMDP bound and bound order
					vStar = Math.min(vStar, QMDPub);
					
					// The per-action bound is capped by QMDPub before it competes for the maximum.
					if(vStar>maxVStar)
					{
						maxVStar = vStar;
						maxCStar = cStar.copy();
					}
				}
				else //general case - create and solve LP
				{
					// The model is cleared for every action because the constraints are re-added
					// each time.
					_cplex.clearModel();
					IloRange[][] ranges = new IloRange[1][];

					//collect the values of the belief points for this action

					int newBelId=0;
					for(int bid=0;bid<numBeliefs; bid++)
					{
						if(compatibleBeliefs[bid])
						{
						
							// Objective coefficient for action a: the grid belief's long-alpha
							// entry minus its interpolation under alphaVectors[a].
							V[newBelId] = longAlphas[a][numStates+bid] - beliefSet[bid].dot(alphaVectors[a]);
						
							newBelId++;
						}
					}

					//feed LP
					_cplex.addMinimize(_cplex.scalProd(x, V));

					//inequality constraints for each relevant belief entry
					ranges[0] = new IloRange[numNonZeroStates];
					for(int i=0; i<numNonZeroStates; i++)
					{
						IloNumExpr sumProducts = null;
						for(int belId=0; belId<beliefs.length; belId++)
						{
							double bis = beliefs[belId][i];
							if (bis != 0) //prevent unneeded additions
							{
								if(sumProducts==null){
									sumProducts = _cplex.prod(bis, x[belId]);
								}
								else
								{
									sumProducts = _cplex.sum(_cplex.prod(bis, x[belId]), sumProducts);
								}
							}
						}
						ranges[0][i] = _cplex.addLe(sumProducts, b[i], "constraint_masked_state"+i);
					}

					//solve
					if(_cplex.solve())
					{
						double[] xSol = _cplex.getValues(xVars[0]);

						SparseVector cStar = new SparseVector(numStates+numBeliefs);

						newBelId=0;
						SparseVector C_I =  new SparseVector(numCompatibleBeliefs);
						for(int j=0;j<numBeliefs;j++)
						{
							if(compatibleBeliefs[j])
							{
								cStar.pushNextStateTo(cStar, numStates+j, xSol[newBelId]);
								C_I.pushNextStateTo(C_I, newBelId, xSol[newBelId]);
								newBelId++;
							}
						}

						FlexCompColMatrix Btrans = new FlexCompColMatrix(numStates, numCompatibleBeliefs);
						newBelId=0;
						for(int j=0;j<numBeliefs;j++)
						{
							if(compatibleBeliefs[j])
							{
								Btrans.setColumn(newBelId, beliefSet[j]);
								newBelId++;
							}
						}

						//corner weights: belief minus the part covered by the grid beliefs
						SparseVector C_C = belief.copy();
						C_C.add(-1, Btrans.mult(C_I));
						cStar.insertPrefixFrom(C_C);

						// This adds back the interpolation removed from V, using the same action.
						double minValCorrection = belief.dot(alphaVectors[a]);
						cStar.hideExplicitZeros();
						double vStar = _cplex.getObjValue() + minValCorrection;
						
						if(vStar>maxVStar)
						{
							maxVStar = vStar;
							// A copy is kept because cStar is rebuilt for the next action.
							maxCStar = cStar.copy();
						}
						
					}
					else
					{
						throw new Exception("ERROR: cplex failed on the following model: " +  _cplex.toString());
					}
				}
			}

			// If no action ran, this returns NEGATIVE_INFINITY with null weights.
			return new PairDoubleObj<SparseVector>(maxVStar, maxCStar);

		}

		throw new Exception("ERROR: belief set cannot be empty here");
	}

	/**
	 * Simpler analytical solution for C^I, maximized over the per-action alpha vectors
	 * @param belief
	 * @param beliefSet
	 * @param values
	 * @param alphaVectors
	 * @return the bound and the weights of the corners and grid beliefs
	 * @throws Exception
	 */
	private PairDoubleObj<SparseVector> getBoundNonZeroSNoCornersQNoLong(SparseVector belief, SparseVector[] beliefSet, double[] values, double[][] alphaVectors) throws Exception{
		int numStates = belief.size();
		int numBeliefs = beliefSet!=null ? beliefSet.length : 0;

		double QMDPub = pbvi.evaluateBeliefPoint(belief, alphaVectors);

		if(belief.sum() < 1e-08)
		{
			return new PairDoubleObj<SparseVector>(QMDPub, null);
		}

		//Step 2. Compute the local variant for this belief point
		//sanity check
		if(beliefSet!=null && beliefSet.length!=0){

			SparseVectorMask beliefMask = belief.getMask();
			int numNonZeroStates = beliefMask._used;

			//construct the LP and solve it

			if(numNonZeroStates==1) //already vertex of LP, just set c=1, since it's a vertex of the belief simplex
			{
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}

			//are there any beliefs that are relevant for the ratios?
			boolean[] compatibleBeliefs = new boolean[numBeliefs];
			int numCompatibleBeliefs=0;
			for(int i=0;i<numBeliefs; i++){
				if(beliefSet[i].compatibleWith(belief)){
					compatibleBeliefs[i] = true;
					numCompatibleBeliefs++;
				}
			}

			if(numCompatibleBeliefs==0) //all zero, just return QMDPub and def. cstar (which is equal to the current state's own appropriate entry)
			{
				SparseVector cStar = new SparseVector(numStates+numBeliefs);
				cStar.initFrom(belief);
				return new PairDoubleObj<SparseVector>(QMDPub, cStar);
			}


			double maxVStar=Double.NEGATIVE_INFINITY;
			SparseVector maxCStar=null;

			double[][] beliefs=null;
			double[] V=null;
			double b[]=null;
			IloNumVar[] x=null;
			IloNumVar[][] xVars=null;

			if(numCompatibleBeliefs>1) //else use the fact that we can compute solution analytically then
			{
				beliefs = new double[numCompatibleBeliefs][];
				V = new double[numCompatibleBeliefs];
				int newBelId=0;
				for(int bid=0;bid<numBeliefs; bid++)
				{
					if(compatibleBeliefs[bid])
					{
						beliefs[newBelId] = beliefSet[bid].getCopyAsDenseArray(beliefMask);
						newBelId++;
					}
				}

				b = belief.getCopyAsDenseArray(beliefMask);

				//define model with one variable for c_B per belief point B
				//objective:
				//minimize SUM_B { c_b * V[B] }
				double[] lb = new double[numCompatibleBeliefs];
				double[] ub = new double[numCompatibleBeliefs];
				Arrays.fill(ub, Double.MAX_VALUE);

				String[] names = null;
				xVars = new IloNumVar[1][];
				x = names!=null ? _cplex.numVarArray(numCompatibleBeliefs, lb, ub, names) :  _cplex.numVarArray(numCompatibleBeliefs, lb, ub);
				xVars[0] = x;
			}

			// Each action uses the same grid values but its own alpha vector as corner values, and
			// the largest result is kept.
			for(int action=0; action<alphaVectors.length; action++)
			{
				if(numCompatibleBeliefs==1){ //- optimum can be computed trivially

					int belId=0;
					for (int bid=0;bid<numBeliefs;bid++)
					{
						if(compatibleBeliefs[bid])
						{
							belId=bid;
							break;
						}
					}

					//first: find the corresponding ratios
					SparseVector belBi = beliefSet[belId];
					double c = belBi.computeC2(belief);
					double f = values[belId] - belBi.dot(alphaVectors[action]); //without corners, we need to compute SUM_s b^i_s * q_corner(s)

					//evaluate bound of the compatible belief
					double Qcorner = belief.dot(alphaVectors[action]);
					double vStar = c*f + Qcorner;

					SparseVector cStar = new SparseVector(numStates+numBeliefs);
					for(int s=0;s<numStates;s++)
						cStar.set(s, belief.get(s) - beliefSet[belId].get(s)*c);
					cStar.set(numStates+belId, c);
					cStar.hideExplicitZeros();

					//take minimum over QMDP bound and bound order
					vStar = Math.min(vStar, QMDPub);

					if(vStar>maxVStar)
					{
						maxVStar = vStar;
						maxCStar = cStar.copy();
					}
				}
				else //general case - create and solve LP
				{
					_cplex.clearModel();
					IloRange[][] ranges = new IloRange[1][];

					//collect the values of the belief points for this action

					int newBelId=0;
					for(int bid=0;bid<numBeliefs; bid++)
					{
						if(compatibleBeliefs[bid])
						{
							// For action a, a grid belief's coefficient is its stored value minus
							// its interpolation under that action's alpha vector.
							V[newBelId] = values[bid] - beliefSet[bid].dot(alphaVectors[action]);
							newBelId++;
						}
					}

					//feed LP
					_cplex.addMinimize(_cplex.scalProd(x, V));

					//inequality constraints for each relevant belief entry
					ranges[0] = new IloRange[numNonZeroStates];
					for(int i=0; i<numNonZeroStates; i++)
					{
						IloNumExpr sumProducts = null;
						for(int belId=0; belId<beliefs.length; belId++)
						{
							double bis = beliefs[belId][i];
							if (bis != 0) //prevent unneeded additions
							{
								if(sumProducts==null){
									sumProducts = _cplex.prod(bis, x[belId]);
								}
								else
								{
									sumProducts = _cplex.sum(_cplex.prod(bis, x[belId]), sumProducts);
								}
							}
						}
						ranges[0][i] = _cplex.addLe(sumProducts, b[i], "constraint_masked_state"+i);
					}

					//solve
					if(_cplex.solve())
					{
						double[] xSol = _cplex.getValues(xVars[0]);

						SparseVector cStar = new SparseVector(numStates+numBeliefs);

						newBelId=0;
						SparseVector C_I =  new SparseVector(numCompatibleBeliefs);
						for(int j=0;j<numBeliefs;j++)
						{
							if(compatibleBeliefs[j])
							{
								cStar.pushNextStateTo(cStar, numStates+j, xSol[newBelId]);
								C_I.pushNextStateTo(C_I, newBelId, xSol[newBelId]);
								newBelId++;
							}
						}

						FlexCompColMatrix Btrans = new FlexCompColMatrix(numStates, numCompatibleBeliefs);
						newBelId=0;
						for(int j=0;j<numBeliefs;j++)
						{
							if(compatibleBeliefs[j])
							{
								Btrans.setColumn(newBelId, beliefSet[j]);
								newBelId++;
							}
						}

						//corner weights: belief minus the part covered by the grid beliefs
						SparseVector C_C = belief.copy();
						C_C.add(-1, Btrans.mult(C_I));
						cStar.insertPrefixFrom(C_C);

						double minValCorrection = belief.dot(alphaVectors[action]);
						cStar.hideExplicitZeros();
						double vStar = _cplex.getObjValue() + minValCorrection;

						if(vStar>maxVStar)
						{
							maxVStar = vStar;
							maxCStar = cStar.copy();
						}

					}
					else
					{
						throw new Exception("ERROR: cplex failed on the following model: " +  _cplex.toString());
					}
				}
			}

			return new PairDoubleObj<SparseVector>(maxVStar, maxCStar);

		}

		throw new Exception("ERROR: belief set cannot be empty here");
	}

}
