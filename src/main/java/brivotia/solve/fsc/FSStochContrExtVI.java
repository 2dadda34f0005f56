/*
 * Evaluates a stochastic controller whose next node may depend on the action taken as well as on
 * the node and the observation. It sweeps repeatedly over the node-by-state values until the
 * largest change in one sweep drops below _epsilon. The caller must set _pomdp and _epsilon before
 * solve(), and the controller must have the node count given to the constructor. _node2stateV
 * keeps its values between calls, so a new solve starts from the last result.
 */
package brivotia.solve.fsc;

import java.util.Arrays;

import brivotia.common.POMDPFlatMTJ;

public class FSStochContrExtVI {

    public POMDPFlatMTJ _pomdp;
    public double _epsilon;
    public double[][] _node2stateV; // [n][s]: the value of the controller from node n and state s

    // temp working instances
    private double[][] _newNode2stateV;
    private double[] _tmpNextV;
    private double[] _tmpVo;

    /**
     * All value arrays start at zero, so the first sweep yields the expected immediate reward.
     */
    public FSStochContrExtVI(int numNodes, int numS) {
        _node2stateV = new double[numNodes][numS];
        _newNode2stateV = new double[numNodes][numS];
        _tmpNextV = new double[numS];
        _tmpVo = new double[numS];
    }

    // policy evaluation of the controller in the cross-product MDP
    public void solve(FSStochControllerExt c, int verbose, boolean prnt) throws Exception {
        int numNodes = c.getNumNodes();
        int numS = _pomdp._numS;

        int iter = 0;
        double error;

        do {
            error = 0;
            iter++;

            for( int n = 0; n < numNodes; n++ ) {
                double[] newV = _newNode2stateV[n];
                // Each sweep reads only _node2stateV and writes into the new arrays, so the order
                // in which nodes are visited does not change the result.
                Arrays.fill(newV, 0.0);

                for( int a = 0; a < _pomdp._numA; a++ ) {
                    double pa = c._node2aPDF[n][a];
                    if( pa == 0 )
                        continue;

                    // immediate reward
                    for( int s = 0; s < numS; s++ )
                        newV[s] += pa * _pomdp._R[a][s];

                    // For each o, V(n,s) gains gamma * P(a|n) * sum_s' T(s,a,s')O(a,s',o) * sum_n'
                    // P(n'|n,o,a) V(n',s'). With P(a|n) = 0.5, gamma = 0.95 and an expected next
                    // value of 10, the term adds 4.75.
                    for( int o = 0; o < _pomdp._numObs; o++ ) {
                        // the next value: sum_n' P(n'|n,o,a) V(n',s')
                        Arrays.fill(_tmpNextV, 0.0);
                        boolean any = false;
                        for( int np = 0; np < numNodes; np++ ) {
                            double pn = c._node2obs2act2nPDF[n][o][a][np];
                            if( pn == 0 )
                                continue;
                            any = true;
                            double[] V = _node2stateV[np];
                            for( int s = 0; s < numS; s++ )
                                _tmpNextV[s] += pn * V[s];
                        }
                        // No successor for this (n,o,a) means the term would be zero, so the
                        // matrix product is skipped.
                        if( !any )
                            continue;

                        // gamma sum_s' T(s,a,s')O(a,s',o) nextV(s')
                        _pomdp._TORow[a][o].mult(_tmpNextV, _tmpVo);
                        for( int s = 0; s < numS; s++ )
                            newV[s] += _pomdp._gamma * pa * _tmpVo[s];
                    }
                }
            }

            for( int n = 0; n < numNodes; n++ ) {
                for( int s = 0; s < numS; s++ ) {
                    double diff = Math.abs(_newNode2stateV[n][s] - _node2stateV[n][s]);
                    if( diff > error )
                        error = diff;
                }
                // error is the largest change over all nodes and states; the loop repeats while it
                // is at least _epsilon.
                System.arraycopy(_newNode2stateV[n], 0, _node2stateV[n], 0, numS);
            }

            if( verbose > 0 )
                System.out.println("Stoch FSC VI iteration " + iter + ", Bellman error=" + error);
        } while( error >= _epsilon );

        // With prnt, the state values of each node are printed, one line per node.
        if( prnt ) {
            for( int n = 0; n < numNodes; n++ )
                System.out.print("V[node=" + n + "]: " + POMDPFlatMTJ.toString(_node2stateV[n]));
        }
    }
}
