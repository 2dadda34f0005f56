package brivotia.solve.fsc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mgjcommon.PairIntInt;

import brivotia.common.POMDPFlatMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

public class FSCOccupancy {

    public SparseVector [] _node2occupancy;
    public POMDPFlatMTJ _pomdp;
    public int  _numNodes;
    public FSController _fakeController;
    public List<PairIntInt> [] _nodes2predecessors;
    public SparseVector _tmpNext;
    public SparseVector _tmpNextOccupancy;
    public SparseVector _tmpErrorEval;

    public FSCOccupancy(POMDPFlatMTJ pomdp, int numNodes){
        _pomdp = pomdp;
        _numNodes = numNodes;
        _node2occupancy = new SparseVector[_numNodes];
        _nodes2predecessors = new List[_numNodes];
        for(int n = 0; n < _numNodes; n++){
            _nodes2predecessors[n] = new LinkedList<>();
        }

        for(int n = 0; n < _numNodes; n++){
            // Before the first solve, every node starts with the initial belief, so the first
            // fill-in choices are made at that belief.
            _node2occupancy[n] = _pomdp._initBelief.copy();
        }

        _fakeController = new FSController(_numNodes, _pomdp._numObs);
        _tmpNext = new SparseVector(_pomdp._numS);
        _tmpNextOccupancy = new SparseVector(_pomdp._numS);
        _tmpErrorEval = new SparseVector(_pomdp._numS);
    }

    public SparseVector [] solve(FSController controller, IFSCBoundMTJ bound, double precision) throws Exception {
        for(int n =0; n < _numNodes; n++){
            // -1 marks an unassigned controller entry; it is resolved from this node's previous
            // occupancy.
            if(controller._node2action[n] == -1){
                _fakeController._node2action[n] = bound.getBestAction(_node2occupancy[n], controller, n);
            }else{
                _fakeController._node2action[n] = -1;
            }

            for(int o =0; o < _pomdp._numObs; o++){
                if(controller._node2obs2node[n][o] == -1){
                    _fakeController._node2obs2node[n][o] = bound.getMaxBoundNode(_node2occupancy[n]);
                }else{
                    _fakeController._node2obs2node[n][o] = -1;
                }
            }

            // Predecessors are rebuilt on each call because the controller or the fill-in choices
            // may have changed.
            _nodes2predecessors[n].clear();
        }

        for(int n = 0; n < _numNodes; n++){
            for(int o =0; o < _pomdp._numObs; o++){
                if(controller._node2obs2node[n][o] != -1){
                    _nodes2predecessors[controller._node2obs2node[n][o]].add(new PairIntInt(n, o));
                }else if(_fakeController._node2obs2node[n][o] != -1){
                    _nodes2predecessors[_fakeController._node2obs2node[n][o]].add(new PairIntInt(n, o));
                }
            }
        }

        for(int n = 0; n < _numNodes; n++){
            // Zeroed only after the fill-in choices have read the old values; the iteration starts
            // from zero mass.
            _node2occupancy[n].zero();
        }

        int numIter = 0;

        double error;

        // iterate the discounted occupancy of each node until it converges or 50 iterations pass
        do{
            int a;
            int o;
            int n;
            int np;

            error = 0;
            numIter++;
            for(np =0; np < _numNodes; np++){
                // Only node 0 receives the initial belief, which makes it the start node.
                if(np == 0){
                    _tmpNextOccupancy.set(_pomdp._initBelief);
                }else{
                    _tmpNextOccupancy.zero();
                }

                Iterator<PairIntInt> iter = _nodes2predecessors[np].iterator();
                while(iter.hasNext()){
                    PairIntInt p = iter.next();
                    n = p.first;
                    o = p.second;
                    a = controller._node2action[n];
                    if(a == -1){
                        a = _fakeController._node2action[n];
                    }
                    // transMult writes the transposed product of the action-observation matrix
                    // with node n's occupancy into _tmpNext, pushing that mass one step forward.
                    _pomdp._TO[a][o].transMult(_node2occupancy[n], _tmpNext);
                    _tmpNextOccupancy.add(_pomdp._gamma, _tmpNext);
                }

                _tmpErrorEval.setUsed(_node2occupancy[np]);

                _tmpErrorEval.add(-1, _tmpNextOccupancy);

                // The largest absolute entry of old minus new is the sweep's max-norm change. For
                // example, differences {0.2, -0.5} give 0.5.
                double tmp = Math.max(Math.abs(_tmpErrorEval.max()), Math.abs(_tmpErrorEval.min()));
                if(tmp > error){
                    error = tmp;
                }

                // The update is in place, so nodes later in the same sweep already use this new
                // value.
                _node2occupancy[np].set(_tmpNextOccupancy);
            }
        } while(error > precision && numIter < 50);

        return _node2occupancy;
    }

}
