/*
 * Stores a stochastic finite-state controller as dense tables: per node a distribution over
 * actions, and per node, observation and action a distribution over next nodes, plus optional
 * witness beliefs and merged-witness lists indexed by node. swapNodes, compress and removeNodes
 * renumber nodes by moving whole rows together with the matching next-node columns, so all tables
 * keep one node order. removeNodes passes every next-node row through FSStochController.redirect
 * for each removed node, then hands the surviving nodes to compress.
 */
package brivotia.solve.fsc;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.LinkedList;

import no.uib.cipr.matrix.sparse.SparseVector;

public class FSStochControllerExt extends FSController {

    public double[][] _node2aPDF; // [n][a]: P(a|n)
    public double[][][][] _node2obs2act2nPDF; // [n][o][a][n']: P(n'|n,o,a)
    /**
     * The two witness arrays stay null unless a caller sets them, and swapNodes and compress touch
     * them only when they are non-null.
     */
    public SparseVector[] _node2witness; // optional witness belief of each node
    public LinkedList<SparseVector>[] _node2mergedWitnesses; // optional witnesses merged into each node

    /**
     * Every probability starts at zero, so checkControllerPDFs throws until the caller fills in
     * each action row and the next-node rows of the actions used.
     */
    public FSStochControllerExt(int numNodes, int numObs, int numActions) {
        super();
        _node2aPDF = new double[numNodes][numActions];
        _node2obs2act2nPDF = new double[numNodes][numObs][numActions][numNodes];
    }

    @Override
    public int getNumNodes() {
        return _node2aPDF.length;
    }

    @Override
    public int getNumObs() {
        // Reads the size from node 0, so the controller must have at least one node.
        return _node2obs2act2nPDF[0].length;
    }

    private int getNumActions() {
        return _node2aPDF[0].length;
    }

    public void checkControllerPDFs() throws Exception {
        for( int n = 0; n < getNumNodes(); n++ ) {
            double sum = 0.0;
            for( double p : _node2aPDF[n] )
                sum += p;
            // Sums may miss 1.0 by up to FSStochController.PDF_TOLERANCE to allow for rounding.
            if( Math.abs(sum - 1.0) > FSStochController.PDF_TOLERANCE )
                throw new Exception("the action distribution of node " + n + " sums to " + sum);

            // only the actions the node may take need next-node distributions
            for( int a = 0; a < getNumActions(); a++ ) {
                // Example: with P(a|n) = (0.5, 0.5, 0), the rows of action 2 may be all zero
                // without failing the check.
                if( _node2aPDF[n][a] <= 0 )
                    continue;

                for( int o = 0; o < getNumObs(); o++ ) {
                    sum = 0.0;
                    for( double p : _node2obs2act2nPDF[n][o][a] )
                        sum += p;
                    if( Math.abs(sum - 1.0) > FSStochController.PDF_TOLERANCE )
                        throw new Exception("the next-node distribution of node " + n + ", observation " + o + ", action " + a + " sums to " + sum);
                }
            }
        }
    }

    @Override
    public void swapNodes(int node1, int node2) {
        if( node1 == node2 )
            return;

        // swap actions
        double[] tmp = _node2aPDF[node1];
        _node2aPDF[node1] = _node2aPDF[node2];
        _node2aPDF[node2] = tmp;

        // swap posterior edges
        double[][][] tmp2 = _node2obs2act2nPDF[node1];
        _node2obs2act2nPDF[node1] = _node2obs2act2nPDF[node2];
        _node2obs2act2nPDF[node2] = tmp2;

        // swap witnesses
        if( _node2witness != null ) {
            SparseVector tmp3 = _node2witness[node1];
            _node2witness[node1] = _node2witness[node2];
            _node2witness[node2] = tmp3;
        }

        if( _node2mergedWitnesses != null ) {
            LinkedList<SparseVector> tmp4 = _node2mergedWitnesses[node1];
            _node2mergedWitnesses[node1] = _node2mergedWitnesses[node2];
            _node2mergedWitnesses[node2] = tmp4;
        }

        // swap anterior edges
        for( int n = 0; n < getNumNodes(); n++ )
            for( int o = 0; o < getNumObs(); o++ )
                for( int a = 0; a < getNumActions(); a++ ) {
                    // Runs over every row, including the two rows just swapped, so the entries for
                    // node1 and node2 trade places everywhere and edges into a node follow it to
                    // its new index.
                    double[] nPDF = _node2obs2act2nPDF[n][o][a];
                    double p = nPDF[node1];
                    nPDF[node1] = nPDF[node2];
                    nPDF[node2] = p;
                }
    }

