package brivotia.solve.fsc;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloRange;
import ilog.cplex.CpxException;
import ilog.cplex.IloCplex;

import java.util.Arrays;
import java.util.LinkedList;

import mgjcommon.ArrayUtils;
import mgjcommon.CCommon;
import mgjcommon.Pair;
import mgjcommon.PairIntDouble;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

public class FSCUtils {
	/**
	 * Output files are named by appending directly to this prefix, so it must end with a path
	 * separator.
	 */
	static public String _resultsStem = "/tmp/";
	
	/**
	 * Evaluates, for each action a, the one-node controller that always takes a. It returns the
	 * action with the highest b0·V, together with that value. bestA stays -1 when there are no
	 * actions.
	 */
	static public PairIntDouble bestAction4OneNodeController( POMDPFlatMTJ pomdp, double precision ) throws Exception {
		int bestA = -1;
		double bestQ = Double.NEGATIVE_INFINITY;
		
		// Value iteration solver (giving the value function for the one-node FSC)
		double[] V = new double[pomdp._numS];
		double[] newV = new double[ pomdp._numS ];
		double[] tmpVo = new double[ pomdp._numS ];
		
		for ( int a = 0; a < pomdp._numA; a++) {
			int iter = 0;
			double diff = Double.POSITIVE_INFINITY;
			// V is not reset between actions, so each action starts from the previous action's
			// fixed point. There is no iteration cap; the loop ends only when successive iterates
			// differ by less than precision.
			do {
				double error = 0;
				iter++;
			
				// newV = 0
				Arrays.fill(newV, 0.0);
	
				// add sum_o TO(a,o) * V
				for ( int o = 0; o < pomdp._numObs; o++ ) {
					// Summed over o, this gives V(s) = R(a,s) + gamma·sum_o TO(a,o)V, the expected
					// next-step value.
					pomdp._TORow[a][o].mult(V, tmpVo);
	
					MDPUtils.add(tmpVo, newV);
				}
	
				// scale by gamma and add R(s,a)
				for ( int s = 0; s < pomdp._numS; s++) {
					newV[s] = newV[s] * pomdp._gamma + pomdp._R[a][s];
				}
	
				diff = MDPUtils.maxNorm(V, newV);
				System.arraycopy(newV, 0, V, 0, pomdp._numS);
	
				// error is reset each sweep, so it always equals this sweep's diff.
				if (diff > error)
					error = diff;
	
				if( error < precision ) {
					System.out.println("One node VI done in "+iter+" iterations");
					break;
				}
	
				if (iter % 100 == 0)
					System.out.println("One node VI error=" + error);
			} while (true);
			
			// check the value function
			double Q = pomdp._initBelief.dot( V );
			if( Q > bestQ ) {
				// Remember the best action
				bestA = a;
				bestQ = Q;
			}
		} // all actions
		
		return new PairIntDouble( bestA, bestQ );
	}

	static public FSStochController determ2stoch( FSController controller, int numAct ) {
		int numN = controller.getNumNodes();
		int numO = controller.getNumObs();
		FSStochController sController = new FSStochController(numN, numO, numAct);
		for (int n = 0; n < numN; n++) {
			// Only the chosen action and next node get 1.0; other entries keep whatever the
			// constructor set.
			sController._node2aPDF[n][controller._node2action[n]] = 1.0;
			for (int o = 0; o < numO; o++) {
				sController._node2obs2nPDF[n][o][controller._node2obs2node[n][o]] = 1.0;
			}
		}
		return sController;
	}
	
	static public FSStochControllerExt determ2stochExt( FSController controller, int numAct ) {
		int numN = controller.getNumNodes();
		int numO = controller.getNumObs();
		
		FSStochControllerExt sController = new FSStochControllerExt(numN, numO, numAct);
		for (int n = 0; n < numN; n++) {
			sController._node2aPDF[n][controller._node2action[n]] = 1.0;
			for (int o = 0; o < numO; o++) {
				// Next-node tables are written only for the node's own action; rows for other
				// actions are left as constructed.
				sController._node2obs2act2nPDF[n][o][controller._node2action[n]][controller._node2obs2node[n][o]] = 1.0;
			}
		}
		return sController;
	}

