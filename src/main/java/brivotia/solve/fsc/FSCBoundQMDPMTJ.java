/*
 * Computes value bounds for a finite-state controller over a flat POMDP by value iteration on
 * pairs of controller node and state. Each node keeps a value per state (_Vns) and a Q-vector per
 * action (_Qns). A node's successor for an observation is looked up in the controller, and an edge
 * with no successor is valued at the best node for each next state. solve, solve1 and solveLPInit
 * iterate until the change between passes is small or the bound at the initial belief settles
 * against a given lb, swapping _Vns and _prevVns each pass and optionally starting from values
 * passed in through setInitFromPolicyState. evaluate and improve together form the
 * policy-iteration loop in BPI, and the getBound family reads results as dot products of a belief
 * with the stored vectors.
 */
package brivotia.solve.fsc;

import java.util.Arrays;

import mgjcommon.CCommon;

import brivotia.common.MDPUtils;
import brivotia.common.POMDPFlatMTJ;
import brivotia.solve.ValueIterationMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * The arrays allocated in the constructor are sized for numNodes nodes and for the model's state,
 * action and observation counts. The solvers loop over controller.getNumNodes() but index these
 * arrays, so any controller passed in must have at most numNodes nodes. The getBound methods
 * always scan all numNodes rows.
 */
public class FSCBoundQMDPMTJ extends FSCBoundMTJ {
	/**
	 * Current value per node and state, indexed [node][state]; the solvers write into it and the
	 * getBound methods read it.
	 */
	public double[][] _Vns;
	/**
	 * Values from the previous pass. The solvers swap this array reference with _Vns instead of
	 * copying, so the two arrays trade roles every iteration.
	 */
	public double[][] _prevVns;
    /**
     * Indexed [node][next state][observation]: the value of the successor node reached on that
     * observation. solve1 and evaluate fill it before computing Q.
     */
    double[][][] _node2M;
    int _numNodes;
    /**
     * For each next state, the largest previous value over all nodes. Any observation edge that
     * leads to no node (-1) uses this, so such an edge is valued at the best node for that state.
     */
    double[] _spToMaxVInAllNodes;
    /**
     * _tmpBM holds observation-weighted successor values per state in solve1 and evaluate;
     * _tmpTaoV receives one observation's contribution in solve and solveLPInit before it is added
     * into Q.
     */
    double[] _tmpBM, _tmpTaoV; // temporary variables.
	
    /**
     * Only allocates, so every array starts at zero and a first solve without an init state starts
     * from all-zero values. _Qns, declared in the superclass, gets one row per node and action.
     */
    public FSCBoundQMDPMTJ(POMDPFlatMTJ pomdp, int numNodes){
    	_pomdp = pomdp;
        _numNodes = numNodes;
        
    	_Vns = new double[numNodes][];
        _prevVns = new double[numNodes][];
        _Qns = new double[numNodes][][];
        for(int i = 0; i < numNodes; i++) {
        	_Vns[i] = new double[pomdp._numS];
        	_prevVns[i] = new double[pomdp._numS];
        	_Qns[i] = new double[pomdp._numA][];
        	for(int a = 0; a < pomdp._numA; a++)
        		_Qns[i][a] = new double[pomdp._numS];
		}
        
        _node2M = new double[numNodes][][];
        for(int n = 0; n < numNodes; n++){
        	_node2M[n] = new double[_pomdp._numS][];
        	for(int s = 0; s < _pomdp._numS; s++) {
        		_node2M[n][s] = new double[_pomdp._numObs];
        	}
        }

        _tmpBM = new double[pomdp._numS];
        _spToMaxVInAllNodes = new double[_pomdp._numS];
        _tmpTaoV = new double[pomdp._numS];
    }