    @Override
    public void compress(TIntSet nodes) throws Exception {
        int[] kept = nodes.toArray();
        // Sorting keeps the old relative order: keeping {4, 0, 2} gives kept = [0, 2, 4], so old
        // node 4 becomes node 2.
        Arrays.sort(kept);

        int numObs = getNumObs();
        int numActions = getNumActions();

        double[][] newNode2aPDF = new double[kept.length][];
        double[][][][] newNode2obs2act2nPDF = new double[kept.length][numObs][numActions][];

        // transfer the ones that remain, dropping the columns of the others
        for( int n = 0; n < kept.length; n++ ) {
            // The old action row is shared, not copied.
            newNode2aPDF[n] = _node2aPDF[kept[n]];
            // Each next-node row is rebuilt by FSStochController.project over the sorted kept
            // indices.
            for( int o = 0; o < numObs; o++ )
                for( int a = 0; a < numActions; a++ )
                    newNode2obs2act2nPDF[n][o][a] = FSStochController.project(_node2obs2act2nPDF[kept[n]][o][a], kept);
        }

        if( _node2witness != null ) {
            SparseVector[] newNode2witness = new SparseVector[kept.length];
            for( int n = 0; n < kept.length; n++ )
                newNode2witness[n] = _node2witness[kept[n]];
            _node2witness = newNode2witness;
        }

        if( _node2mergedWitnesses != null ) {
            LinkedList<SparseVector>[] newNode2mergedWitnesses = new LinkedList[kept.length];
            for( int n = 0; n < kept.length; n++ )
                newNode2mergedWitnesses[n] = _node2mergedWitnesses[kept[n]];
            _node2mergedWitnesses = newNode2mergedWitnesses;
        }

        // The old tables are read by old index in the loops above, so they are replaced only at
        // the end.
        _node2aPDF = newNode2aPDF;
        _node2obs2act2nPDF = newNode2obs2act2nPDF;
    }

    @Override
    public void removeNodes(TIntObjectMap<double[]> removedNodes) throws Exception {
        int numNodes = getNumNodes();
        // The map's values are the per-node arrays passed to redirectWeights.
        int[] removed = removedNodes.keys();
        Arrays.sort(removed);

        // redirect the incoming edges of each removed node, in increasing order
        boolean[] done = new boolean[numNodes];
        // The loop visits removed nodes in increasing order, and done records which of them were
        // already handled when redirectWeights is called for the next one.
        for( int r : removed ) {
            double[] w = FSStochController.redirectWeights(r, removedNodes.get(r), done);

            // The rows of every node, removed ones included, go through redirect for r.
            for( int n = 0; n < numNodes; n++ )
                for( int o = 0; o < getNumObs(); o++ )
                    for( int a = 0; a < getNumActions(); a++ )
                        FSStochController.redirect(_node2obs2act2nPDF[n][o][a], r, w);

            done[r] = true;
        }

        // drop the removed nodes and renumber the rest
        TIntSet kept = new TIntHashSet(FSStochController.keptNodes(numNodes, done));
        // compress then renumbers the kept nodes in increasing order of their old index.
        compress(kept);
    }
}
