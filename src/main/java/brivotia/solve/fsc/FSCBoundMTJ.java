/*
 * Abstract base for bound solvers over a flat POMDP that builds and improves finite-state
 * controllers by trial and error. Each candidate change to a node's action or successor is written
 * into the controller, evaluated by calling solve and then reading getBound at the initial belief,
 * and kept only if that value is strictly higher. greedyController assigns all node actions first
 * and then all successor links. glsController repeats whole passes of single-entry changes until a
 * pass finds nothing better. getBound must always follow solve so that it reflects the controller
 * as just modified.
 */
package brivotia.solve.fsc;

import java.text.DecimalFormat;

import brivotia.common.POMDPFlatMTJ;

public abstract class FSCBoundMTJ 
        implements IFSCBoundMTJ {

    public static double _viMaxRatio = 1.5;
    /**
     * Must be set before any controller search, which reads its action, observation and state
     * counts and its initial belief.
     */
    POMDPFlatMTJ _pomdp;
    public double [][][] _Qns;
    public double [][][] _initQns;
    public double [][] _initVns;
    public boolean _vi_prune_lb;


    public void setInitQns(double [][][] initQns){
        _initQns = initQns;
    }

    public void setInitVns(double [][] initVns){
        _initVns = initVns;
    }

    public void setViPruneLB(boolean val){
        _vi_prune_lb = val;
    }

    /**
     * Fixes node actions one node at a time, then successor links one entry at a time, while all
     * later entries keep the controller's starting values. This costs numNodes*numA +
     * numNodes*numObs*numNodes solve calls; for example, 3 nodes, 4 actions and 2 observations
     * need 12 + 18 = 30 calls.
     */
    public FSController greedyController(int  numNodes, double epsilon) throws Exception{
        FSController controller = new FSController(numNodes, _pomdp._numObs);

        for(int n = 0; n < numNodes; n++){
            int bestA =0;
            // Action 0 is solved first so that max starts from a real bound rather than a
            // sentinel.
            controller._node2action[n] = bestA;
            solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
            double max = getBound(_pomdp._initBelief);
            for(int a = 1; a < _pomdp._numA; a++){
                controller._node2action[n] = a;
                solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
                double curr = getBound(_pomdp._initBelief);
                // The comparison is strict, so on a tie the lowest index tried wins.
                if(curr > max){
                    bestA = a;
                    max = curr;
                }
            }

            // The loop leaves the last action tried in place, so the winner is written back.
            controller._node2action[n] = bestA;
        }

        for(int n = 0; n < numNodes; n++){
            for(int o = 0; o < _pomdp._numObs; o++){

                int bestnp = 0;
                controller._node2obs2node[n][o] = bestnp;
                solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
                double max = getBound(_pomdp._initBelief);

                for(int np = 1; np < numNodes; np++){
                    controller._node2obs2node[n][o] = np;
                    solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
                    double curr = getBound(_pomdp._initBelief);
                    if(curr > max){
                        bestnp = np;
                        max = curr;
                    }
                }

                controller._node2obs2node[n][o] = bestnp;
            }
        }

        return controller;
    }

    /**
     * Hill-climbing that tries every alternative action per node and every alternative successor
     * per node and observation. maxBound carries across all entries in a pass, so each change must
     * beat every change accepted so far. The search stops after a pass with no strict gain.
     */
    public void glsController(FSController controller, double epsilon, int verbose) throws Exception {
        int numNodes = controller.getNumNodes();

        boolean improved;
        int numIterations =0;

        do{
            // The counter only advances under verbose > 1 and is used only for this printout.
            if(verbose > 1){
                System.out.println("iteration " + numIterations + " started ...");
                numIterations++;
            }

            improved = false;
            // The baseline is the bound of the controller as it stands at the start of the pass.
            solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
            double maxBound = getBound(_pomdp._initBelief);

            for(int n = 0; n < numNodes; n++){
                int currA = controller._node2action[n];
                int maxA = -1;
                for(int a = 0; a < _pomdp._numA; a++){
                    if(a != currA){
                        controller._node2action[n] = a;
                        solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
                        double tmpBound = getBound(_pomdp._initBelief);
                        if(verbose > 1){
                            System.out.println("a=" + a + " bound=" + tmpBound);
                        }
                        if(tmpBound > maxBound){
                            if(verbose > 0){
                                System.out.println("GLS improves the bound from " + maxBound + " to " + tmpBound + " using action " + a);
                            }
                            maxBound = tmpBound;
                            maxA = a;
                            improved = true;
                        }
                    }
                }

                // The trial loop leaves the last tried action in the controller, so this restores
                // either the original action or the best one.
                if(maxA == -1){
                    controller._node2action[n] = currA;
                }else{
                    controller._node2action[n] = maxA;
                }
            }

            for(int n = 0; n < numNodes; n++){
                for(int o = 0; o < _pomdp._numObs; o++){
                    int currNP = controller._node2obs2node[n][o];
                    int maxNP = -1;
                    for(int np = 0; np < numNodes; np++){
                        if(np != currNP){
                            controller._node2obs2node[n][o] = np;
                            solve(controller, epsilon, 0, Double.POSITIVE_INFINITY, false);
                            double tmpBound = getBound(_pomdp._initBelief);
                            if(verbose > 1){
                                System.out.println("n'=" + np + " bound=" + tmpBound);
                            }
                            if(tmpBound > maxBound){
                                if(verbose > 0){
                                    System.out.println("GLS improves the bound from " + maxBound + " to " + tmpBound + " using observation " + o);
                                }
                                maxBound = tmpBound;
                                maxNP = np;
                                improved = true;
                            }
                        }
                    }

                    // Same restore as for actions: either the original successor or the improving
                    // one.
                    if(maxNP == -1){
                        controller._node2obs2node[n][o] = currNP;
                    }else{
                        controller._node2obs2node[n][o] = maxNP;
                    }
                }
            }

        } while(improved);

    }

    /**
     * Prints one value per node and state from Vns[node][state]. Passing -1 for error or
     * numIterations omits that field. The "#.#######" format keeps at most seven decimals and
     * drops trailing zeros, so 0.5 prints "0.5" and 1/3 prints "0.3333333".
     */
    public void printV(double [][] Vns, String msg, int numNodes, double error, int numIterations){
        DecimalFormat df = new DecimalFormat("#.#######");

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(msg + " ");

        if(error != -1){
            stringBuffer.append("error=" + df.format(error) + ", ");
        }

        if(numIterations != -1){
            stringBuffer.append("num iterations=" + numIterations);
        }

        System.out.println(stringBuffer.toString());

        for(int n = 0; n < numNodes; n++){
            for(int s = 0; s < _pomdp._numS; s++){
                System.out.println("V[node=" + n + ",s=" + s + "]=" + df.format(Vns[n][s]));
            }
        }
    }


}