	/**
	 * Removes the dominated nodes from the controller
	 * @param sController controller
	 * @return true if some node was removed from the controller
	 */
	static public boolean removeDominatedNodes( FSController sController, int numS, double[][] V ) throws Exception {
		// Keyed by original node index. The value is the LP weight c for every original node, with
		// zeros for nodes already removed. Nodes removed earlier in this pass are left out of
		// later LPs, so of two equal nodes at most the first is removed.
		TIntObjectMap<double[]> removedNodes = new TIntObjectHashMap<double[]>();
		
		/*
		 * Solve the LP:
		 maximize_c,eps	eps
		 s.t.	  for each state s in S:
		 			sum_j c_j*V_j(s) >= V_i(s) + eps
		 	      for each node j in N:
		 	        c_j >= 0
		 		  sum_j c_j == 1
		 */
		
		IloCplex cplexModel = new IloCplex();		
		IloNumVar[][] var	 = new IloNumVar[1][];
		IloRange[][]  rng	 = new IloRange [1][];
		
		// Each node gets its own LP over the nodes still present. The model is cleared every time,
		// and numNodes shrinks as removals happen. The tested node is always one of the columns,
		// so c_node=1 with eps=0 is always a feasible point.
		for( int node=0; node < sController.getNumNodes(); node++ ) {
			cplexModel.clearModel();
			
			int numNodes = sController.getNumNodes() - removedNodes.size();
			// values of the constraints
			double[] lb = new double[1+numNodes];
			double[] ub = new double[1+numNodes];
			
			// eps has lower bound 0, so only mixtures that do at least as well in every state
			// count. The c_j take lower bound 0 from the fresh array and upper bound 1.
			lb[0] = 0;
			ub[0] = Double.POSITIVE_INFINITY;
			
			for (int i = 1; i < numNodes+1; i++) {
				ub[i] = 1;
			}
			
			// names of the bounded vars
			String[] varname = new String[1+numNodes];
			varname[0] = "epsilon";
			for (int i = 1; i < numNodes+1; i++) {
				varname[i] = "c_"+(i-1);
			}
			
			IloNumVar[] x = cplexModel.numVarArray(1+numNodes, lb, ub, varname);
			var[0] = x;
			
			// the objective function is just the maximization of eps
			double[] objvals = new double[1+numNodes];
			objvals[0] = 1;
			cplexModel.addMaximize( cplexModel.scalProd(x, objvals) );

			// c_j >= 0
			// sum_j c_j == 1
			
			rng[0] = new IloRange[numS+1];
	
			// sum_j c_j*V_j(s) >= V_i(s) + eps
			int constraint=0;
			for (int s = 0; s < numS; s++) {
				IloNumExpr sumV = null;
				int index2=0;
				for (int n = 0; n < sController.getNumNodes(); n++) {
					if( removedNodes.containsKey( n ) ) continue;
					
					if (sumV == null) {
						// x[0] is eps, so node columns start at index 1. index2 counts only nodes
						// not yet removed and must advance in the same order as the read-back loop
						// below.
						sumV = cplexModel.prod(V[n][s], x[index2 + 1 /* eps */]);
					} else {
						sumV = cplexModel.sum(sumV,	cplexModel.prod(V[n][s], x[index2 + 1]));
					}
					index2++;
				}
				// - eps
				sumV = cplexModel.diff(sumV, x[0]);
				// >= V_i(s)
				try {
					rng[0][constraint++] = cplexModel.addGe(sumV, V[node][s]);
				} catch (CpxException e) {
					System.err.println( "a wrong constraint:" );
					System.err.println(sumV.toString() + " >= "+V[node][s]);
					System.err.println(e.getMessage());
					e.printStackTrace();
					throw(e);
				}
			}

			// Sum c_j == 1.0
			IloNumExpr sumC = cplexModel.prod( 1.0, x[1] );
			for( int i=2; i < 1+numNodes; i++ )
				sumC = cplexModel.sum( cplexModel.prod(1.0, x[i]), sumC );
			
			// sum_j c_j == 1
			rng[0][constraint] = cplexModel.addEq(1.0, sumC);
	
			// Solve the model and read the solution
			if (cplexModel.solve()) {
				double[] xSol = cplexModel.getValues(var[0]);
				if( xSol[0] >= -1E-6 ) {
					// if everything is ok, we should get: c[k]=1 where k==node
					double[] c_i = new double[sController.getNumNodes()];
					int index2=0;
					for (int n = 0; n < sController.getNumNodes(); n++) {
						if( removedNodes.containsKey( n ) ) continue;
						c_i[n] = xSol[1+index2++];
					}
					// With eps at 0 the LP may return c_node=1 or a tie that uses other nodes. Any
					// weight moved off the node means a convex mix of the others matches it in
					// every state, so the node is removed.
					if( Math.abs( c_i[node] - 1 ) > 1E-8 )
						removedNodes.put(node, c_i);
				}
			}
		} // for all nodes
		
		cplexModel.end();
				
		if( ! removedNodes.isEmpty() ) {
			System.out.println("removing "+removedNodes.size()+" nodes from the controller");
			// key: int		node 
			// val: double[]	c_i: double[N] 				
			sController.removeNodes( removedNodes );
			
			return true;
		}
		return false;
	}

