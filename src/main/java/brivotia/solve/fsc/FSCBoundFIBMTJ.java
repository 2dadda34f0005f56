package brivotia.solve.fsc;

import java.text.DecimalFormat;
import java.util.Arrays;

import mgjcommon.CCommon;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.ValueIterationMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

/** 
 * This is the fast informed bound for FSC's.
 */

public class FSCBoundFIBMTJ extends FSCBoundMTJ
{
	/** the upper bound */
	public double[][] _Vns;

	/** previous upper bound */
	public double[][] _prevVns;
	
	/** the previous Qn values */
	public double[][][] _prevQns;

	/**
	 * This fixes the array sizes. The solve methods iterate over the controller's node count,
	 * which must not exceed it.
	 */
	int _numNodes;

	/** tmp variables for speeding up computations */
	double[] _tmpBQCol, _sum_o_TOQ, _maxTOQCol, _tmpTOQCol;


	/**
	 * A -1 in _node2action or _node2obs2node marks an unset entry, over which the bound maximises.
	 * Each field and its _prev twin are swapped every pass, so they are allocated with identical
	 * shapes.
	 */
	public FSCBoundFIBMTJ( POMDPFlatMTJ pomdp, int numNodes )
	{
		_pomdp = pomdp;

		_numNodes = numNodes;
		
		_Vns = new double[numNodes][];
		_prevVns = new double[numNodes][];

		_Qns = new double[numNodes][][];
		_prevQns = new double[numNodes][][];
		for(int i=0; i<numNodes; ++i){
			_Vns[i] = new double[pomdp._numS];
			_prevVns[i] = new double[pomdp._numS];			
			_Qns[i] = new double[pomdp._numA][];
			_prevQns[i] = new double[pomdp._numA][];			
			for(int a=0; a<pomdp._numA; ++a){
				_Qns[i][a] = new double[pomdp._numS];
				_prevQns[i][a] = new double[pomdp._numS];
			}				
		}

		_tmpBQCol = new double[_pomdp._numS];
		_sum_o_TOQ = new double[_pomdp._numS];
		_tmpTOQCol = new double[_pomdp._numS];
		_maxTOQCol = new double[_pomdp._numS];		
	}


	
	
