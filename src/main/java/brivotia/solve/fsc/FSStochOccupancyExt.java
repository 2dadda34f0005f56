/*
 * Computes, for a stochastic controller, an occupancy per node: a vector over states that
 * accumulates the probability, optionally discounted, of being in that node and state, starting
 * from node 0 with the initial belief. solve repeats a fixed-point sweep that pushes each node's
 * occupancy through the controller's action and next-node tables and the POMDP's per action and
 * observation matrices, and it reuses scratch vectors held in the fields.
 */
package brivotia.solve.fsc;

import brivotia.common.POMDPFlatMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

public class FSStochOccupancyExt {

    public SparseVector [] _node2occupancy;
    public POMDPFlatMTJ _pomdp;
    public int  _numNodes;
    public SparseVector [] _tmpNextOccupancy;
    public SparseVector _tmpNext;
    public SparseVector _tmpErrorEval;

    /**
     * The occupancies start as copies of the initial belief, but solve zeroes them before use; the
     * other vectors are scratch space sized to the state count.
     */
    public FSStochOccupancyExt(POMDPFlatMTJ pomdp, int numNodes){
        _pomdp = pomdp;
        _numNodes = numNodes;
        _node2occupancy = new SparseVector[_numNodes];
        _tmpNextOccupancy = new SparseVector[_numNodes];

        for(int n = 0; n < _numNodes; n++){
            _node2occupancy[n] = _pomdp._initBelief.copy();
            _tmpNextOccupancy[n] = new SparseVector(_pomdp._numS);
        }

        _tmpNext = new SparseVector(_pomdp._numS);
        _tmpErrorEval = new SparseVector(_pomdp._numS);
    }

    /**
     * Returns this object's own arrays, so a later call overwrites the result.
     */
    public SparseVector [] solve(FSStochControllerExt controller, boolean discount, boolean verbose, double precision) throws Exception {
        double g = discount ? _pomdp._gamma : 1.0;

        for(int n = 0; n < _numNodes; n++){
            _node2occupancy[n].zero();
        }

        // Example: one node that loops to itself with gamma 0.75 and matrices that keep mass gives
        // mass 1 after sweep 1, then 1.75, tending to 1/(1-0.75) = 4; with discount off g is 1,
        // such mass grows by 1 each sweep, and the loop ends at 50.
        int numIter = 0;

        double error;

        // iterate the (discounted) occupancy of each node until it converges or 50 iterations pass
        do{
            error = 0;
            numIter++;

            // Each sweep seeds node 0 with the initial belief, so after k sweeps the occupancies
            // cover the first k steps.
            for(int np = 0; np < _numNodes; np++){
                if(np == 0){
                    _tmpNextOccupancy[np].set(_pomdp._initBelief);
                }else{
                    _tmpNextOccupancy[np].zero();
                }
            }

            // push the occupancy of each node through each action and observation to the next nodes
            for(int n = 0; n < _numNodes; n++){
                for(int a = 0; a < _pomdp._numA; a++){
                    double pa = controller._node2aPDF[n][a];
                    if(pa == 0){
                        continue;
                    }

                    for(int o = 0; o < _pomdp._numObs; o++){
                        double[] nPDF = controller._node2obs2act2nPDF[n][o][a];
                        boolean computed = false;

                        for(int np = 0; np < _numNodes; np++){
                            if(nPDF[np] == 0){
                                continue;
                            }
                            // The product is computed at most once per node, action and
                            // observation, and only when some next node has positive probability.
                            if(!computed){
                                // MTJ's transMult overwrites _tmpNext with the transposed matrix
                                // times the occupancy, which carries the mass forward one step.
                                _pomdp._TO[a][o].transMult(_node2occupancy[n], _tmpNext);
                                computed = true;
                            }
                            _tmpNextOccupancy[np].add(g * pa * nPDF[np], _tmpNext);
                        }
                    }
                }
            }

            for(int np = 0; np < _numNodes; np++){
                _tmpErrorEval.set(_node2occupancy[np]);

                _tmpErrorEval.add(-1, _tmpNextOccupancy[np]);

                // The largest absolute entry of the difference, so error ends up as the largest
                // change over all nodes and states.
                double tmp = Math.max(Math.abs(_tmpErrorEval.max()), Math.abs(_tmpErrorEval.min()));
                if(tmp > error){
                    error = tmp;
                }

                _node2occupancy[np].set(_tmpNextOccupancy[np]);
            }
        } while(error > precision && numIter < 50);

        if(verbose){
            System.out.println("Stoch FSC occupancy done in " + numIter + " iterations, error=" + error);
        }

        return _node2occupancy;
    }

}