	/**
	 * Try to remove as much nodes as possibile from the input controller 
	 * by construction of the optimal stochastic controller out of it, and iterated improvement by removing dominated nodes. 
	 * Dominated nodes are removed in the order starting from 0.
	 *  
	 * @param pomdp	input POMDP
	 * @param controller input deterministic controller
	 * @param epsilon	precision of VI solution for the FSC, e.g. 0.001
	 * @return output (improved) controller; the value function
	 * @throws Exception if CPLEX LP fails
	 */
	static public Pair<FSStochController,double[][]> improveByDominance( POMDPFlatMTJ pomdp, FSController controller, double epsilon, int depth ) throws Exception {
		FSStochController sController = FSCUtils.determ2stoch( controller, pomdp._numA );
		sController.checkControllerPDFs();
		System.out.println("a stoch FSC constructed from det FSC");
		
		FSStochContrVI stochVI = new FSStochContrVI(sController.getNumNodes(), pomdp._numS );
		stochVI._pomdp = pomdp;
		stochVI._epsilon = epsilon;
		stochVI.solve( sController );
		
		// print the value function V(node,state)
		if( pomdp._numS < 100 ) {
			System.out.println("V for the cross-product MDP: \n");
			for( int n=0; n < sController.getNumNodes(); n++ )
				System.out.print("V[node="+n+"]: "+POMDPFlatMTJ.toString(stochVI._node2stateV[n]) );
		}

		// Node 0 is the initial node, so V(n0,b0) is b0·V[0].
		double value = pomdp._initBelief.dot( stochVI._node2stateV[0]);
		System.out.println( "The value V(n0,b0) of STOCH is: "+value+", nodes="+sController.getNumNodes());
		
		return improveByDominance( pomdp, sController, epsilon, stochVI, depth+1 );
	}
	
	static public Pair<FSStochController,double[][]> improveByDominance( POMDPFlatMTJ pomdp, FSStochController sController, double epsilon, FSStochContrVI stochVI, int depth ) throws Exception {
		// Recurses once per pass that removes nodes, so the depth is bounded by the node count. It
		// ends with the first pass that removes none.
		if( removeDominatedNodes( sController, pomdp._numS, stochVI._node2stateV ) ) {
			System.out.println("nodes were removed");
			// File names carry the depth so each pass writes its own files.
			sController.saveController(_resultsStem+"raw_stoch"+depth+".txt");
			sController.print_dot(_resultsStem+"stoch"+depth, pomdp._observationToName, pomdp._actionToName, false);
			
			sController.checkControllerPDFs();
			
			// clean
			stochVI = new FSStochContrVI(sController.getNumNodes(), pomdp._numS);	
			// get new value function and move the c of max node for b_0 to be the n0
			stochVI._pomdp = pomdp;
			stochVI._epsilon = epsilon;
			stochVI.solve( sController );
			
			// set the node for the maximal alpha-vector for the belief b0 as the new initial node
			int n0 = MDPUtils.getMaxValueNode( pomdp._initBelief, stochVI._node2stateV );
			// After the swap the value rows no longer match node order, so the controller is
			// solved again.
			if( n0 != 0 ) {
				sController.swapNodes(0, n0);
				stochVI.solve( sController );
			}
			
			if( pomdp._numS < 100 ) {
				System.out.println("V for the cross-product MDP: \n");
				for( int n=0; n < sController.getNumNodes(); n++ )
					System.out.print("V[node="+n+"]: "+POMDPFlatMTJ.toString(stochVI._node2stateV[n]) );
			}
	
			double value = pomdp._initBelief.dot( stochVI._node2stateV[0]);
			System.out.println( "The value V(n0,b0) of STOCH is: "+value+", nodes="+sController.getNumNodes());					
			
			return improveByDominance( pomdp, sController, epsilon, stochVI, depth+1 );
		}
		else {
			System.out.println("no nodes removed");
			return new Pair<FSStochController,double[][]>( sController, stochVI._node2stateV );
		}
	}