	/**
	 * Solve this bound in 1 level. This won't update the initial
	 * Q-values.
	 */
	public void solve1Level( FSController _controller, double epsilon, int verbose )
	{
		int numNodes = _controller.getNumNodes();

		double[][] tmpVns = null;
		double[][][] tmpQns = null;
		double error = 0;
		int numIterations = 0;

		boolean stop = false;
		
		// The buffers are swapped on every pass, including the first, so the first pass reads
		// whatever _Qns held before the call. _initQns is not used here.
		do{
			// switch interation vs prev iteration matrices
			tmpVns = _prevVns;
			_prevVns = _Vns;
			_Vns = tmpVns;

			tmpQns = _prevQns;
			_prevQns = _Qns;
			_Qns = tmpQns;

			for(int n=0; n<numNodes; ++n){
				for(int a=0; a<_pomdp._numA; ++a){
					
					// For a node with a fixed action, the rows of its other actions are skipped
					// and keep values from an older pass. Only the fixed action's row is read for
					// V below.
					if (_controller._node2action[n] != -1) // reduce to a single action
						if (_controller._node2action[n] != a)
							continue;

					// Compute sum_o max_a' TO Q'
					Arrays.fill(_sum_o_TOQ, 0);
					for(int o=0; o<_pomdp._numObs; ++o){
						boolean initialisedTOQCurrCol = false;

						// this can either be reduced to a single node or we need to maximise over it
						int npset = _controller._node2obs2node[n][o];
						
						int npFrom = 0, npTo = numNodes;
						if (npset != -1)
						{
							npFrom = npset;
							npTo = npset+1;
						}
						
						for(int np=npFrom; np<npTo; ++np){
								
							int apset = _controller._node2action[np];

							int apFrom = 0, apTo = _pomdp._numA;
							if (apset != -1)
							{
								apFrom = apset;
								apTo = apset+1;
							}
							
							for(int ap=apFrom; ap<apTo; ++ap){

								
								// Unlike solve and solveLPInit, this reads _prevQns directly,
								// which is always a one-step lookahead whatever
								// FSCParams.FIB_DEPTH is.
								_pomdp._TORow[a][o].mult(_prevQns[np][ap],_tmpTOQCol);

								// maximise over TO Q'
								if(!initialisedTOQCurrCol){
									// The running maximum starts from the first candidate rather
									// than negative infinity. Every observation has at least one
									// candidate as long as there is at least one node and one
									// action.
									System.arraycopy(_tmpTOQCol,0,_maxTOQCol,0,_maxTOQCol.length);
									initialisedTOQCurrCol = true;
								}else{
									for(int r=0; r<_pomdp._numS; ++r){
										double val = _tmpTOQCol[r];
										if(_maxTOQCol[r] < val)
											_maxTOQCol[r] = val;
									}
								}								
							}
						}
						// The successor and its action are maximised separately for each state, so
						// the sum is at least the value of any single fixed choice of them.
						MDPUtils.add(_maxTOQCol,_sum_o_TOQ);
					}

					// compute current Q[n,a]
					double[] result = _Qns[n][a];
					// Q[n,a] = R[a] + gamma * sum over o of the per-state maximum above.
					System.arraycopy(_sum_o_TOQ,0,result,0,result.length);				
					MDPUtils.scale(result,_pomdp._gamma);
					MDPUtils.add(_pomdp._R[a],_pomdp._nonZeroR[a],result);							
				}
			}

			for(int n=0; n<numNodes; ++n){
				for(int s=0; s<_pomdp._numS; ++s){
					
					double colmax;
					
					if (_controller._node2action[n] != -1)
						colmax = _Qns[n][_controller._node2action[n]][s];
					else
					{
						// compute max over actions
						colmax = Double.NEGATIVE_INFINITY;
						for(int a=0; a<_pomdp._numA; ++a){						
							double val = _Qns[n][a][s];
							if(val > colmax)
								colmax=val;
						}
					}
					
					_Vns[n][s] = colmax;
				}					
			}
			
			// compute bellman error
			error = Double.NEGATIVE_INFINITY;
			double maxV = 0;
			for(int n=0; n<numNodes; ++n){
				for(int s=0; s<_pomdp._numS; ++s){
					double Vs = _Vns[n][s];
					double diff = Math.abs(_prevVns[n][s] - Vs);
					if(diff > error)
						error = diff;
					
					double tmp = Math.abs(Vs);
					if (maxV < tmp)
						maxV = tmp;
				}				
			}

			// print V
			if (verbose > 0){
				System.out.println("Bellman error: " + error + " after " + numIterations + " iterations.");
				System.out.println("V-function: ");
				for(int n=0; n<numNodes; ++n)
					System.out.println("V[node=" + n + "]:\n" + POMDPFlatMTJ.toString(_Vns[n]));
				for(int n=0; n<numNodes; ++n)
					for(int a=0; a<_pomdp._numA; ++a)
						System.out.println("Q[node=" + n + "][action=" + a + "]: " + POMDPFlatMTJ.toString(_Qns[n][a]));					
			}

			if (error <= epsilon)
				stop = true;
		
			// The relative stop holds once error < maxV*(1-gamma)/10^(SIGNIFICANT_DIGITS+1). With
			// maxV 100, gamma 0.95 and 3 digits, that is error < 5e-4.
			if (! stop)
				if (error * Math.pow(10,FSCParams.SIGNIFICANT_DIGITS+1) < maxV * (1-_pomdp._gamma))
					stop = true;
			
			// numIterations is incremented before the loop test, so numIterations==1 forces a
			// second pass even when the first already met the tolerance. The first error compares
			// against a buffer not updated in this call.
			numIterations++;
		}while(!stop || numIterations==1);
		
		if (verbose > 0)
			System.out.println("boundFIB execution summary:" + "\n" +
	 	                           "number of iterations: " + numIterations + "\n" + 
	 	                           "final error: "+ error);		
	}


	
	/**
	 * Builds a policy state with all Q-values set to Vmax.
	 */
	@Override
	public IFSCBoundMTJ.PolicyState getVmaxPolicyState()
	{
		// Largest discounted sum of rewards, e.g. RMax 10 and gamma 0.9 give 100. gamma must be
		// below 1.
		double Vmax = _pomdp.computeRMax() / (1 - _pomdp._gamma);

		// build the policy state object
		PolicyState res = new PolicyState();
		res._Qns = new double[_numNodes][][];

		for(int i=0; i<_numNodes; ++i){
			res._Qns[i] = new double[_pomdp._numA][];
			for(int a=0; a<_pomdp._numA; ++a){
				res._Qns[i][a] = new double[_pomdp._numS];
				for(int s=0; s<_pomdp._numS; ++s){			
					res._Qns[i][a][s] = Vmax;
				}
			}
		}
		
		return res;		
	}
	
	
	/**
	 * Builds a policy state with all Q-values set to Vmin.
	 */
	@Override
	public IFSCBoundMTJ.PolicyState getVminPolicyState()
	{
		// Smallest discounted sum, e.g. RMin -5 and gamma 0.9 give -50.
		double Vmin = _pomdp.computeRMin() / (1 - _pomdp._gamma);

		// build the policy state object
		PolicyState res = new PolicyState();
		res._Qns = new double[_numNodes][][];

		for(int i=0; i<_numNodes; ++i){
			res._Qns[i] = new double[_pomdp._numA][];
			for(int a=0; a<_pomdp._numA; ++a){
				res._Qns[i][a] = new double[_pomdp._numS];
				for(int s=0; s<_pomdp._numS; ++s){			
					res._Qns[i][a][s] = Vmin;
				}
			}
		}
		
		return res;		
	}
	

	
	/**
	 * Gets a copy of the current Q-values as a policy state. 
	 */
	@Override
	public IFSCBoundMTJ.PolicyState getCopyOfPolicyState()
	{
		// build the policy state object
		PolicyState res = new PolicyState();
		res._Qns = new double[_numNodes][][];

		for(int i=0; i<_numNodes; ++i){
			res._Qns[i] = new double[_pomdp._numA][];
			// Each row is cloned, because later passes write into _Qns in place and would
			// otherwise change the returned state.
			for(int a=0; a<_pomdp._numA; ++a)
				res._Qns[i][a] = _Qns[i][a].clone();
		}
		
		return res;
	}


