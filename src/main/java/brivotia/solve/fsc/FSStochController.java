/*
 * Holds a stochastic finite-state controller as per-node action distributions and per-node,
 * per-observation next-node distributions, and implements node swapping, node removal, saving and
 * dot export on them. The numbers of nodes, observations and actions are read off the array
 * shapes, so they change only when removeNodes replaces the arrays. removeNodes moves the
 * probability aimed at a removed node onto other nodes, which keeps each row's sum as it was, and
 * checkControllerPDFs can then confirm the sums.
 */
package brivotia.solve.fsc;

import gnu.trove.map.TIntObjectMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;

public class FSStochController extends FSController {

    public double[][] _node2aPDF; // [n][a]: P(a|n)
    public double[][][] _node2obs2nPDF; // [n][o][n']: P(n'|n,o)

    // tolerance used when checking that the distributions sum to 1
    static final double PDF_TOLERANCE = 1e-6;

    /**
     * All probabilities start at 0; they must be filled in before checkControllerPDFs can pass.
     */
    public FSStochController(int numNodes, int numObs, int numActions) {
        super();
        _node2aPDF = new double[numNodes][numActions];
        _node2obs2nPDF = new double[numNodes][numObs][numNodes];
    }

    @Override
    public int getNumNodes() {
        return _node2aPDF.length;
    }

    /**
     * Read from node 0's row, so this needs at least one node.
     */
    @Override
    public int getNumObs() {
        return _node2obs2nPDF[0].length;
    }

    private int getNumActions() {
        return _node2aPDF[0].length;
    }

    /**
     * Throws on the first distribution whose sum is more than PDF_TOLERANCE away from 1: a row
     * summing to 0.9999995 passes, and one summing to 0.99999 fails.
     */
    public void checkControllerPDFs() throws Exception {
        for( int n = 0; n < getNumNodes(); n++ ) {
            double sum = 0.0;
            for( double p : _node2aPDF[n] )
                sum += p;
            if( Math.abs(sum - 1.0) > PDF_TOLERANCE )
                throw new Exception("the action distribution of node " + n + " sums to " + sum);

            for( int o = 0; o < getNumObs(); o++ ) {
                sum = 0.0;
                for( double p : _node2obs2nPDF[n][o] )
                    sum += p;
                if( Math.abs(sum - 1.0) > PDF_TOLERANCE )
                    throw new Exception("the next-node distribution of node " + n + ", observation " + o + " sums to " + sum);
            }
        }
    }

    /**
     * Renumbers two nodes. Their rows are exchanged and then, in every row, the two target
     * columns, so each edge still reaches the same node under its new number. If node 0 goes to
     * node 1 with probability 1, after swapping 0 and 1, node 1 goes to node 0.
     */
    @Override
    public void swapNodes(int node1, int node2) {
        if( node1 == node2 )
            return;

        // swap actions
        double[] tmp = _node2aPDF[node1];
        _node2aPDF[node1] = _node2aPDF[node2];
        _node2aPDF[node2] = tmp;

        // swap posterior edges
        double[][] tmp2 = _node2obs2nPDF[node1];
        _node2obs2nPDF[node1] = _node2obs2nPDF[node2];
        _node2obs2nPDF[node2] = tmp2;

        // swap anterior edges
        for( int n = 0; n < getNumNodes(); n++ )
            for( int o = 0; o < getNumObs(); o++ ) {
                double p = _node2obs2nPDF[n][o][node1];
                _node2obs2nPDF[n][o][node1] = _node2obs2nPDF[n][o][node2];
                _node2obs2nPDF[n][o][node2] = p;
            }
    }

    @Override
    public void print_dot( String fileStemPath, String[] obs2name, String[] action2name, boolean genDot ) throws Exception {

        // Writes fileStemPath.dot. Nodes list the actions that have positive probability, and an
        // edge exists only for a positive next-node probability.
        FileWriter fstream = new FileWriter(fileStemPath + ".dot");
        BufferedWriter out = new BufferedWriter(fstream);

        out.write("digraph stochastic_controller {\n\n");
        out.write("\tnode [shape=oval]\n\n");

        // define nodes, labelled with their action distribution
        for( int i = 0; i < getNumNodes(); i++ ) {
            out.write("\tN_" + i + " [label=\"N_" + i);
            for( int a = 0; a < getNumActions(); a++ )
                if( _node2aPDF[i][a] > 0 )
                    out.write("\\n" + getActionName(action2name, a) + ":" + _node2aPDF[i][a]);
            out.write("\"];\n");
        }

        // define edges, labelled with the observation and its probability
        for( int i = 0; i < getNumNodes(); i++ )
            for( int j = 0; j < getNumObs(); j++ )
                for( int np = 0; np < getNumNodes(); np++ )
                    if( _node2obs2nPDF[i][j][np] > 0 )
                        out.write("\tN_" + i + " -> N_" + np + " [label=\"" + getObsName(obs2name, j) + ":" + _node2obs2nPDF[i][j][np] + "\"]\n");

        out.write("\n}\n");

        out.close();

        // With genDot, the dot command renders the file to fileStemPath.svg and is waited for, so
        // the file exists. An image viewer is then started on it without waiting.
        if( genDot ) {
        // RUN dot
        Runtime run = Runtime.getRuntime();

        String[] cmd = {
                "/usr/bin/dot",
                fileStemPath + ".dot",
                "-Tsvg",
                "-o",
                fileStemPath + ".svg"
        };
        Process process = run.exec(cmd);
        process.waitFor();

        String[] cmd2 = {
                "/usr/bin/gthumb",
                fileStemPath + ".svg"
        };
        run.exec(cmd2);

        }
    }