	/**
	 * Same passes as the recursive version but iterative and without saving files. It returns the
	 * solver so callers get its value table.
	 */
	static public Pair<FSStochControllerExt,FSStochContrExtVI> improveByDominanceExt( POMDPFlatMTJ pomdp, FSStochControllerExt sController, double epsilon, FSStochContrExtVI stochVI ) throws Exception {
		int depth=0;
		while( removeDominatedNodes( sController, pomdp._numS, stochVI._node2stateV ) ) {
			depth++;
			System.out.println("nodes were removed");
			
			sController.checkControllerPDFs();
			
			// clean
			stochVI = new FSStochContrExtVI(sController.getNumNodes(), pomdp._numS);	
			// get new value function and move the c of max node for b_0 to be the n0
			stochVI._pomdp = pomdp;
			stochVI._epsilon = epsilon;
			stochVI.solve( sController, 0, false /*prnt*/);
			
			// set the node for the maximal alpha-vector for the belief b0 as the new initial node
			int n0 = MDPUtils.getMaxValueNode( pomdp._initBelief, stochVI._node2stateV );
			if( n0 != 0 ) {
				sController.swapNodes(0, n0);
				stochVI.solve( sController, 0, false /*prnt*/);
			}
		}
		
		return new Pair<FSStochControllerExt,FSStochContrExtVI>( sController, stochVI );
	}
	