	/**
	 * Gets a policy state where each Q-value of a node is a copy of the node's V-values.
	 */
	@Override
	public IFSCBoundMTJ.PolicyState getCopyOfPolicyStateVOnly()
	{
		// build the policy state object
		PolicyState res = new PolicyState();
		res._Qns = new double[_numNodes][][];

		for(int i=0; i<_numNodes; ++i){
			res._Qns[i] = new double[_pomdp._numA][];
			// Every action of a node gets its own clone of that node's V row.
			for(int a=0; a<_pomdp._numA; ++a)
				res._Qns[i][a] = _Vns[i].clone();
		}
		
		return res;
	}
	
	
	/**
	 * Initialise the initial Q-values from the given policy state. If the given policy state is null, the initial Q-values are cleared.
	 */
	@Override
	public void setInitFromPolicyState(IFSCBoundMTJ.PolicyState policyState) throws Exception
	{
		// Only the reference is stored. The solve methods read these arrays on their first pass,
		// so they must be sized numNodes x numA x numS.
		if (policyState != null)
			_initQns = policyState._Qns;
		else
			_initQns = null;
	}
	
	
	
	/**
	 * Print the policy state.
	 */
	@Override
	public void printPolicyState(IFSCBoundMTJ.PolicyState policyState)
	{
		printQ(policyState._Qns,"FIB policy state:", _numNodes, -1, -1);		
	}
	
	
	
/////////////////////////////////////////////////////////////////////
// Solving
////////////////////		
	
	
	