    @Override
	public boolean solveLPInit(FSController _controller, double epsilon, int verbose, double lb) throws Exception {
        // TODO: maybe make shared with solve() and solve1() and solvePS().
        
        int numNodes = _controller.getNumNodes();
        // An lb of positive infinity means no lower bound was given, which turns off the
        // bound-based exits below.
        boolean checkBound = lb != Double.POSITIVE_INFINITY;

        // use previous policy state copy to initialise
        double[][] tmpVns = null;
        // Swapping makes _prevVns hold the values left by the last call; these seed the first pass
        // unless an init state replaces them.
        tmpVns = _prevVns; _prevVns = _Vns; _Vns = tmpVns;
        if (_initVns != null) { // it's good to start from initVns
            // The init array is swapped into _prevVns for the first pass only, and the displaced
            // array is parked in _initVns until the next pass.
            tmpVns = _prevVns; _prevVns = _initVns; _initVns = tmpVns;
        }
        
        double error = 0;
        int numIterations = 0;
        boolean stop = false;

        do {
            // After pass 0 the parked array returns to _prevVns and the init array goes back to
            // _initVns. The swap that follows then moves pass 0's results into _prevVns, so the
            // init values are read but never overwritten.
            if (numIterations == 1 && _initVns != null) {   // swap _initVns back in for the second iteration.
                tmpVns = _prevVns; _prevVns = _initVns; _initVns = tmpVns;
            }
            
            if (numIterations > 0) { // update prevVns with latest Vns values.
                tmpVns = _prevVns; _prevVns = _Vns; _Vns = tmpVns;
            }
            
            // Find max over all nodes to weight observation row for no-node.
            // spToMaxVInAllNodes = max_n' V[n',s'].
            for(int sp = 0; sp < _pomdp._numS; sp++){
                // Starts from node 0, so at least one node is required. The per-state maximum is
                // taken once per pass from the previous values.
                _spToMaxVInAllNodes[sp] = _prevVns[0][sp];
                for(int n = 1; n < numNodes; n++) {
                    double tmpV = _prevVns[n][sp];
                    if(_spToMaxVInAllNodes[sp] < tmpV)
                        _spToMaxVInAllNodes[sp] = tmpV;
                }
            }
            
            // alpha{a,n'} = \sum_o \gamma O{a,s',o} \tao{o,n'}.
            // Qn1{n',a,s} = max_{n} \sum_{s'} \sum_o T{s',a,s} O{a,s',o} b{s}|n \tao{o,n'} V{s,n'}.
            // Also: Qn1{n',a,s} = \sum_{s'} T{s',a,s} \alpha{a,n'} V{s,n'}.
            // V{s,n} = max_{a} Qn1{n',a,s}.

            for(int n = 0; n < numNodes; n++){
                // An action of -1 means the node's action is free: every action's Q-vector is
                // rebuilt, and the node's value later takes their maximum.
                if (_controller._node2action[n] == -1) {
                    for(int a = 0; a < _pomdp._numA; a++) {
                        Arrays.fill(_Qns[n][a], 0);
                        for (int o = 0; o < _pomdp._numObs; o++) {
                            int np = _controller._node2obs2node[n][o];
                            if (np == -1) { // -1 indicates "no node".
                                // An edge with no successor uses the per-state maximum over nodes.
                                // _TORow[a][o] applied to a successor value vector gives, per
                                // current state, the contribution of observation o, and these
                                // contributions are summed over o into Q.
                                _pomdp._TORow[a][o].mult(_spToMaxVInAllNodes, _tmpTaoV);
                            } else {
                                _pomdp._TORow[a][o].mult(_prevVns[np], _tmpTaoV);
                            }
                            MDPUtils.add(_tmpTaoV, _Qns[n][a]);
                        }
                        
                        // Discounting is applied once to the summed successor term and the reward
                        // is added after it, so the reward itself is not discounted. For example,
                        // a summed successor value of 10 with gamma 0.9 and reward 1 gives Q = 0.9
                        // * 10 + 1 = 10.
                        MDPUtils.scale(_Qns[n][a], _pomdp._gamma);

                        MDPUtils.add(_pomdp._R[a], _pomdp._nonZeroR[a], _Qns[n][a]);
                    }
                } else { // optimise only the Q-vector corresponding to the action.
                    // With a fixed action, only that action's row is recomputed; this node's rows
                    // for the other actions keep whatever they held before.
                    int a = _controller._node2action[n];
                    Arrays.fill(_Qns[n][a], 0);
                    
                    for (int o = 0; o < _pomdp._numObs; o++) {
                        int np = _controller._node2obs2node[n][o];
                        if (np == -1) { // -1 indicates "no node".
                            _pomdp._TORow[a][o].mult(_spToMaxVInAllNodes, _tmpTaoV);
                        } else {
                            _pomdp._TORow[a][o].mult(_prevVns[np], _tmpTaoV);
                        }
                        MDPUtils.add(_tmpTaoV, _Qns[n][a]);
                    }
                    
                    MDPUtils.scale(_Qns[n][a], _pomdp._gamma);
                    
                    MDPUtils.add(_pomdp._R[a], _pomdp._nonZeroR[a], _Qns[n][a]);
                    
                }
            } // for(int n ...
            
            // Get max values in all nodes.
            for(int n = 0; n < numNodes; n++) {
                for(int s = 0; s < _pomdp._numS; s++) {
                	double colmax;
                	
                	// A node with a fixed action takes that action's Q directly. A free node takes
                	// the maximum over all actions, starting from negative infinity so the first Q
                	// always wins.
                	if(_controller._node2action[n] != -1) // don't maximise, as there's only one action in the options!!!
                		colmax = _Qns[n][_controller._node2action[n]][s];
                	else {
	                	colmax = Double.NEGATIVE_INFINITY;
	                		
	                    for(int a = 0; a < _pomdp._numA; a++) {
	                        double val = _Qns[n][a][s];
	                        if (val > colmax) {
	                            colmax = val;
	                        }
	                    }
                	}
                	
                    _Vns[n][s] = colmax;
                }
            }

            // Compute this iteration's error.
            double mostNegDeltaV = 0, mostPosDeltaV = 0;
            // Stays true only if no entry rose; an entry that stayed equal still counts as not
            // rising. mostNegDeltaV starts at 0 and so ends at most 0, and mostPosDeltaV ends at
            // least 0.
            boolean allDeltaVNeg = true;
            // Pass 0 is not measured, so error and the stop tests run only from pass 1 on.
            if(numIterations > 0) {
                error = Double.NEGATIVE_INFINITY;
                
                // Largest absolute value over all nodes and states; it makes the second stopping
                // test relative to the scale of the values.
                double maxV = 0;
                for(int n = 0; n < numNodes; n++) {
                    for(int s = 0; s < _pomdp._numS; s++) {
                        double Vs = _Vns[n][s];
                        double reduction = Vs - _prevVns[n][s];
                        if (reduction > 0) {
                            allDeltaVNeg = false;
                        }
                        double diff = Math.abs(reduction);
                        if (reduction < mostNegDeltaV) {
                            mostNegDeltaV = reduction;
                        }
                        if (reduction > mostPosDeltaV) {
                            mostPosDeltaV = reduction;
                        }
                        if(diff > error){
                            error = diff;
                        }
                        double tmp = Math.abs(Vs);
                        if(maxV < tmp)
                            maxV = tmp;
                    }
                }

                if(verbose > 0) {
                    System.out.println("Bellman error: " + error + " after " + numIterations + " iterations.");
                    System.out.println("V-function: ");
                    for(int n = 0; n < numNodes; n++)
                        System.out.println("V[node="+n+"]:\n" + POMDPFlatMTJ.toString(_Vns[n]));
                    for(int n = 0; n < numNodes; n++) {
                        for (int a = 0; a < _pomdp._numA; a++) {
                            System.out.println("Q[node=" + n + "][action=" + a + "]: " + POMDPFlatMTJ.toString(_Qns[n][a]));
                        }
                    }
                }
                
                if(error <= epsilon) {
                    stop = true;

                    // If we have the lower bound, let's see if we can further lower the required epsilon.
                    if(lb != Double.POSITIVE_INFINITY) {
                        // The bound read here is node 0's value at the initial belief, rounded to
                        // FSCParams.SIGNIFICANT_DIGITS.
                        double ub = getBound(_pomdp._initBelief, 0);
                        double tolerance = MDPUtils.tolerance(ub, lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                        // epsilon is only ever tightened. If the tolerance derived from the gap
                        // between this bound and lb is below the current epsilon, and the error
                        // still exceeds it, iteration continues under the smaller epsilon.
                        if (tolerance < epsilon && error > tolerance) {
                            epsilon = tolerance;
                            stop = false;
                        }
                    }
                }
                // Relative stop. For example, with SIGNIFICANT_DIGITS 3, gamma 0.9 and maxV 100,
                // the right side is 10, so iteration stops once error * 10^4 < 10, that is error <
                // 0.001, a change too small to show in the kept digits.
                if(!stop && error * Math.pow(10, FSCParams.SIGNIFICANT_DIGITS + 1) < maxV * (1-_pomdp._gamma)) {
                    stop = true;
                }
            }

            // Early stopping.
            if (numIterations > 0) {
            	// Reaching stop counts this pass and leaves the loop; the result is then decided
            	// by comparing the bound with lb after the loop.
            	if (stop) {
            		numIterations++;
            		break;
            	}
            	else if (allDeltaVNeg && getBound(_pomdp._initBelief, 0) <= lb) { // value function is not increasing anywhere in this case, and the bound is already at most lb
            	    return true;
            	}
            	else {
            		double ub = getBound(_pomdp._initBelief, 0);
            		// Treats mostNegDeltaV / (1 - gamma), a geometric series of this pass's
            		// steepest drop, as the most the bound can still fall. For example, ub 10,
            		// mostNegDeltaV -0.05 and gamma 0.9 give 10 - 0.5 = 9.5, which exceeds lb 9,
            		// so the result is already false.
            		if (checkBound && ub + mostNegDeltaV / (1. - _pomdp._gamma) > lb) {
            			return false;
            		} // end if
            		// In the same way, if rising at the steepest rate seen this pass still leaves
            		// the bound at or below lb, the result is true.
            		if (checkBound && ub + mostPosDeltaV / (1. - _pomdp._gamma) <= lb) {
            		    return true;
            		}
            	} // end else
            } // end if (numIterations > 0)
            
            numIterations++;
        } while(!stop);

        // Undo the switch of _Vns and _prevVns if we are to keep them.
        if (numIterations == 1 && _initVns != null) {
        	tmpVns = _prevVns; _prevVns = _initVns; _initVns = tmpVns;
        }  

        if(verbose > 0)
            System.out.println("boundFIB execution summary:\nnumber of iterations: "+numIterations+"\nfinal error: "+error);

        double ub = getBound(_pomdp._initBelief, 0);
        // true means node 0's rounded bound at the initial belief is at most lb.
        return !(ub > lb);
	}


    @Override
    public void solvePS(FSController _controller, double epsilon, int verbose, double lb, boolean vi_early_stop, int startNode) throws Exception {
        // Always throws; this class offers no solve from a chosen start node.
        throw new Exception("method not implemented");
    }
    

    /**
     * Variant of solve() that computes the Q-vectors through the observation matrices.
     */
    @SuppressWarnings("unused")
	public void solve1(FSController _controller, double epsilon, int verbose, double lb, boolean vi_early_stop) throws Exception {
        // TODO: maybe make shared with solve() and solvePS() and solveLPInit().

        int numNodes = _controller.getNumNodes();
        boolean checkBound = lb != Double.POSITIVE_INFINITY;

        // use previous policy state copy to initialise
        double[][] tmpVns = null;
        tmpVns = _prevVns; _prevVns = _Vns; _Vns = tmpVns;
        if (_initVns != null) { // it's good to start from initVns
            tmpVns = _prevVns; _prevVns = _initVns; _initVns = tmpVns;
        }
        
        double error = 0;
        int numIterations = 0;
        boolean stop = false;

        do {
            if (numIterations == 1 && _initVns != null) {
                // swap _initVns back with _prevVns
                tmpVns = _prevVns; _prevVns = _initVns; _initVns = tmpVns;
            }
            
            if (numIterations > 0) { // update prevVns with latest Vns values.
                tmpVns = _prevVns; _prevVns = _Vns; _Vns = tmpVns;
            }

            // Find max over all nodes to weight observation row for no-node.
            // spToMaxVInAllNodes = max_n' V[n',s'].
            for(int sp = 0; sp < _pomdp._numS; sp++){
                _spToMaxVInAllNodes[sp] = _prevVns[0][sp];
                for(int n = 1; n < numNodes; n++) {
                    double tmpV = _prevVns[n][sp];
                    if(_spToMaxVInAllNodes[sp] < tmpV)
                        _spToMaxVInAllNodes[sp] = tmpV;
                }
            }

            // Q = TR + \gamma T(O V).
            // Compute M{n,s',o} once for every iteration.
            for(int n = 0; n < numNodes; n++){
                // M[n][s'][o] is the successor's previous value at s' for observation o, or the
                // per-state maximum over nodes when the edge leads to no node. It is built for
                // every node and state before any Q is computed.
                for(int sp = 0; sp < _pomdp._numS; sp++){
                    for(int o = 0; o < _pomdp._numObs; o++){
                        double val = _spToMaxVInAllNodes[sp];
                        int cnp = _controller._node2obs2node[n][o];
                        if(cnp != -1) // -1 indicates "no node".
                            val = _prevVns[cnp][sp];
                        _node2M[n][sp][o] = val;
                    }
                }
            }

            // Compute \gamma T(O * M) once for every action.
            for(int n = 0; n < numNodes; n++){
                // As in solve, a free node (-1) gets every action's Q-vector and a fixed node gets
                // only its own action's.
                if (_controller._node2action[n] == -1) {
                    for(int a = 0; a < _pomdp._numA; a++){
                        // When we have M{s',o} and TRow{a,s,s'}, and O{a,s',o}, we want to compute Q{n,a,s}.

                        // col{n,a,s} = \sum_{s'} \sum_{o} Tr{a,s,s'} * Ob{a,s',o} * Mg{s',o}; where g is gamma.
                        // Tr{a,s,s'} * (Ob{a,s',o} * Mg{s',o}), added over all o; and then these consequently over all s'.

                        // build (Ob{a,s',o} * M{s',o}), added over all o
                        for(int s = 0; s < _pomdp._numS; s++) {
                            // For each state, the dot product of that row of _O[a] with M[n][s]
                            // sums observation probability times successor value over all
                            // observations, giving one number per state.
                            _tmpBM[s] = _pomdp._O[a].getRow(s).dot(_node2M[n][s]);
                        }
                        
                        // TODO: calculate transpose from the very beginning.
                        double[] result = _Qns[n][a];
                        // _TRow[a] then combines these per-state numbers over transitions, with
                        // factor gamma, into the node's Q row for a; the reward is added next.
                        _pomdp._TRow[a].mult(_pomdp._gamma, _tmpBM, result);
                       
                        MDPUtils.add(_pomdp._R[a], _pomdp._nonZeroR[a], result);
                    }
                }
                else {
                    int a = _controller._node2action[n];
                    // When we have M{s',o} and TRow{a,s,s'}, and O{a,s',o}, we want to compute Q{n,a,s}.

                    // col{n,a,s} = \sum_{s'} \sum_{o} Tr{a,s,s'} * Ob{a,s',o} * Mg{s',o}; where g is gamma.
                    // Tr{a,s,s'} * (Ob{a,s',o} * Mg{s',o}), added over all o; and then these consequently over all s'.

                    // build (Ob{a,s',o} * M{s',o}), added over all o
                    for(int s = 0; s < _pomdp._numS; s++) {
                        // Same per-state product as the free-node branch, done for the fixed
                        // action only.
                        _tmpBM[s] = _pomdp._O[a].getRow(s).dot(_node2M[n][s]);
                    }
                    
                    // TODO: calculate transpose from the very beginning.
                    double[] result = _Qns[n][a];
                    _pomdp._TRow[a].mult(_pomdp._gamma, _tmpBM, result);
                    
                    MDPUtils.add(_pomdp._R[a], _pomdp._nonZeroR[a], result);
                }
            } // end for all n'

            // Get max values in all nodes.
            for(int n = 0; n < numNodes; n++){
                    for(int s = 0; s < _pomdp._numS; s++) {
                    double colmax;
                	
                	if(_controller._node2action[n] != -1) // don't maximise, as there's only one action in the options!!!
                		colmax = _Qns[n][_controller._node2action[n]][s];
                	else {
	                	colmax = Double.NEGATIVE_INFINITY;
	                		
	                    for(int a = 0; a < _pomdp._numA; a++){
	                        double val = _Qns[n][a][s];
	                        if(val > colmax)
	                            colmax = val;
	                    }
                	}
                	
                    _Vns[n][s] = colmax;
                }
            }

            // compute this iteration's error
            double mostNegDeltaV = Double.POSITIVE_INFINITY;
            // mostNegDeltaV starts at positive infinity and takes the smallest change seen, which
            // can be positive when every value rose. The early exit below requires it to be
            // negative.
            if(numIterations > 0){
                error = Double.NEGATIVE_INFINITY;

                double maxV = 0;
                for(int n = 0; n < numNodes; n++){
                    for(int s = 0; s < _pomdp._numS; s++){
                        double Vs = _Vns[n][s];
                        double reduction = Vs - _prevVns[n][s];
                        double diff = Math.abs(reduction);
                        if (reduction < mostNegDeltaV) {
                            mostNegDeltaV = reduction;
                        }
                        if(diff > error)
                            error = diff;
                        double tmp = Math.abs(Vs);
                        if(maxV < tmp)
                            maxV = tmp;
                    }
                }

                if(verbose > 0) {
                    System.out.println("Bellman error: " + error + " after " + numIterations + " iterations.");
                    System.out.println("V-function: ");
                    for(int n = 0; n < numNodes; n++)
                        System.out.println("V[node="+n+"]:\n" + POMDPFlatMTJ.toString(_Vns[n]));
                    for(int n = 0; n < numNodes; n++) {
                        for (int a = 0; a < _pomdp._numA; a++) {
                            System.out.println("Q[node=" + n + "][action=" + a + "]: " + POMDPFlatMTJ.toString(_Qns[n][a]));
                        }
                    }
                }

                // Unlike solve, reaching epsilon stops here without tightening epsilon against lb.
                if(error <= epsilon)
                    stop = true;
                if(!stop && error * Math.pow(10., FSCParams.SIGNIFICANT_DIGITS+1) < maxV * (1-_pomdp._gamma)) {
                    stop = true;
                }
            }
            
            // Early stopping.
            if (checkBound && _vi_prune_lb && (numIterations > 5) && getBound(_pomdp._initBelief, 0) <= lb
            ||	checkBound && vi_early_stop 
                && numIterations > 0 && mostNegDeltaV < 0.
                && getBound(_pomdp._initBelief, 0) + _viMaxRatio * mostNegDeltaV / (1. - _pomdp._gamma) > lb) {
                // Leaves without counting this pass, in one of two cases. Either _vi_prune_lb is
                // set, more than five passes have run and the bound is already at most lb. Or
                // vi_early_stop is set and the bound, reduced by _viMaxRatio times the projected
                // remaining drop, still exceeds lb.
                break;
            }

            numIterations++;
        } while(!stop); // Bellman's equation

        // Undo the switch of _Vns and _prevVns if we are to keep them.
        if (numIterations == 1 && _initVns != null) {
            tmpVns = _prevVns; _prevVns = _initVns; _initVns = tmpVns;
        }

        if(verbose > 0)
            System.out.println("boundQMDP execution summary:\nnumber of iterations: "+numIterations+"\nfinal error: "+error);
    }

	

	/**
	 * Runs the same iteration as solveLPInit but returns nothing. It exits on the stop tests or on
	 * two lb-based early exits, and leaves the values in _Vns for the getBound methods.
	 */
	@Override
	public void solve(FSController _controller, double epsilon, int verbose, double lb, boolean vi_early_stop) throws Exception {
        // TODO: maybe make shared with solve1() and solvePS() and solveLPInit().

        int numNodes = _controller.getNumNodes();
        boolean checkBound = lb != Double.POSITIVE_INFINITY;

        // use previous policy state copy to initialise
        double[][] tmpVns = null;
        tmpVns = _prevVns; _prevVns = _Vns; _Vns = tmpVns;
        if (_initVns != null) { // it's good to start from initVns
            tmpVns = _prevVns; _prevVns = _initVns; _initVns = tmpVns;
        }
        
        double error = 0;
        int numIterations = 0;
        boolean stop = false;

        do {
            if (numIterations == 1 && _initVns != null) {
                // swap _initVns back with _prevVns
                tmpVns = _prevVns; _prevVns = _initVns; _initVns = tmpVns;
            }
            
            if (numIterations > 0) { // update prevVns with latest Vns values.
                tmpVns = _prevVns; _prevVns = _Vns; _Vns = tmpVns;
            }

            // Find max over all nodes to weight observation row for no-node.
            // spToMaxVInAllNodes = max_n' V[n',s'].
            for(int sp = 0; sp < _pomdp._numS; sp++){
                _spToMaxVInAllNodes[sp] = _prevVns[0][sp];
                for(int n = 1; n < numNodes; n++) {
                    double tmpV = _prevVns[n][sp];
                    if(_spToMaxVInAllNodes[sp] < tmpV)
                        _spToMaxVInAllNodes[sp] = tmpV;
                }
            }

            // alpha{a,n'} = \sum_o \gamma O{a,s',o} \tao{o,n'}.
            // Qn1{n',a,s} = max_{n} \sum_{s'} \sum_o T{s',a,s} O{a,s',o} b{s}|n \tao{o,n'} V{s,n'}.
            // Also: Qn1{n',a,s} = \sum_{s'} T{s',a,s} \alpha{a,n'} V{s,n'}.
            // V{s,n} = max_{a} Qn1{n',a,s}.

            for(int n = 0; n < numNodes; n++){
                if (_controller._node2action[n] == -1) {
                    for(int a = 0; a < _pomdp._numA; a++) {
                        Arrays.fill(_Qns[n][a], 0);
                        for (int o = 0; o < _pomdp._numObs; o++) {
                            int np = _controller._node2obs2node[n][o];
                            if (np == -1) { // -1 indicates "no node".
                                _pomdp._TORow[a][o].mult(_spToMaxVInAllNodes, _tmpTaoV);
                            } else {
                                _pomdp._TORow[a][o].mult(_prevVns[np], _tmpTaoV);
                            }
                            MDPUtils.add(_tmpTaoV, _Qns[n][a]);
                        }
                        
                        MDPUtils.scale(_Qns[n][a], _pomdp._gamma);

                        MDPUtils.add(_pomdp._R[a], _pomdp._nonZeroR[a], _Qns[n][a]);
                    } // end for all actions.
                } // end if(node does not have an associated action)
                else { // optimise only the Q-vector corresponding to the action.
                    int a = _controller._node2action[n];
                    Arrays.fill(_Qns[n][a], 0.);
                    
                    for (int o = 0; o < _pomdp._numObs; o++) { // \sum_o TORow[a,o] * V
                        int np = _controller._node2obs2node[n][o];
                        if (np == -1) { // -1 indicates "no node".
                            _pomdp._TORow[a][o].mult(_spToMaxVInAllNodes, _tmpTaoV);
                        } else {
                            _pomdp._TORow[a][o].mult(_prevVns[np], _tmpTaoV);
                        }
                        MDPUtils.add(_tmpTaoV, _Qns[n][a]);
                    }
                    
                    MDPUtils.scale(_Qns[n][a], _pomdp._gamma);
                    
                    MDPUtils.add(_pomdp._R[a], _pomdp._nonZeroR[a], _Qns[n][a]);
                }
            } // end for all nodes
            
            // Get max values in all nodes.
            for(int n = 0; n < numNodes; n++){
                for(int s = 0; s < _pomdp._numS; s++) {
                    double colmax;
                	
                	if(_controller._node2action[n] != -1) // don't maximise, as there's only one action in the options!!!
                		colmax = _Qns[n][_controller._node2action[n]][s];
                	else {
	                	colmax = Double.NEGATIVE_INFINITY;
	                		
	                    for(int a = 0; a < _pomdp._numA; a++){
	                        double val = _Qns[n][a][s];
	                        if(val > colmax)
	                            colmax = val;
	                    }
                	}
                	
                    _Vns[n][s] = colmax;
                }
            }

            // Compute this iteration's error.
            double mostNegDeltaV = Double.POSITIVE_INFINITY;
            // mostNegDeltaV starts at positive infinity, so the vi_early_stop exit can fire only
            // after a pass in which some value fell.
            if(numIterations > 0){
                error = Double.NEGATIVE_INFINITY;

                double maxV = 0;
                for(int n = 0; n < numNodes; n++){
                    for(int s = 0; s < _pomdp._numS; s++){
                        double Vs = _Vns[n][s];
                        double reduction = Vs - _prevVns[n][s];
                        double diff = Math.abs(reduction);
                        if (reduction < mostNegDeltaV) {
                            mostNegDeltaV = reduction;
                        }
                        if(diff > error)
                            error = diff;
                        double tmp = Math.abs(Vs);
                        if(maxV < tmp)
                            maxV = tmp;
                    }
                }

                if(verbose > 0) {
                    System.out.println("Bellman error: " + error + " after " + numIterations + " iterations.");
                    System.out.println("V-function: ");
                    for(int n = 0; n < numNodes; n++)
                        System.out.println("V[node="+n+"]:\n" + POMDPFlatMTJ.toString(_Vns[n]));
                    for(int n = 0; n < numNodes; n++) {
                        for (int a = 0; a < _pomdp._numA; a++) {
                            System.out.println("Q[node=" + n + "][action=" + a + "]: " + POMDPFlatMTJ.toString(_Qns[n][a]));
                        }
                    }
                }
                
                if(error <= epsilon){
                    stop = true;
                    
                    // If we have the lower bound, let's see if we can further lower the required epsilon.
                    if(lb != Double.POSITIVE_INFINITY) {
                        double ub = getBound(_pomdp._initBelief, 0);
                        double tolerance = MDPUtils.tolerance(ub, lb, _pomdp._gamma, FSCParams.SIGNIFICANT_DIGITS);
                        if (tolerance < epsilon && error > tolerance) {
                            epsilon = tolerance;
                            stop = false;
                        }
                    }
                }
                if(!stop && error * Math.pow(10., FSCParams.SIGNIFICANT_DIGITS+1) < maxV * (1-_pomdp._gamma))
                    stop = true;
            }
            // Early stopping.
            if (checkBound && _vi_prune_lb && (numIterations > 5) && getBound(_pomdp._initBelief, 0) <= lb) {
                // With _vi_prune_lb set, after more than five passes, a bound already at most lb
                // ends iteration; the pass is counted before leaving.
                numIterations++;
        		break;
        	}
            // With vi_early_stop set, leaves once the bound plus _viMaxRatio * mostNegDeltaV / (1
            // - gamma) still exceeds lb. For example, ub 10, ratio 0.5, drop -0.05 and gamma 0.9
            // give 10 - 0.25 = 9.75, which exceeds lb 9.
            if (checkBound && vi_early_stop 
        		&& numIterations > 0 && mostNegDeltaV < 0
        		&& getBound(_pomdp._initBelief, 0) + _viMaxRatio * mostNegDeltaV / (1. - _pomdp._gamma) > lb) {
        		numIterations++;
        		break;
        	} // end if

            numIterations++;
        } while(!stop); // Bellman's equation

        // Undo the switch of _Vns and _prevVns if we are to keep them.
        if (numIterations == 1 && _initVns != null) {
        	tmpVns = _prevVns; _prevVns = _initVns; _initVns = tmpVns;
        }

        if(verbose > 0)
            System.out.println("boundQMDP execution summary:\nnumber of iterations: "+numIterations+"\nfinal error: "+error);
	}


	@Override
	public IFSCBoundMTJ.PolicyState getVmaxPolicyState() {
		// Fills every node and state with computeRMax() / (1 - gamma), that reward discounted and
		// summed forever; for example, 1 with gamma 0.95 gives 20. No Q-vectors are included.
		double Vmax = _pomdp.computeRMax() / (1. - _pomdp._gamma);
		IFSCBoundMTJ.PolicyState res = new IFSCBoundMTJ.PolicyState();
		res._Vns = new double[_numNodes][];
		for (int i = 0; i < _numNodes; i++) {
			res._Vns[i] = new double[_pomdp._numS];
			for (int s = 0; s < _pomdp._numS; s++) {
				res._Vns[i][s] = Vmax;
			} // end for (all states)
		} // end for (all nodes)
		return res;
	}


	@Override
	public IFSCBoundMTJ.PolicyState getVminPolicyState() {
		// Same as getVmaxPolicyState but with computeRMin(); for example, -2 with gamma 0.9 gives
		// -20.
		double Vmin = _pomdp.computeRMin() / (1. - _pomdp._gamma);
		IFSCBoundMTJ.PolicyState res = new IFSCBoundMTJ.PolicyState();
		res._Vns = new double[_numNodes][];
		for (int i = 0; i < _numNodes; i++) {
			res._Vns[i] = new double[_pomdp._numS];
			for (int s = 0; s < _pomdp._numS; s++) {
				res._Vns[i][s] = Vmin;
			} // end for (all states)
		} // end for (all nodes)
		return res;
	}


	@Override
	public IFSCBoundMTJ.PolicyState getCopyOfPolicyState() {
		// Clones each node's value row so that later passes do not alter the snapshot; Q-vectors
		// are not copied.
		IFSCBoundMTJ.PolicyState res = new IFSCBoundMTJ.PolicyState();
		
		res._Vns = new double[_numNodes][];
		for (int i = 0; i < _numNodes; i++) {
			res._Vns[i] = _Vns[i].clone();
		} // end for (all nodes)
		
		return res;
	}

	@Override
	public IFSCBoundMTJ.PolicyState getCopyOfPolicyStateVOnly() {
		// Values are the only policy state kept here, so this returns the same copy.
		return getCopyOfPolicyState();
	} // end function getCopyOfPolicyStateVOnly


	@Override
	public void setInitFromPolicyState(IFSCBoundMTJ.PolicyState policyState) throws Exception {
		// Stores the array itself, not a copy. The solvers read it as the starting values of their
		// first pass, and null makes them start from the values left by the previous call. Its
		// rows must cover the controller's nodes and the model's states.
		if (policyState != null) {
			_initVns = policyState._Vns;
		}
		else {
			_initVns = null;
		}
	}
	
	@Override
	public void printPolicyState(IFSCBoundMTJ.PolicyState policyState) {
		printV(policyState._Vns, "Policy state:", _numNodes, -1., -1);
	} // end function printPolicyState

	
	/**
	 * Evaluates every action at every node, unlike solve, then takes each node's value from only
	 * its allowed actions. The loop condition also continues when numIterations is 1, so at least
	 * two passes run.
	 */
	@Override
	public void evaluate(FSController _controller, double epsilon, int verbose) {
        int numNodes = _controller.getNumNodes();

        double[][] tmpVns = null;

        double error = 0;
        int numIterations = 0;
        boolean stop = false;

        do {
            // Swapping at the top of each pass makes _prevVns the last pass's output. On the first
            // pass it holds whatever _Vns had before the call, since evaluate ignores _initVns.
            tmpVns = _prevVns;
            _prevVns = _Vns;
            _Vns = tmpVns; // switch these two pointers, as we'll be rewriting Vns with the current contents of _prevVns

            for(int n = 0; n < numNodes; n++)
                for(int sp = 0; sp < _pomdp._numS; sp++) {
                    // maxV depends only on sp; it values observation edges that lead to no node.
                    double maxV = _prevVns[0][sp];
                    for(int np = 1; np < numNodes; np++)
                        if(maxV < _prevVns[np][sp])
                            maxV = _prevVns[np][sp];
                    for(int o = 0; o < _pomdp._numObs; o++){
                        double val = maxV;
                        int cnp = _controller._node2obs2node[n][o];
                        if(cnp != -1) // -1 indicates "no node".
                            val = _prevVns[cnp][sp];
                        _node2M[n][sp][o] = val;
                    }
                }

            for(int n = 0; n < numNodes; n++){
                for(int a = 0; a < _pomdp._numA; a++){
                    for(int s = 0; s < _pomdp._numS; s++) {
                        // That row of _O[a] dotted with M[n][s] gives the observation-weighted
                        // successor value for state s.
                        _tmpBM[s] = _pomdp._O[a].getRow(s).dot(_node2M[n][s]); // TODO optimise
                    }

                    // TODO: calculate transpose from the very beginning.
                    double[] result = _Qns[n][a];
                    _pomdp._TRow[a].mult(_pomdp._gamma, _tmpBM, result);
                    
                    MDPUtils.add(_pomdp._R[a], _pomdp._nonZeroR[a], result);
                }
            }

            for(int n = 0; n < numNodes; n++){
                for(int s = 0; s < _pomdp._numS; s++) {
                    // maximise over all actions, unless the node has a fixed action, in which case select that action
                    double colmax = Double.NEGATIVE_INFINITY;
                    for(int a = 0; a < _pomdp._numA; a++){
                        // A fixed action limits the maximum to that one action, while a free node
                        // (-1) takes the best of all. Every Q row was rebuilt above, so improve
                        // can compare the fixed action's value against the others.
                        if(_controller._node2action[n] == -1 || _controller._node2action[n] == a) {
                            double val = _Qns[n][a][s];
                            if(val > colmax)
                                colmax = val;
                        }
                    }
                    _Vns[n][s] = colmax;
                }
            }

            error = Double.NEGATIVE_INFINITY;
            double maxV = 0;
            for(int n = 0; n < numNodes; n++){
                for(int s = 0; s < _pomdp._numS; s++){
                    double Vs = _Vns[n][s];
                    double diff = Math.abs(_prevVns[n][s] - Vs);
                    if(diff > error)
                        error = diff;
                    double tmp = Math.abs(Vs);
                    if(maxV < tmp)
                        maxV = tmp;
                }
            }

            if(verbose > 0) {
                System.out.println("Bellman error: " + error + " after " + numIterations + " iterations.");
                System.out.println("V-function: ");
                for(int n = 0; n < numNodes; n++)
                    System.out.println("V[node="+n+"]:\n" + POMDPFlatMTJ.toString(_Vns[n]));
                for(int n = 0; n < numNodes; n++) {
                    for (int a = 0; a < _pomdp._numA; a++) {
                        System.out.println("Q[node=" + n + "][action=" + a + "]: " + POMDPFlatMTJ.toString(_Qns[n][a]));
                    }
                }
            }

            if(error <= epsilon)
                stop = true;
            // Uses 10^SIGNIFICANT_DIGITS and <= here, one digit looser than the solvers'
            // 10^(SIGNIFICANT_DIGITS+1) with <.
            if(!stop && error * Math.pow(10., FSCParams.SIGNIFICANT_DIGITS) <= maxV * (1-_pomdp._gamma))
                stop = true;

            // Counting before the loop test makes a second pass mandatory: after pass one
            // numIterations is 1, which keeps the loop going even if stop was set against the
            // values held before the call.
            numIterations++;
        } while(!stop || numIterations == 1);

        if(verbose > 0)
            System.out.println("boundQMDP execution summary:\nnumber of iterations: "+numIterations+"\nfinal error: "+error);
	}
	
	@Override
	public double getBound(SparseVector beliefState) {
		// Maximum over all numNodes nodes of belief · V[n], rounded to
		// FSCParams.SIGNIFICANT_DIGITS. For example, belief (0.5, 0.5) with V[0] = (10, 20) and
		// V[1] = (18, 14) gives max(15, 16) = 16.
		double lb = beliefState.dot(_Vns[0]);
        for(int n = 1; n < _numNodes; n++){
            double tmp = beliefState.dot(_Vns[n]);
            if(lb < tmp)
                lb = tmp;
        }
        lb = CCommon.pruneToSignificantFigures(lb, FSCParams.SIGNIFICANT_DIGITS);
		return lb;
	}
    
	@Override
	public int getMaxBoundNode(SparseVector beliefState) {
		// Same scan as getBound(belief), without rounding, returning the index instead. Ties keep
		// the lower node, because only a strictly larger value replaces it.
		double lb = beliefState.dot(_Vns[0]);
		int node = 0;
        for(int n = 1; n < _numNodes; n++){
            double tmp = beliefState.dot(_Vns[n]);
            if(lb < tmp) {
                lb = tmp;
                node = n;
            }
        }
		return node;
	}

	@Override
	public int getBestAction(SparseVector beliefState,
			FSController controller, int node) throws Exception {
		// Picks the action whose Q-vector at this node has the largest dot product with the
		// belief, lowest index on ties; it reads _Qns as the last solve left it.
		double bestQ = beliefState.dot(_Qns[node][0]);
        int bestA = 0;
        for (int a = 1; a < _pomdp._numA; a++){
            double tmp = beliefState.dot(_Qns[node][a]);
        	if (tmp > bestQ) {
        		bestQ = tmp;
        		bestA = a;
        	}
        }
		return bestA;
	}
	
	@Override
	public double getBound(SparseVector beliefState, int node) {
		// Node-specific bound rounded to significant digits; the solvers compare this rounded
		// value with lb. getBoundExactValue below returns the same dot product unrounded.
		double lb = beliefState.dot(_Vns[node]);
        lb = CCommon.pruneToSignificantFigures(lb, FSCParams.SIGNIFICANT_DIGITS);
		return lb;
	}


	@Override
	public double getBoundExactValue(SparseVector beliefState, int node) {
		return beliefState.dot(_Vns[node]);
	} // end getBoundExactValue
	
    /**
     * Alternates evaluate and improve on a copy of the given controller until improve changes
     * nothing. Short-circuiting means n is incremented only while changes continue, which allows
     * at most 1001 passes.
     */
    public FSController BPI(FSController initFullController, double epsilon, int verbose) {
        FSController controller = new FSController(initFullController);
        boolean changed=false;
        int n = 0;
        do{
            evaluate(controller, epsilon, verbose);
            System.out.println("The lower bound is: " + getBound(_pomdp._initBelief));
            changed = improve(controller);
        } while(changed && n++ < 1000);

        return controller;
    }

    public boolean
    improve(FSController controller){
        boolean changed = false;
        // After evaluate, a free node's value equals its largest Q, so no action beats it; only
        // nodes with a fixed action can change. The loops run state, then node, then action, so a
        // node ends with the last action that beats its value at the last state where any does.
        // For example, if action 2 wins at state 0 and action 1 wins at state 3, action 1 remains.
        for(int s = 0; s < _pomdp._numS; s++){
            for(int n = 0; n < controller.getNumNodes(); n++){
                for(int a = 0; a < _pomdp._numA; a++){
                    if(_Qns[n][a][s] > _Vns[n][s]){
                        controller._node2action[n] = a;
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }
    
	@Override
	public boolean canBeImproved(FSController controller) {
		// Uses the same strict test as improve, but returns at the first Q that beats a node's
		// value instead of changing the controller.
		for(int s = 0; s < _pomdp._numS; s++){
            for(int n = 0; n < controller.getNumNodes(); n++){
                for(int a = 0; a < _pomdp._numA; a++){
                    if(_Qns[n][a][s] > _Vns[n][s]){
                    	return true;
                    }
                }
            }
        }
		return false;
	}

    public static void bpi_test(POMDPFlatMTJ pomdp) throws Exception {
        // epsilon shrinks as gamma grows: with gamma 0.95 it is 1e-6 * 0.05 / 1.9, about 2.6e-8.
        double epsilon = 0.000001 * (1 - pomdp._gamma) / (2 * pomdp._gamma);
        int numNodes = 9;
        // A 9-node controller, initialised by randomInit for the model's action count, is the
        // starting point for BPI.
        FSController random = new FSController(numNodes, pomdp._numObs);
        random.randomInit(pomdp._numA);

        FSCBoundQMDPMTJ bound = new FSCBoundQMDPMTJ(pomdp, numNodes);
        FSController bpicontroller = bound.BPI(random, epsilon, 0);
        System.out.println("V for the cross-product MDP: \n");
        for(int n = 0; n < bpicontroller.getNumNodes(); n++) {
            System.out.println("V[node=" + n + "]:\n" + POMDPFlatMTJ.toString(bound._Vns[n]));
        }
        System.out.println("The upper bound is: "+pomdp._initBelief.dot(bound._Vns[0]));

        // Writes the controller as a graph file in the temporary directory, labelled with
        // observation and action names; System.exit then ends the whole JVM.
        bpicontroller.print_dot("/tmp/bpi",pomdp._observationToName,pomdp._actionToName);

        System.exit(0);
    }

	public static void main(String[] args) throws Exception {

		System.out.println("\nStarted...\n");

		// Loads a model from a fixed local file path; the second argument is passed to the
		// POMDPFlatMTJ constructor as given.
		POMDPFlatMTJ pomdp = new POMDPFlatMTJ("/home/exampleuser/_data/Cassandra_POMDPs/modified/tiger.75.POMDP", 0);
		
		System.out.println(pomdp.toString());
		
		ValueIterationMTJ vi = new ValueIterationMTJ();
		double epsilon = 0.000001 * (1 - pomdp._gamma) / (2 * pomdp._gamma);
		// Solves the model with plain value iteration at the same epsilon before the controller
		// bounds are computed.
		vi.solve(pomdp, epsilon, 0);
		
		FSController controller = new FSController(4, pomdp._numObs);
		FSCBoundQMDPMTJ boundQMDP = new FSCBoundQMDPMTJ(pomdp, 4);
		// Solves with lb at positive infinity and vi_early_stop false, so only the convergence
		// tests can stop it. solve1 then runs on the same object, starting from the values solve
		// left.
		boundQMDP.solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
		System.out.println("The upper bound is: "+pomdp._initBelief.dot(boundQMDP._Vns[0]));
		boundQMDP.solve1(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
		System.out.println("The upper bound is: "+pomdp._initBelief.dot(boundQMDP._Vns[0]));

        FSCBoundQMDPMTJ boundQMDP2 = new FSCBoundQMDPMTJ(pomdp, 4);
        // Fixing two node actions and three observation edges changes the same controller object;
        // boundQMDP was already solved before these changes, and boundQMDP2 starts from zeros.
        controller._node2action[0] = 0;
        controller._node2action[3] = 1;
        controller._node2obs2node[0][0] = 1;
        controller._node2obs2node[0][1] = 3;
        controller._node2obs2node[3][1] = 2;
        boundQMDP2.solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
        System.out.println("The upper bound is: "+pomdp._initBelief.dot(boundQMDP2._Vns[0]));
        boundQMDP2.solve1(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
        System.out.println("The upper bound is: "+pomdp._initBelief.dot(boundQMDP2._Vns[0]));
        
        for (int n = 0; n < controller.getNumNodes(); n++) {
        	for (int s = 0; s < pomdp._numS; s++) {
        		// Each value of the constrained controller must be no higher than the first
        		// controller's; otherwise an exception names the node and state.
        		if (boundQMDP._Vns[n][s] < boundQMDP2._Vns[n][s]) {
                	throw new Exception("new values should be lower in node " + n + " state " + s);
                }
        	} // end for (all states)
        } // end for (all nodes)
		
        System.out.println("new values seem to be OK, i.e., they are lower then those of an unrestricted controller");
		controller.print_dot("/tmp/c2", pomdp._observationToName, pomdp._actionToName);

		FSCBoundQMDPMTJ bound3 = new FSCBoundQMDPMTJ(pomdp, 5);
        // greedyController, from the superclass, builds a 5-node controller that both solvers then
        // bound in turn.
        FSController greedy = bound3.greedyController(5, epsilon);
        bound3.solve(greedy, epsilon, 0, Double.POSITIVE_INFINITY, false);
        System.out.println("bound = "+bound3.getBound(pomdp._initBelief));

        bound3.solve1(greedy, epsilon, 0, Double.POSITIVE_INFINITY, false);
        System.out.println("bound = "+bound3.getBound(pomdp._initBelief));

        greedy.print_dot("/tmp/greedyqmdp",pomdp._observationToName,pomdp._actionToName);
    }
}