	/**
	 * Tries to merge nodes corresponding to the same action, if their next policies are identical, or 
	 * if one of their next policies is dominated by the other one  
	 * @return true if the controller was modified
	 */
	static public boolean mergeNodes( POMDPFlatMTJ pomdp, FSStochControllerExt controller ) throws Exception {
		// tmp vectors
		SparseVector tmpNextBelief = new SparseVector(pomdp._numS);
		// remember the nodes we decide to remove
		TIntSet nodes2remove = new TIntHashSet();
		TIntSet mergedInto = new TIntHashSet();
		
		// Observation types:
		// => 0 : for a given observation, the next policies are the same
		// => 1 : the observation has zero probability for both nodes
		// => 2 : the observation has zero probability for the first node only
		// => 3 : the observation has zero probability for the second node only
		int[]  obsType = new int[pomdp._numObs];
		boolean modified = false;
		boolean changed;

		do {
			changed = false;
			nodes2remove.clear();
			mergedInto.clear();
			
			// first, compute occupancy of the controller
			FSStochOccupancyExt ocf = new FSStochOccupancyExt( pomdp, controller.getNumNodes() );
			ocf.solve( controller, true, true, 0.001 );

			// normalise occupancies of all the nodes
			for (int n = 0; n < controller.getNumNodes(); n++)
				ocf._node2occupancy[n].normalise();
			
			// test whether any nodes of the same action may be merged
			for (int n1 = 0; n1 < controller.getNumNodes(); n1++) {
				// we don't want to deal with already removed and already merged nodes, see next
				if (nodes2remove.contains(n1))
					continue;
				if (mergedInto.contains(n1))
					continue;

				// find its' deterministic action
				int a1 = CCommon.argmax(controller._node2aPDF[n1]);
				// skip nodes with a stochastic action
				if( Math.abs(controller._node2aPDF[n1][a1]-1.0) > 1E-8 ) continue;

				// test the rest of the nodes
				for (int n2 = n1 + 1; n2 < controller.getNumNodes(); n2++) {
					// same as for the first node
					if (n1 == n2)
						continue;
					if (nodes2remove.contains(n2))
						continue;
					if (mergedInto.contains(n2))
						continue;

					// find its' deterministic action
					int a2 = CCommon.argmax(controller._node2aPDF[n2]);
					if( Math.abs(controller._node2aPDF[n2][a2]-1.0) > 1E-8 ) continue;

					// shouldn't be merged, if the actions are different
					if (a1 != a2)
						continue;

					// check whether it is possible to merge
					boolean merge = true;
					for (int o = 0; o < pomdp._numObs; o++) {
						// check whether probabilities for all next nodes are
						// the same for any given observation
						// first condition - the same next policies
						if (ArrayUtils.equal(controller._node2obs2act2nPDF[n1][o][a1], controller._node2obs2act2nPDF[n2][o][a2], 1E-8 ) == true) {
							obsType[o] = 0;
						} else {
							// condition 2 - probability of the observation
							pomdp._TO[a1][o].transMult(ocf._node2occupancy[n1], tmpNextBelief);
							final double obsProb1 = tmpNextBelief.sum();
							pomdp._TO[a2][o].transMult(ocf._node2occupancy[n2], tmpNextBelief);
							final double obsProb2 = tmpNextBelief.sum();

							if (obsProb1 <= 1E-8 && obsProb2 <= 1E-8) {
								// if the next nodes have both 0-occupancies
								// after performing the current action a_i,
								// we can still merge the given nodes
								obsType[o] = 1;
							} else {
								if (obsProb1 <= 1E-8 && obsProb2 > 1E-8) { // second node dominates 1st one
									obsType[o] = 2;
								} else if (obsProb1 > 1E-8 && obsProb2 <= 1E-8) { // first node dominates 2nd one
									obsType[o] = 3;
								} else if (obsProb1 > 1E-8 && obsProb2 > 1E-8) { // difference in occupancies is too big
									merge = false;
									break;
								}
							}
						}
					} // for all observations

					if (merge) {
						// merge the two nodes
						
						// 1. remap all edges leading to n2 to n1
						for (int n = 0; n < controller.getNumNodes(); n++) {
							for (int o = 0; o < pomdp._numObs; o++) {
								for (int a = 0; a < pomdp._numA; a++) {
									// redirect all edges to n2 to be now edges to n1
									for (int np = 0; np < controller.getNumNodes(); np++) {
										if (np == n2) {
											final double prob = controller._node2obs2act2nPDF[n][o][a][np];
											controller._node2obs2act2nPDF[n][o][a][np] = 0; // just assign zero
											if (prob > 0) {
												controller._node2obs2act2nPDF[n][o][a][n1] += prob;
											}
										}
									}
								}
							}
						}

						// 2. if it is dominated edge, 
						// copy the hyper-edges to from the dominant node	
						for (int o = 0; o < pomdp._numObs; o++) {
							// Types 1 and 3 need no change; n1 keeps its own edges for those
							// observations.
							if (obsType[o] == 2) {
								// copy the edges
								System.arraycopy(controller._node2obs2act2nPDF[n2][o][a2], 0, controller._node2obs2act2nPDF[n1][o][a1], 0, controller.getNumNodes());
							}
						}
						
						// 3. remember that n2 should be removed and n1 shouldn't
						nodes2remove.add(n2);
						mergedInto.add(n1);
						break;
					}
				} // for all n2
			} // for all n1

			// if no nodes to remove, nothing to do
			if (!nodes2remove.isEmpty()) {
				// remove all the nodes we decided to, at once
				
				// the rest of the nodes 
				TIntSet nodes2stay = new TIntHashSet();
				for( int n=0; n < controller.getNumNodes(); n++ )
					if( ! nodes2remove.contains(n) )
						nodes2stay.add(n);
				// compress the controller, i.e. strip the nodes not belonging to nodes2stay
				controller.compress( nodes2stay );
				
				changed = true;
				modified = true;
			}
		}
		while (changed);
		
		return modified;
	}
	