	/**
	 * Solve this bound, stopping early when comparison with lb is already decided.
	 * @return whether the bound at the initial belief is known not to exceed lb
	 */
	@Override
	public boolean solveLPInit( FSController _controller, double epsilon, int verbose, double lb ) throws Exception
	{
		// parameters
 		int numNodes = _controller.getNumNodes();
 		// Returns true when the bound at the initial belief is at most lb, or is shown to stay so,
 		// and false when it is shown to stay above lb. With lb +infinity checkBound is false, only
 		// convergence ends the loop, and the final comparison holds for any finite bound.
 		boolean checkBound = (lb != Double.POSITIVE_INFINITY);
 		
		double[][] tmpVns = null;
		double[][][] tmpQns = null;
		double error = 0;
		int numIterations = 0;
		boolean stop = false;

		do{
			// copy initial Qns (if any) into _prevQns
			if (numIterations == 0)
			{
				// On the first pass the initial Q-values are swapped in as _prevQns, so they are
				// only read. The swap at iteration 1 puts them back into _initQns and returns the
				// original buffer, so the caller's arrays are never written. The loop condition
				// forces a second pass, so this restore always runs.
				if (_initQns != null){
					tmpQns = _prevQns;
					_prevQns = _initQns;		
					_initQns = tmpQns;
				}
			}
			else
				if (numIterations == 1)
				{
					if (_initQns != null){
						tmpQns = _prevQns;
						_prevQns = _initQns;		
						_initQns = tmpQns;
					}								
				}
				
			// There is no buffer swap on the first pass: it reads _prevQns (the initial values, if
			// given) and writes _Qns. From pass 1 on, the Q and V buffers alternate, so each pair
			// must keep the same shape.
			if (numIterations > 0)
			{
				// switch interation vs prev iteration matrices
				tmpVns = _prevVns;
				_prevVns = _Vns;
				_Vns = tmpVns;

				tmpQns = _prevQns;
				_prevQns = _Qns;	
				_Qns = tmpQns;					
			}

			for(int n=0; n<numNodes; ++n){
				for(int a=0; a<_pomdp._numA; ++a){
					
					if (_controller._node2action[n] != -1) // reduce to a single action
						if (_controller._node2action[n] != a)
							continue;

					// Compute sum_o max_a' TO Q'
					Arrays.fill(_sum_o_TOQ, 0);
					for(int o=0; o<_pomdp._numObs; ++o){
						boolean initialisedTOQCurrCol = false;

						// this can either be reduced to a single node or we need to maximise over it
						int npset = _controller._node2obs2node[n][o];
						
						int npFrom = 0, npTo = numNodes;
						if (npset != -1)
						{
							npFrom = npset;
							npTo = npset+1;
						}
						
						for(int np=npFrom; np<npTo; ++np){
								
							// we now have a single successor => we can set this correctly
							int apset = _controller._node2action[np];

							int apFrom = 0, apTo = _pomdp._numA;
							if (apset != -1)
							{
								apFrom = apset;
								apTo = apset+1;
							}
								
							for(int ap=apFrom; ap<apTo; ++ap){

								// set the deterministic mapping in node2obs2node
								if (npset == -1)
									_controller._node2obs2node[n][o] = np;

								// set the deterministic mapping in node2action
								if (apset == -1)
									_controller._node2action[np] = ap;
								
								// The controller was just fixed to this np and ap so that the
								// recursive evaluation sees a single successor and action along
								// this path. Both are set back to -1 right after, so the
								// controller changes during the call and nothing else may read it
								// meanwhile.
								_pomdp._TORow[a][o].mult(deepQEvaluation(np,ap,FSCParams.FIB_DEPTH-1,_controller,epsilon,verbose),_tmpTOQCol);

								// restore npset
								if (npset == -1)
									_controller._node2obs2node[n][o] = -1;

								// restore apset
								if (apset == -1)
									_controller._node2action[np] = -1;
								
								// maximise over TO Q'
								if(!initialisedTOQCurrCol){
									System.arraycopy(_tmpTOQCol,0,_maxTOQCol,0,_maxTOQCol.length);
									initialisedTOQCurrCol = true;
								}else{
									for(int r=0; r<_pomdp._numS; ++r){
										double val = _tmpTOQCol[r];
										if(_maxTOQCol[r] < val)
											_maxTOQCol[r] = val;
									}
								}								
							}
								
						}
						MDPUtils.add(_maxTOQCol,_sum_o_TOQ);
					}

					// compute current Q[n,a]
					double[] result = _Qns[n][a];
					System.arraycopy(_sum_o_TOQ,0,result,0,result.length);				
					MDPUtils.scale(result,_pomdp._gamma);
					MDPUtils.add(_pomdp._R[a],_pomdp._nonZeroR[a],result);							
				}
			}

			for(int n=0; n<numNodes; ++n){
				for(int s=0; s<_pomdp._numS; ++s){
					
					double colmax;
					
					if (_controller._node2action[n] != -1)
						colmax = _Qns[n][_controller._node2action[n]][s];
					else
					{
						// compute max over actions
						colmax = Double.NEGATIVE_INFINITY;
						for(int a=0; a<_pomdp._numA; ++a){						
							double val = _Qns[n][a][s];
							if(val > colmax)
								colmax=val;
						}
					}
					
					_Vns[n][s] = colmax;
				}					
			}


			// compute the largest reduction and increase of V


				double mostNegDeltaV = 0;
				double mostPosDeltaV = 0;
				boolean allDeltaVNeg = true;
				
				// compute bellman error (only from the second iteration on)
				if (numIterations > 0)
				{
					error = Double.NEGATIVE_INFINITY;
					double maxV = 0;
					for(int n=0; n<numNodes; ++n){
						for(int s=0; s<_pomdp._numS; ++s){
							double Vs = _Vns[n][s];							
							double reduction = Vs - _prevVns[n][s];
							if (reduction > 0)
								allDeltaVNeg = false;
							double diff = Math.abs(reduction);
							if (reduction < mostNegDeltaV)
								mostNegDeltaV = reduction;
							if (reduction > mostPosDeltaV)
								mostPosDeltaV = reduction;
							if(diff > error)
								error = diff;
							
							double tmp = Math.abs(Vs);
							if (maxV < tmp)
								maxV = tmp;
						}					
					}

						
					// print V
					if (verbose > 0){
						System.out.println("Bellman error: " + error + " after " + numIterations + " iterations.");
						System.out.println("V-function: ");
						for(int n=0; n<numNodes; ++n)
							System.out.println("V[node=" + n + "]:\n" + POMDPFlatMTJ.toString(_Vns[n]));
						for(int n=0; n<numNodes; ++n)
							for(int a=0; a<_pomdp._numA; ++a)
								System.out.println("Q[node=" + n + "][action=" + a + "]: " + POMDPFlatMTJ.toString(_Qns[n][a]));					
					}

					if (error <= epsilon)
						stop = true;
				
		 			if (! stop)
		 				if (error * Math.pow(10,FSCParams.SIGNIFICANT_DIGITS+1) < maxV * (1-_pomdp._gamma))
		 					stop = true;
				}
				

				// check if we can exit
				if (numIterations > 0)
				{
					if (stop)
					{
						// The iteration is counted here because the break skips the increment at
						// the end of the loop.
						numIterations++;
						break;
					}
					else if (allDeltaVNeg && getBound(_pomdp._initBelief,0) <= lb) {
						// Every value fell or stayed the same on this pass and the bound is
						// already at or below lb, so true is returned without converging.
						return true;
					} else {
						
						double ub = getBound(_pomdp._initBelief,0);
						
						// the bound cannot drop to lb anymore
						if (checkBound)
						{
							// The remaining change is taken as this pass's largest drop decayed by
							// gamma, i.e. delta/(1-gamma). With ub 10, mostNegDeltaV -0.1 and
							// gamma 0.9 this gives 10 - 1 = 9, so with lb 8.5 the bound cannot
							// reach lb.
							if (ub + mostNegDeltaV / (1 - _pomdp._gamma) > lb)
								return false;
						}
						
						// the bound cannot rise above lb anymore
						if (checkBound)
						{
							// This is the same geometric tail upwards. With ub 8, mostPosDeltaV
							// 0.05 and gamma 0.9 it gives 8.5, so any lb of 8.5 or more cannot be
							// exceeded.
							if (ub + mostPosDeltaV / (1 - _pomdp._gamma) <= lb)
								return true;
						}
					}
				}
			
			
			
			numIterations++;
		}while(!stop || numIterations == 1);
		

		
		if (verbose > 0)
			System.out.println("boundFIB execution summary:" + "\n" +
				           "number of iterations: " + numIterations + "\n" + 
				           "final error: "+ error);

		
		return !( getBound(_pomdp._initBelief,0) > lb );
	}
	
	
	