    /**
     * Plain text: the node, observation and action counts on three lines, then one line per node
     * with its action probabilities, then one line per (node, observation) in node-major order.
     * For example, 2 nodes, 2 observations and 3 actions give 3 + 2 + 4 = 9 lines.
     */
    @Override
    public void saveController( String path ) throws Exception {

        FileWriter fw = new FileWriter(path);
        BufferedWriter bw = new BufferedWriter(fw);
        PrintWriter fileOut = new PrintWriter(bw);

        int numNodes = getNumNodes();
        int numObs = getNumObs();
        int numActions = getNumActions();

        fileOut.println(numNodes);
        fileOut.println(numObs);
        fileOut.println(numActions);

        // action distributions
        for( int n = 0; n < numNodes; n++ )
            printRow(fileOut, _node2aPDF[n]);

        // next-node distributions
        for( int n = 0; n < numNodes; n++ )
            for( int o = 0; o < numObs; o++ )
                printRow(fileOut, _node2obs2nPDF[n][o]);

        fileOut.close();
    }

    /**
     * Space-separated values with no trailing space, then a line end.
     */
    static void printRow( PrintWriter fileOut, double[] row ) {
        for( int i = 0; i < row.length; i++ ) {
            fileOut.print(row[i]);
            if( i != row.length-1 )
                fileOut.print(" ");
        }
        fileOut.println();
    }

    /**
     * removedNodes maps each removed node to weights over all current nodes. Nodes are handled in
     * increasing order, and done marks those already handled, so probability is never handed back
     * to them; after node r is handled, no row has any probability on r. Rows of nodes that are
     * not yet handled are redirected too, so what they pass on is moved again when their turn
     * comes.
     */
    @Override
    public void removeNodes(TIntObjectMap<double[]> removedNodes) throws Exception {
        int numNodes = getNumNodes();
        int[] removed = removedNodes.keys();
        // Sorting fixes the order, which decides which nodes are still eligible as targets for
        // each removal.
        Arrays.sort(removed);

        // redirect the incoming edges of each removed node, in increasing order
        boolean[] done = new boolean[numNodes];
        for( int r : removed ) {
            double[] w = redirectWeights(r, removedNodes.get(r), done);

            for( int n = 0; n < numNodes; n++ )
                for( int o = 0; o < getNumObs(); o++ )
                    redirect(_node2obs2nPDF[n][o], r, w);

            done[r] = true;
        }

        // drop the removed nodes and renumber the rest
        int[] kept = keptNodes(numNodes, done);
        // The action rows of kept nodes are reused as they are. The next-node rows are rebuilt
        // with only the kept columns, and old node kept[n] becomes node n.
        double[][] newNode2aPDF = new double[kept.length][];
        double[][][] newNode2obs2nPDF = new double[kept.length][getNumObs()][];
        for( int n = 0; n < kept.length; n++ ) {
            newNode2aPDF[n] = _node2aPDF[kept[n]];
            for( int o = 0; o < getNumObs(); o++ )
                newNode2obs2nPDF[n][o] = project(_node2obs2nPDF[kept[n]][o], kept);
        }

        _node2aPDF = newNode2aPDF;
        _node2obs2nPDF = newNode2obs2nPDF;
    }

    // the weights c of removed node r without r itself and without the nodes already removed, normalised
    static double[] redirectWeights( int r, double[] c, boolean[] done ) throws Exception {
        // Example: c = (0.4, 0.2, 0.4), r = 1 and nothing done gives w = (0.5, 0, 0.5).
        double[] w = new double[done.length];
        double sum = 0.0;
        for( int n = 0; n < done.length; n++ )
            if( n != r && !done[n] && c[n] > 0 ) {
                w[n] = c[n];
                sum += c[n];
            }

        // With no weight left on any other live node, the probability aimed at r would have
        // nowhere to go.
        if( sum <= 0 )
            throw new Exception("removed node " + r + " has no weights on other nodes");

        for( int n = 0; n < done.length; n++ )
            w[n] /= sum;

        return w;
    }

    // move the probability of going to node r to the other nodes according to w
    static void redirect( double[] nPDF, int r, double[] w ) {
        // Example: row (0.2, 0.5, 0.3), r = 1 and w = (0.25, 0, 0.75) give (0.325, 0, 0.675).
        // Because w sums to 1, the row sum is unchanged.
        double p = nPDF[r];
        if( p == 0 )
            return;

        nPDF[r] = 0.0;
        for( int np = 0; np < nPDF.length; np++ )
            if( w[np] > 0 )
                nPDF[np] += p * w[np];
    }

    // the nodes not flagged as removed, in increasing order
    static int[] keptNodes( int numNodes, boolean[] removed ) {
        // Two passes, counting and then filling, so the array has exactly the kept length.
        int numKept = 0;
        for( int n = 0; n < numNodes; n++ )
            if( !removed[n] )
                numKept++;

        int[] kept = new int[numKept];
        int i = 0;
        for( int n = 0; n < numNodes; n++ )
            if( !removed[n] )
                kept[i++] = n;

        return kept;
    }

    // the entries of the kept nodes only
    static double[] project( double[] nPDF, int[] kept ) {
        // Old column kept[n] becomes column n: kept (0, 2) turns (0.3, 0, 0.7) into (0.3, 0.7).
        double[] res = new double[kept.length];
        for( int n = 0; n < kept.length; n++ )
            res[n] = nPDF[kept[n]];
        return res;
    }
}