	/**
	 * Tries to fold a witness belief, whose next node for observation o is edges[o] under action,
	 * into an existing node with the same deterministic action. It stops at the first node that
	 * accepts it. If none does, it returns false and leaves the controller unchanged.
	 */
	static public boolean mergeNode( POMDPFlatMTJ pomdp, FSStochControllerExt controller, int action, int[] edges, SparseVector witness, FSStochOccupancyExt ocf ) throws Exception {
		// tmp vectors
		SparseVector tmpNextBelief = new SparseVector(pomdp._numS);
		 
		// Observation types:
		// => 0 : for a given observation, the node's next policy equals the given edge
		// => 1 : the observation has zero probability for both the node and the witness
		// => 2 : zero probability for the node only: merge the witness' edge into the node
		// => 3 : zero probability for the witness only
		int[]  obsType = new int[pomdp._numObs];
		// cached probabilities of observing each observation for the witness
		double[] obsProb2 = new double[pomdp._numObs];
		// The witness's observation probabilities do not depend on the node, so they are computed
		// once. They are true probabilities only if witness sums to 1.
		for( int o=0; o < pomdp._numObs; o++) {
			pomdp._TO[action][o].transMult(witness, tmpNextBelief);
			obsProb2[o] = tmpNextBelief.sum();
		}

		// test whether a node for the same action may be merged into
		for( int n1=0; n1 < controller.getNumNodes(); n1++ ) {
			// skip nodes with a stochastic action
			// find its' deterministic action
			int a1 = CCommon.argmax(controller._node2aPDF[n1]);
			if( Math.abs(controller._node2aPDF[n1][a1]-1.0) > 1E-8 ) continue;

			if( a1 != action ) continue;
			
			// in case node has 0 occupancy, use its stored witness instead
			SparseVector belief1;
			// A node with zero occupancy falls back to its stored witness and is skipped if it has
			// none.
			if( ocf._node2occupancy[n1].sum() == 0 ) {
				// no witness stored for the node
				if( controller._node2witness == null || controller._node2witness[n1] == null ) continue;
				// ok, use it
				belief1 = controller._node2witness[n1].copy();
			} else {
				// use the occupancy then
				belief1 = ocf._node2occupancy[n1].copy();
				belief1.normalise();
			}
				
			// check whether it is possible to merge
			boolean merge = true;
			for (int o = 0; o < pomdp._numObs; o++) {
				// check whether probabilities for all next nodes are
				// the same for any given observation
				// first condition - the same next policies
				boolean allAgree = true;
				for (int np = 0; np < controller.getNumNodes(); np++) {
					final double p1 = controller._node2obs2act2nPDF[n1][o][a1][np];
					
					// difference is too big = 1E-8
					if (edges[o] != np && Math.abs(p1) > 1E-8 || edges[o] == np && Math.abs(p1 - 1.0) > 1E-8 ) {
						allAgree = false;
						break;
					}
				}

				if (allAgree) {
					obsType[o] = 0;
				} else {
					// condition 2 - probability of the observation
					pomdp._TO[a1][o].transMult(belief1, tmpNextBelief);
					double obsProb1 = tmpNextBelief.sum();
					// also check the condition for the merged
					if( controller._node2mergedWitnesses != null && controller._node2mergedWitnesses[n1] != null ) {
						for( SparseVector belief : controller._node2mergedWitnesses[n1] ) {
							pomdp._TO[a1][o].transMult( belief, tmpNextBelief );
							obsProb1 = Math.max( obsProb1, tmpNextBelief.sum() );		
						}
					}
					
					if (obsProb1 <= 1E-8 && obsProb2[o] <= 1E-8) {
						// if the next nodes have both 0-occupancies
						// after performing the current action a_i,
						// we can still merge the given nodes
						obsType[o] = 1;
					} else {
						
						if (obsProb1 <= 1E-8 && obsProb2[o] > 1E-8) { // we can merge edge into node
							obsType[o] = 2;
						} else if (obsProb1 > 1E-8 && obsProb2[o] <= 1E-8) { // node dominates edge =)
							obsType[o] = 3;
						} else if (obsProb1 > 1E-8 && obsProb2[o] > 1E-8) { // difference in occupancies is too big
							merge = false;
							break;
						}
					}
				}
			} // for all observations

			if (merge) {
				// merge the witness' edges into node
				for (int o = 0; o < pomdp._numObs; o++) {
					if (obsType[o] == 2) {
						// merge the edge into node (remove edges to all other nodes) 
						// edges[o] is the next node for the given observation,
						// however the edge was not originally declared in the controller
						// luckily, we have a copy of the edges leading from the witness 
						for (int np = 0; np < controller.getNumNodes(); np++) {
							if ( edges[o] == np) {
								// Type 2 observations get a point mass on edges[o]; other
								// observations keep the node's edges.
								controller._node2obs2act2nPDF[n1][o][a1][np] = 1; // redir the edge
							} else {
								controller._node2obs2act2nPDF[n1][o][a1][np] = 0; // just assign zero
							}
						}
					} // for edges in substitution
				} // for observation types

				// remember which witness was merged into the node
				if( controller._node2mergedWitnesses == null )
					controller._node2mergedWitnesses = new LinkedList[controller.getNumNodes()];

				if( controller._node2mergedWitnesses[n1] == null )
					controller._node2mergedWitnesses[n1] = new LinkedList<SparseVector>();
				
				controller._node2mergedWitnesses[n1].add( witness.copy() );
				
				return true;
			}
		} // for all n1
		
		return false;
	}

}