	/**
	 * Solve this bound. The result can be read with getBound.
	 */
	@Override
	public void solve( FSController _controller, double epsilon, int verbose, double lb, boolean vi_early_stop ) throws Exception
	{
		// parameters
 		int numNodes = _controller.getNumNodes();
 		// Runs until convergence. With a finite lb it may tighten epsilon, and it may stop early
 		// through _vi_prune_lb or vi_early_stop.
 		boolean checkBound = (lb != Double.POSITIVE_INFINITY);
 		
		double[][] tmpVns = null;
		double[][][] tmpQns = null;
		double error = 0;
		int numIterations = 0;
		boolean stop = false;

		do{
			// copy initial Qns (if any) into _prevQns
			if (numIterations == 0)
			{
				// Same swap-in and swap-back as in solveLPInit: the initial arrays are read only
				// on pass 0 and are back in _initQns from pass 1 on.
				if (_initQns != null){
					tmpQns = _prevQns;
					_prevQns = _initQns;		
					_initQns = tmpQns;
				}
			}
			else
				if (numIterations == 1)
				{
					if (_initQns != null){
						tmpQns = _prevQns;
						_prevQns = _initQns;		
						_initQns = tmpQns;
					}								
				}
				

			if (numIterations > 0)
			{
				// switch interation vs prev iteration matrices
				tmpVns = _prevVns;
				_prevVns = _Vns;
				_Vns = tmpVns;

				tmpQns = _prevQns;
				_prevQns = _Qns;	
				_Qns = tmpQns;					
			}

			for(int n=0; n<numNodes; ++n){
				for(int a=0; a<_pomdp._numA; ++a){
					
					if (_controller._node2action[n] != -1) // reduce to a single action
						if (_controller._node2action[n] != a)
							continue;

					// Compute sum_o max_a' TO Q'
					Arrays.fill(_sum_o_TOQ, 0);
					for(int o=0; o<_pomdp._numObs; ++o){
						boolean initialisedTOQCurrCol = false;

						// this can either be reduced to a single node or we need to maximise over it
						int npset = _controller._node2obs2node[n][o];
						
						int npFrom = 0, npTo = numNodes;
						if (npset != -1)
						{
							npFrom = npset;
							npTo = npset+1;
						}
						
						for(int np=npFrom; np<npTo; ++np){
								
							// we now have a single successor => we can set this correctly
							int apset = _controller._node2action[np];

							int apFrom = 0, apTo = _pomdp._numA;
							if (apset != -1)
							{
								apFrom = apset;
								apTo = apset+1;
							}
							
							for(int ap=apFrom; ap<apTo; ++ap){

								// set the deterministic mapping in node2obs2node
								if (npset == -1)
									_controller._node2obs2node[n][o] = np;

								// set the deterministic mapping in node2action
								if (apset == -1)
									_controller._node2action[np] = ap;
								
								_pomdp._TORow[a][o].mult(deepQEvaluation(np,ap,FSCParams.FIB_DEPTH-1,_controller,epsilon,verbose),_tmpTOQCol);

								// restore npset
								if (npset == -1)
									_controller._node2obs2node[n][o] = -1;

								// restore apset
								if (apset == -1)
									_controller._node2action[np] = -1;
								
								// maximise over TO Q'
								if(!initialisedTOQCurrCol){
									System.arraycopy(_tmpTOQCol,0,_maxTOQCol,0,_maxTOQCol.length);
									initialisedTOQCurrCol = true;
								}else{
									for(int r=0; r<_pomdp._numS; ++r){
										double val = _tmpTOQCol[r];
										if(_maxTOQCol[r] < val)
											_maxTOQCol[r] = val;
									}
								}								
							}
								
						}
						MDPUtils.add(_maxTOQCol,_sum_o_TOQ);
					}

					// compute current Q[n,a]
					double[] result = _Qns[n][a];
					System.arraycopy(_sum_o_TOQ,0,result,0,result.length);				
					MDPUtils.scale(result,_pomdp._gamma);
					MDPUtils.add(_pomdp._R[a],_pomdp._nonZeroR[a],result);							
				}
			}

			for(int n=0; n<numNodes; ++n){
				for(int s=0; s<_pomdp._numS; ++s){
					
					double colmax;
					
					if (_controller._node2action[n] != -1)
						colmax = _Qns[n][_controller._node2action[n]][s];
					else
					{
						// compute max over actions
						colmax = Double.NEGATIVE_INFINITY;
						for(int a=0; a<_pomdp._numA; ++a){						
							double val = _Qns[n][a][s];
							if(val > colmax)
								colmax=val;
						}
					}
					
					_Vns[n][s] = colmax;
				}					
			}

				
				// This starts at positive infinity, unlike in solveLPInit, so on the first pass
				// the mostNegDeltaV < 0 test below cannot fire.
				double mostNegDeltaV = Double.POSITIVE_INFINITY;
				
				// compute bellman error (only from the second iteration on)
				if (numIterations > 0)
				{
					error = Double.NEGATIVE_INFINITY;
					double maxV = 0;
					for(int n=0; n<numNodes; ++n){
						for(int s=0; s<_pomdp._numS; ++s){
							double Vs = _Vns[n][s];							
							double reduction = Vs - _prevVns[n][s];
							double diff = Math.abs(reduction);
							if (reduction < mostNegDeltaV)
								mostNegDeltaV = reduction;
							if(diff > error)
								error = diff;
							
							double tmp = Math.abs(Vs);
							if (maxV < tmp)
								maxV = tmp;
						}					
					}

						
					// print V
					if (verbose > 0){
						System.out.println("Bellman error: " + error + " after " + numIterations + " iterations.");
						System.out.println("V-function: ");
						for(int n=0; n<numNodes; ++n)
							System.out.println("V[node=" + n + "]:\n" + POMDPFlatMTJ.toString(_Vns[n]));
						for(int n=0; n<numNodes; ++n)
							for(int a=0; a<_pomdp._numA; ++a)
								System.out.println("Q[node=" + n + "][action=" + a + "]: " + POMDPFlatMTJ.toString(_Qns[n][a]));					
					}

					if (error <= epsilon) {
						stop = true;
					
						// If a lower bound is given, compute the tolerance from the current upper and lower
						// bound and use it as the new precision; iteration may then continue.
						if (lb != Double.POSITIVE_INFINITY)
						{
							// epsilon only ever decreases, and only while error still exceeds the
							// new tolerance, so the loop continues at the tighter precision
							// instead of stopping.
							double ub = getBound(_pomdp._initBelief,0);
							double tolerance = MDPUtils.tolerance(ub, lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
							if (tolerance < epsilon && error > tolerance)
							{
								epsilon = tolerance; 
								stop = false;
							}
						}										
					}
		 			if (! stop)
		 				if (error * Math.pow(10,FSCParams.SIGNIFICANT_DIGITS+1) < maxV * (1-_pomdp._gamma))
		 					stop = true;
				}

					// stop when the bound already does not exceed lb
					if (checkBound && _vi_prune_lb && numIterations>5 && getBound(_pomdp._initBelief,0) <= lb)
					{						
						// This leaves without convergence once the pruned bound at node 0 is at
						// most lb. It needs _vi_prune_lb and more than five passes.
						numIterations++;
						break;						
					}
					else // check if we stop because we won't be able to prune the LP
						if (checkBound && vi_early_stop && numIterations>0 && mostNegDeltaV < 0 ) 
							if (getBound(_pomdp._initBelief,0) + (_viMaxRatio * mostNegDeltaV / (1 - _pomdp._gamma)) > lb)
							{						
								// indicate immediately that we will not be able to prune the LP
								numIterations++;
								// The largest drop, scaled by _viMaxRatio and 1/(1-gamma), is
								// taken as the remaining decrease. With bound 10, ratio 1, drop
								// -0.05 and gamma 0.9 this leaves 9.5, so with lb 9 the loop ends
								// here.
								break;						
							}

				
			
			numIterations++;
		}while(!stop || numIterations == 1);
		

		
		if (verbose > 0)
			System.out.println("boundFIB execution summary:" + "\n" +
				           "number of iterations: " + numIterations + "\n" + 
				           "final error: "+ error);
	}
	
	
	
	@Override
	public void solvePS( FSController _controller, double epsilon, int verbose, double lb, boolean vi_early_stop, int startNode ) throws Exception
	{
		// This always throws; this bound has no partial solve.
		throw new Exception("method not implemented");
	}
	
	
	
	/**
	 * Computes the Q-values of the given node and action by expanding the controller to the given depth,
	 * maximising over unset successor nodes and actions.
	 */
	public double[] deepQEvaluation(int node, int action, int depth, FSController _controller, double epsilon, int verbose)
	{		
		// if depth == 0, just go back to _prevQns
		
		if (depth == 0)
			return _prevQns[node][action];
		
 		// Depth 0 returns the _prevQns row itself rather than a copy; callers only read it. For
 		// each observation with no fixed successor, each level loops over all nodes and actions,
 		// so cost grows roughly as (numNodes*numA*numObs)^depth. Callers pass FIB_DEPTH-1, so
 		// FIB_DEPTH 1 is the plain one-step bound.
 		int numNodes = _controller.getNumNodes();

 		// initialise sum_o_TORow_mult_x
 		double[] sum_o_TOQ = new double[_pomdp._numS];
				
		// for all observations
		for(int o=0; o<_pomdp._numObs; ++o){
			boolean initialisedTOQCurrCol = false;
			// These arrays are fresh for each call, because the recursion would overwrite the
			// shared _tmpTOQCol and _maxTOQCol fields.
			double[] maxTOQCol = new double[_pomdp._numS]; // tmp
			double[] tmpTOQCol = new double[_pomdp._numS]; // tmp

			// for all successor nodes
			
			// this can either be reduced to a single node or we need to maximise over it
			int npset = _controller._node2obs2node[node][o];
			
			int npFrom = 0, npTo = numNodes;
			if (npset != -1)
			{
				npFrom = npset;
				npTo = npset+1;
			}

			
			for(int np=npFrom; np<npTo; ++np){
					
				// we now have a single successor => we can set this correctly
				int apset = _controller._node2action[np];

				int apFrom = 0, apTo = _pomdp._numA;
				if (apset != -1)
				{
					apFrom = apset;
					apTo = apset+1;
				}
				
				for(int ap=apFrom; ap<apTo; ++ap){

					// set the deterministic mapping in node2obs2node
					if (npset == -1)
						_controller._node2obs2node[node][o] = np;

					// set the deterministic mapping in node2action
					if (apset == -1)
						_controller._node2action[np] = ap;
					
					// TORow needs to be obtained from current action of node
					_pomdp._TORow[action][o].mult(deepQEvaluation(np,ap,depth-1,_controller,epsilon,verbose),tmpTOQCol);

					// restore npset
					if (npset == -1)
						_controller._node2obs2node[node][o] = -1;

					// restore apset
					if (apset == -1)
						_controller._node2action[np] = -1;

					// maximise over TO Q'
					if(!initialisedTOQCurrCol){
						System.arraycopy(tmpTOQCol,0,maxTOQCol,0,maxTOQCol.length);
						initialisedTOQCurrCol = true;
					}else{
						for(int r=0; r<_pomdp._numS; ++r){
							double val = tmpTOQCol[r];
							if(maxTOQCol[r] < val)
								maxTOQCol[r] = val;
						}
					}
					
					
				}
			}
			
			MDPUtils.add(maxTOQCol,sum_o_TOQ);
		}

		// Compute R + gamma * sum_o max_o' (TORow * x)
		MDPUtils.scale(sum_o_TOQ,_pomdp._gamma);
		MDPUtils.add(_pomdp._R[action],_pomdp._nonZeroR[action],sum_o_TOQ);
		
		return sum_o_TOQ;		
	}


	
/////////////////////////////////////////////////////////////////////
// Usage
////////////////////		
	
	
	
	/**
	 * Gets the pruned maximal bound over all nodes at the given belief.
	 */
	@Override
	public double getBound(final SparseVector beliefState)
	{
		// Takes the maximum over the _numNodes nodes fixed at construction, not the controller's
		// count, and needs at least one node. Only the result is pruned to
		// FSCParams.SIGNIFICANT_DIGITS.
		double lb = beliefState.dot(_Vns[0]);
		for(int n=1; n<_numNodes; ++n){
			double tmp = beliefState.dot(_Vns[n]);
			if (lb < tmp)
				lb = tmp;
		}
		
		lb = CCommon.pruneToSignificantFigures(lb, FSCParams.SIGNIFICANT_DIGITS);
		
		return lb;
	}



	/**
	 * Gets the node with the maximal bound at the given belief.
	 */
	@Override
	public int getMaxBoundNode(final SparseVector beliefState)
	{
		// Ties keep the lowest node index. Values are compared unpruned.
		double lb = beliefState.dot(_Vns[0]);
		int node = 0;
		for(int n=1; n<_numNodes; ++n){
			double tmp = beliefState.dot(_Vns[n]);
			if (lb < tmp) {
				lb = tmp;
				node = n;
			}
		}
		
		return node;
	}

	
	
	/**
	 * Gets the action with the highest Q-value at the given belief and node.
	 */
	@Override
	public int getBestAction(final SparseVector beliefState, final FSController controller, int node) throws Exception {
		// All actions are compared even when the controller fixes one for this node; controller is
		// unused. Ties keep the lowest index.
		double bestQ = beliefState.dot(_Qns[node][0]);
		int bestA = 0;
		
		for(int a=1; a<_pomdp._numA; ++a){
			double tmp = beliefState.dot(_Qns[node][a]);
			
			if (tmp > bestQ) {
				bestQ = tmp;
				bestA = a;
			}
		}
				
		return bestA;
	}


	
	/**
	 * Gets the pruned bound of the given node at the given belief.
	 */
	@Override
	public double getBound(final SparseVector beliefState, int node) {
		// The pruned value is what solve and solveLPInit compare with lb, so those comparisons
		// work at FSCParams.SIGNIFICANT_DIGITS precision.
		double lb = beliefState.dot(_Vns[node]);
		
		// prune the value to the significant digits
		lb = CCommon.pruneToSignificantFigures(lb, FSCParams.SIGNIFICANT_DIGITS);
		
		return lb;
	}
	
	
	/**
	 * Gets the unpruned bound of the given node at the given belief.
	 */
	@Override
	public double getBoundExactValue(final SparseVector beliefState, int node) {
		return beliefState.dot(_Vns[node]);
	}
	
	
	
	/**
	 * Always true for this bound.
	 */
	@Override
	public boolean canBeImproved(FSController controller)
	{
		return true;
	}
	
	
	
	
	/**
	 * Does nothing for this bound.
	 */
	@Override
	public void evaluate(FSController _controller, double epsilon, int verbose) {}
	
	
/////////////////////////////////////////////////////////////////////
// Print/utils
////////////////////		
	
	
	public void printV(String msg, int numNodes, double error, int numIterations)
	{
		DecimalFormat df = new DecimalFormat("#.#######");

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(msg + " ");

		// A value of -1 for error or numIterations leaves that part out.
		if (error != -1)
			stringBuffer.append("error=" + df.format(error) + ", ");

		if (numIterations != -1)
			stringBuffer.append("num iterations=" + numIterations);

		System.out.println(stringBuffer.toString());

		for(int n=0; n<numNodes; ++n)
			for(int s=0; s<_pomdp._numS; ++s)
				System.out.println("V[node=" + n + ",s=" + s + "]=" + df.format(_Vns[n][s]));
	}


	public void printQ(double[][][] Qns, String msg, int numNodes, double error, int numIterations)
	{
		DecimalFormat df = new DecimalFormat("#.#######");

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(msg + " ");

		if (error != -1)
			stringBuffer.append("error=" + df.format(error) + ", ");

		if (numIterations != -1)
			stringBuffer.append("num iterations=" + numIterations);

		System.out.println(stringBuffer.toString());

		for(int n=0; n<numNodes; ++n)
			for(int a=0; a<_pomdp._numA; ++a)
				for(int s=0; s<_pomdp._numS; ++s)
					System.out.println("Q[n=" + n + ",a=" + a + ",s=" + s + "]: " + df.format(Qns[n][a][s]));
	}
	
/////////////////////////////////////////////////////////////////////
// Test
////////////////////		

	
	
	public static void main(String[] args)
		throws Exception
	{
		System.out.println("\nStarted...\n");

 		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("/home/user/_data/Cassandra_POMDPs/tiger.75.POMDP", 0);
		
		ValueIterationMTJ vi = new ValueIterationMTJ();
		
		// With gamma 0.95 this gives 1e-6*0.05/1.9, about 2.6e-8.
		double epsilon = 0.000001 * (1 - pomdp._gamma) / (2 * pomdp._gamma);
		
		vi.solve(pomdp,epsilon,0);
		
		System.out.println("V for the fully observable MDP: \n" + POMDPFlatMTJ.toString(vi._V));

		/**
		 * solve for given controller
		 */
		
		FSController controller = new FSController(4,pomdp._numObs);
		
		// initialise the bound
		FSCBoundFIBMTJ boundFIB = new FSCBoundFIBMTJ(pomdp,4);
		
		// construct initial Q-values
		double[][][] initQns = new double[controller.getNumNodes()][][];
		for(int i=0; i<controller.getNumNodes(); ++i){
			initQns[i] = new double[pomdp._numA][];
			for(int a=0; a<pomdp._numA; ++a)
				initQns[i][a] = vi._V.clone();
		}

		boundFIB.setInitQns(initQns);
		
		boundFIB.solve(controller,epsilon,0,Double.POSITIVE_INFINITY, false);
		
		System.out.println("V for the cross-product MDP: \n");
		for(int n=0; n<controller.getNumNodes(); ++n)
			System.out.println("V[node=" + n + "]:\n" + POMDPFlatMTJ.toString(boundFIB._Vns[n]));
 
		System.out.println("The upper bound is: " + pomdp._initBelief.dot(boundFIB._Vns[0]));


		/**
		 * Check if the bound reduces its estimates
		 */
		
		FSCBoundFIBMTJ boundFIB2 = new FSCBoundFIBMTJ(pomdp,4);
	
		controller._node2action[0] = 0;
		controller._node2action[3] = 1;
		
		controller._node2obs2node[0][0] = 1;
		controller._node2obs2node[0][1] = 3;
		controller._node2obs2node[3][1] = 2;

		boundFIB2.solve(controller,epsilon,0,Double.POSITIVE_INFINITY, false);
		
		System.out.println("V for the cross-product MDP: \n");
		for(int n=0; n<controller.getNumNodes(); ++n)
			System.out.println("V[node=" + n + "]:\n" + POMDPFlatMTJ.toString(boundFIB2._Vns[n]));
 
		System.out.println("The upper bound is: " + pomdp._initBelief.dot(boundFIB2._Vns[0]));
		
		
		// test if we reduced indeed the values of the bound by this operation
		for(int n=0; n<controller.getNumNodes(); ++n)
			for(int s=0; s<pomdp._numS; ++s){
				
				// XXX: need to round because values might be slightly different (e.g., 1.0e+02 vs 1.0e+02)
				double d = 100000.0;
				// Values are compared after rounding to five decimals. Fixing actions and
				// successors must not raise any value.
				if ( Math.round(boundFIB._Vns[n][s] * d) / d < Math.round(boundFIB2._Vns[n][s] * d) / d)
				{
					System.out.println(boundFIB._Vns[n][s] + " should be smaller than " + boundFIB2._Vns[n][s]);
					throw new Exception("new values should be lower in node " + n + " state " + s);
				}
			}
		System.out.println("new values seem to be OK, i.e., they are lower then those of an unrestricted controller");
		
		controller.print_dot("/tmp/c2", pomdp._observationToName, pomdp._actionToName);

		
		/*
		 * Build greedy controller 
		 */
		
		FSCBoundFIBMTJ boundFIB3 = new FSCBoundFIBMTJ(pomdp,5);
		
		FSController greedy = boundFIB3.greedyController(5,epsilon);
		
		boundFIB3.solve(greedy,epsilon,0,Double.POSITIVE_INFINITY, false);

		System.out.println("bound = " + boundFIB3.getBound(pomdp._initBelief));
		
		greedy.print_dot("/tmp/greedyfib", pomdp._observationToName, pomdp._actionToName);


		/**
		 * Test LP init method.
		 */

		// get current lb
		double lb = boundFIB2.getBound(pomdp._initBelief,0);
 		System.out.println("current lb: " + lb);
 		controller._node2obs2node[1][0] = 3;
		controller._node2obs2node[1][1] = 3;
		controller._node2obs2node[3][0] = 1;
		if (boundFIB2.solveLPInit(controller,epsilon,0,lb))
 			System.out.println("can prune: bound is " + boundFIB2.getBound(pomdp._initBelief,0));
 		else
 			System.out.println("cannot prune: bound is " + boundFIB2.getBound(pomdp._initBelief,0));
 		// lb is +infinity here, so this run ignores the early exits and converges fully.
 		boundFIB2.solve(controller,epsilon,0,Double.POSITIVE_INFINITY,false);
 		System.out.println("the bound after exact computation: " + boundFIB2.getBound(pomdp._initBelief,0));		
	}

}
