/*
 * Reads a POMDP written in the .POMDP text format and turns it into the arrays and sparse matrices
 * the solvers use. The constructor splits the file into tokens. parse() walks the tokens once and
 * fills the name maps, the sparse per-row maps for T and O, the start distribution and a list of R
 * lines. build() then converts these into _TRow, _O, _TO, _initBelief and the expected rewards _R,
 * and the parse-time state is dropped. The rows are sized from the counts known when the first T,
 * O or R line is met, so the states, actions and observations declarations must come before those
 * lines; later lines overwrite earlier ones.
 */
package brivotia.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import no.uib.cipr.matrix.sparse.FlexCompRowMatrix;
import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * A flat POMDP read from a file in Tony Cassandra's .POMDP format.
 *
 * The model is kept as sparse matrices:
 *   _TRow[a](s,s')    = T(s,a,s')
 *   _O[a](s',o)       = O(a,s',o)
 *   _TO[a][o](s,s')   = T(s,a,s') * O(a,s',o)   (_TORow[a][o] is the same matrix)
 *   _R[a][s]          = sum_{s',o} T(s,a,s') O(a,s',o) R(a,s,s',o)
 */
public class POMDPFlatMTJ {

    /**
     * Counts set by the states, actions and observations declarations; each stays 0 when its
     * declaration is missing.
     */
    public int _numS;
    public int _numA;
    public int _numObs;
    /**
     * The discount factor from the 'discount' line, 0 when there is none; solvers multiply future
     * values by it.
     */
    public double _gamma;
    /**
     * The start distribution; without a 'start' line it is uniform, 1/_numS per state.
     */
    public SparseVector _initBelief;
    /**
     * _TO[a][o] has T(s,a,s')*O(a,s',o) at row s, column s'. Multiplying it by a vector of
     * next-state values gives, for each state s, the expected value after action a when
     * observation o follows.
     */
    public FlexCompRowMatrix [][] _TO;
    /**
     * The same array object as _TO, assigned in build(), so a change made through one is seen
     * through the other.
     */
    public FlexCompRowMatrix [][] _TORow;
    public FlexCompRowMatrix [] _TRow;
    public FlexCompRowMatrix [] _O;
    public double [][] _R;
    /**
     * _nonZeroR[a] lists, in increasing order, the states s with _R[a][s] != 0, so loops such as
     * MDPUtils.add can skip the zero rewards.
     */
    public int [][] _nonZeroR;
    /**
     * Names by index; with a count declaration the names are the decimal strings 0, 1, 2 and so
     * on.
     */
    public String [] _stateToName;
    public String [] _actionToName;
    public String [] _observationToName;

    /**
     * The file path, kept for error messages and toString().
     */
    private String _path;

    /**
     * Every token where a declaration starts must be one of these, matched case-sensitively, and
     * must be followed by ':'.
     */
    private static final List<String> KEYWORDS = Arrays.asList("discount", "values", "states", "actions", "observations", "start", "T", "O", "R");

    // what is read: the tokens of the file (':' is one) and the next one, the names,
    // T as _T[a][s] (s' -> T), O as _Ob[a][s'] (o -> O), the start and the R lines in file order
    private List<String> _tokens = new ArrayList<String>();
    /**
     * Index of the next unread token in _tokens.
     */
    private int _pos = 0;
    /**
     * Set by 'values: cost'; buildR then negates the rewards, so a cost is minimised by
     * maximising.
     */
    private boolean _cost = false;
    /**
     * Name-to-index maps filled by names(); index() looks a token up here before trying to read it
     * as a number.
     */
    private HashMap<String, Integer> _stateIndex = new HashMap<String, Integer>();
    private HashMap<String, Integer> _actionIndex = new HashMap<String, Integer>();
    private HashMap<String, Integer> _obsIndex = new HashMap<String, Integer>();
    private TreeMap<Integer, Double> [][] _T;
    private TreeMap<Integer, Double> [][] _Ob;
    private double [] _start;
    private List<REntry> _rEntries = new ArrayList<REntry>();

    /**
     * Text after '#' on a line is dropped, and ':' is padded with spaces so it is always its own
     * token: 'T:listen' gives the tokens T, :, listen. Any read or parse error is thrown as an
     * Exception that carries the path.
     */
    public POMDPFlatMTJ(String path, int verbose) throws Exception {
        _path = path;
        BufferedReader reader = new BufferedReader(new FileReader(path));
        String line;
        while((line = reader.readLine()) != null){
            if(line.indexOf('#') >= 0)
                line = line.substring(0, line.indexOf('#'));
            StringTokenizer tokenizer = new StringTokenizer(line.replace(":", " : "));
            while(tokenizer.hasMoreTokens())
                _tokens.add(tokenizer.nextToken());
        }
        reader.close();

        // parse() must finish before build(), which reads _T, _Ob, _start and _rEntries.
        parse();
        build();
        // what was read is in the matrices now
        _tokens = null;
        _T = null;
        _Ob = null;
        _rEntries = null;

        // With verbose > 0, the sizes, the discount and the range of the expected rewards are
        // printed.
        if(verbose > 0) {
            System.out.println("POMDPFlatMTJ: read " + path + ": " + _numS + " states, " + _numA + " actions, "
                    + _numObs + " observations, discount " + _gamma + ", R in [" + computeRMin() + ", " + computeRMax() + "]");
        }
    }

    /**
     * The largest expected reward _R[a][s] over all actions and states, taken after cost negation;
     * negative infinity when there are no actions or no states.
     */
    public double computeRMax() {
        double max = Double.NEGATIVE_INFINITY;
        for(int a = 0; a < _numA; a++) {
            for(int s = 0; s < _numS; s++) {
                if(_R[a][s] > max)
                    max = _R[a][s];
            }
        }
        return max;
    }

    /**
     * The smallest expected reward over all actions and states; positive infinity when there are
     * no actions or no states.
     */
    public double computeRMin() {
        double min = Double.POSITIVE_INFINITY;
        for(int a = 0; a < _numA; a++) {
            for(int s = 0; s < _numS; s++) {
                if(_R[a][s] < min)
                    min = _R[a][s];
            }
        }
        return min;
    }

    // the numbers of v on one line, ending with a new line
    public static String toString(double [] v) {
        StringBuffer stringBuffer = new StringBuffer();
        for(int i = 0; i < v.length; i++) {
            if(i > 0)
                stringBuffer.append(' ');
            stringBuffer.append(v[i]);
        }
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    /**
     * The header lines are always written. The matrices are written only when states, actions and
     * observations each number at most 20, which keeps the output short.
     */
    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("POMDP " + _path + "\n");
        stringBuffer.append("discount: " + _gamma + "\n");
        stringBuffer.append("states (" + _numS + "): " + String.join(" ", _stateToName) + "\n");
        stringBuffer.append("actions (" + _numA + "): " + String.join(" ", _actionToName) + "\n");
        stringBuffer.append("observations (" + _numObs + "): " + String.join(" ", _observationToName) + "\n");
        stringBuffer.append("start: " + toString(_initBelief.getCopyAsDenseArray()));
        stringBuffer.append("R in [" + computeRMin() + ", " + computeRMax() + "]\n");

        // the numbers themselves only for small models
        if(_numS > 20 || _numObs > 20 || _numA > 20)
            return stringBuffer.toString();

        // One block per action, with one dense line per start state s.
        for(int a = 0; a < _numA; a++) {
            stringBuffer.append("T[" + _actionToName[a] + "] (rows s, columns s'):\n");
            for(int s = 0; s < _numS; s++)
                stringBuffer.append("  " + _stateToName[s] + ": " + toString(_TRow[a].getRow(s).getCopyAsDenseArray()));
        }
        for(int a = 0; a < _numA; a++) {
            stringBuffer.append("O[" + _actionToName[a] + "] (rows s', columns o):\n");
            for(int sp = 0; sp < _numS; sp++)
                stringBuffer.append("  " + _stateToName[sp] + ": " + toString(_O[a].getRow(sp).getCopyAsDenseArray()));
        }
        for(int a = 0; a < _numA; a++) {
            stringBuffer.append("R[" + _actionToName[a] + "]: " + toString(_R[a]));
        }
        return stringBuffer.toString();
    }

    /**
     * Each declaration starts with a keyword and ':'. The handler for that keyword then consumes
     * exactly its own tokens, so _pos lands on the next keyword. An unknown keyword or a missing
     * ':' aborts with an Exception.
     */
    private void parse() throws Exception {
        while(_pos < _tokens.size()){
            String keyword = next();
            if(!KEYWORDS.contains(keyword))
                throw new Exception(_path + ": unknown keyword '" + keyword + "'");
            expect(":");

            if(keyword.equals("discount")){
                _gamma = numbers(1)[0];
            }else if(keyword.equals("values")){
                String values = next();
                if(!values.equals("reward") && !values.equals("cost"))
                    throw new Exception(_path + ": unknown values '" + values + "'");
                _cost = values.equals("cost");
            }else if(keyword.equals("states")){
                _stateToName = names(_stateIndex);
                _numS = _stateToName.length;
            }else if(keyword.equals("actions")){
                _actionToName = names(_actionIndex);
                _numA = _actionToName.length;
            }else if(keyword.equals("observations")){
                _observationToName = names(_obsIndex);
                _numObs = _observationToName.length;
            }else if(keyword.equals("start")){
                // Either 'uniform' or _numS numbers. _numS is taken as it stands at this point, so
                // this line has to follow the states declaration.
                _start = nextIs("uniform") ? uniform(_numS) : numbers(_numS);
            }else{
                // The T and O rows are created at the first T, O or R line, sized by the counts
                // read so far.
                if(_T == null)
                    allocate();
                if(keyword.equals("T"))
                    parseProbabilities(_T, _stateIndex, _numS);
                else if(keyword.equals("O"))
                    parseProbabilities(_Ob, _obsIndex, _numObs);
                else
                    parseR();
            }
        }
    }

    /**
     * Returns the token at _pos and advances; running past the last token raises a descriptive
     * Exception instead of an index error.
     */
    private String next() throws Exception {
        if(_pos >= _tokens.size())
            throw new Exception(_path + ": unexpected end of file");
        return _tokens.get(_pos++);
    }

    private void expect(String text) throws Exception {
        String token = next();
        if(!token.equals(text))
            throw new Exception(_path + ": expected '" + text + "' but found '" + token + "'");
    }

    // reads the next token if it is text
    private boolean nextIs(String text) {
        // Consumes a token only when it matches, which serves for optional parts such as the ':'
        // before a state.
        if(_pos < _tokens.size() && _tokens.get(_pos).equals(text)){
            _pos++;
            return true;
        }
        return false;
    }

    /**
     * Reads count tokens as doubles. Any non-number, including a keyword that arrives too early,
     * raises an Exception that names the expected count.
     */
    private double [] numbers(int count) throws Exception {
        double [] numbers = new double[count];
        for(int i = 0; i < count; i++){
            String token = next();
            try{
                numbers[i] = Double.parseDouble(token);
            }catch(NumberFormatException e){
                throw new Exception(_path + ": expected " + count + " numbers but found '" + token + "'");
            }
        }
        return numbers;
    }

    /**
     * Equal shares: for count 4, each entry is 0.25.
     */
    private double [] uniform(int count) {
        double [] row = new double[count];
        Arrays.fill(row, 1.0 / count);
        return row;
    }

    // a count or the names up to the next keyword; index gets the index of each name
    private String [] names(HashMap<String, Integer> index) throws Exception {
        List<String> names = new ArrayList<String>();
        // An all-digit first token is a count: 'states: 3' gives the names 0, 1 and 2.
        if(_pos < _tokens.size() && _tokens.get(_pos).matches("\\d+")){
            int count = Integer.parseInt(next());
            for(int i = 0; i < count; i++)
                names.add(Integer.toString(i));
        }else{
            // Otherwise names are read until the token after the next one is ':', which marks the
            // next keyword. In 'states: left right actions: ...', reading stops before 'actions'.
            // The end of the file also stops it.
            while(_pos < _tokens.size() && !(_pos + 1 < _tokens.size() && _tokens.get(_pos + 1).equals(":")))
                names.add(next());
        }
        // A repeated name is mapped to its last position.
        for(int i = 0; i < names.size(); i++)
            index.put(names.get(i), i);
        return names.toArray(new String[0]);
    }

    // the index of a state, action or observation given by its name or number; -1 for '*'
    private int index(HashMap<String, Integer> names, int count) throws Exception {
        // A name is looked up first. Only then is an all-digit token of up to nine digits read as
        // a number, which keeps parseInt within int range. So with the names a and b, the token 1
        // means b.
        String token = next();
        if(token.equals("*"))
            return -1;
        Integer i = names.get(token);
        if(i == null && token.matches("\\d{1,9}"))
            i = Integer.parseInt(token);
        // Unknown names, and numbers at or past count, are rejected.
        if(i == null || i >= count)
            throw new Exception(_path + ": unknown or out of range '" + token + "'");
        return i;
    }

    // the indices an index or '*' (-1) stands for
    private int [] range(int i, int count) {
        // For '*', every index 0..count-1 is returned, so one line can set all actions, states or
        // columns.
        if(i >= 0)
            return new int[] { i };
        int [] range = new int[count];
        for(int k = 0; k < count; k++)
            range[k] = k;
        return range;
    }

    /**
     * Generic arrays of TreeMap cannot be created without an unchecked cast. Each [a][row] map
     * holds only non-zero entries, keyed by column in increasing order, and buildR relies on that
     * order.
     */
    @SuppressWarnings("unchecked")
    private void allocate() {
        _T = new TreeMap[_numA][_numS];
        _Ob = new TreeMap[_numA][_numS];
        for(int a = 0; a < _numA; a++){
            for(int s = 0; s < _numS; s++){
                _T[a][s] = new TreeMap<Integer, Double>();
                _Ob[a][s] = new TreeMap<Integer, Double>();
            }
        }
    }

    // after 'T:' or 'O:': a [: s [: column p | row]] | matrix, the column being s' for T, o for O;
    // a row or a matrix may be uniform, a T matrix also identity
    private void parseProbabilities(TreeMap<Integer, Double> [][] rows, HashMap<String, Integer> columnIndex, int numColumns) throws Exception {
        // The action is required. What follows decides the form: with ': r' it is a single entry
        // or a whole row; without it, a full matrix for the action.
        int a = index(_actionIndex, _numA);
        if(nextIs(":")){
            int r = index(_stateIndex, _numS);
            if(nextIs(":")){
                int c = index(columnIndex, numColumns);
                double p = numbers(1)[0];
                for(int ai : range(a, _numA))
                    for(int ri : range(r, _numS))
                        for(int ci : range(c, numColumns)){
                            // Setting 0 removes the entry, so the maps hold non-zero probabilities
                            // only. A '*' in any position writes p into every matching cell.
                            if(p == 0)
                                rows[ai][ri].remove(ci);
                            else
                                rows[ai][ri].put(ci, p);
                        }
            }else{
                // The row replaces all of the previous row for each matching action and state.
                double [] row = nextIs("uniform") ? uniform(numColumns) : numbers(numColumns);
                for(int ai : range(a, _numA))
                    for(int ri : range(r, _numS))
                        setRow(rows[ai][ri], row, 0, numColumns);
            }
        }else{
            double [] matrix;
            // 'identity' is accepted only for T, since rows == _T compares the array object; it
            // puts 1 on the diagonal.
            if(rows == _T && nextIs("identity")){
                matrix = new double[_numS * _numS];
                for(int s = 0; s < _numS; s++)
                    matrix[s * _numS + s] = 1.0;
            }else if(nextIs("uniform")){
                // Uniform matrix: every row gets 1/numColumns in each column, for example 0.5 with
                // two observations.
                matrix = new double[_numS * numColumns];
                Arrays.fill(matrix, 1.0 / numColumns);
            }else{
                // Otherwise _numS * numColumns numbers are read, row after row.
                matrix = numbers(_numS * numColumns);
            }
            // The matrix goes to one action or, with '*', to every action. Row r starts at r *
            // numColumns in the flat array.
            for(int ai : range(a, _numA))
                for(int r = 0; r < _numS; r++)
                    setRow(rows[ai][r], matrix, r * numColumns, numColumns);
        }
    }

    /**
     * Clears the row first, so entries left from earlier lines vanish, and stores only non-zero
     * values.
     */
    private void setRow(TreeMap<Integer, Double> row, double [] values, int from, int length) {
        row.clear();
        for(int c = 0; c < length; c++)
            if(values[from + c] != 0)
                row.put(c, values[from + c]);
    }

    // after 'R:': a : s [: s' [: o value | row]] | matrix
    private void parseR() throws Exception {
        // R lines are only recorded here. Turning them into expected rewards needs the final T and
        // O, which later lines may still change.
        REntry entry = new REntry();
        entry._a = index(_actionIndex, _numA);
        expect(":");
        entry._s = index(_stateIndex, _numS);
        entry._sp = -1;
        entry._o = -1;
        // _sp and _o stay -1 when the line stops before them, and buildR treats -1 like '*'.
        if(nextIs(":")){
            entry._sp = index(_stateIndex, _numS);
            if(nextIs(":")){
                entry._o = index(_obsIndex, _numObs);
                entry._value = numbers(1)[0];
            }else{
                entry._values = numbers(_numObs);
            }
        }else{
            // Matrix form: for this a and s, _numS rows by _numObs columns, indexed by s' and then
            // o.
            entry._values = numbers(_numS * _numObs);
            entry._matrix = true;
        }
        _rEntries.add(entry);
    }

    /**
     * Fills the matrices from the sparse rows. The allocate() call here covers a file without any
     * T, O or R line, which leaves all probabilities zero.
     */
    private void build() {
        if(_T == null)
            allocate();
        if(_start == null)
            _start = uniform(_numS);
        _initBelief = new SparseVector(_numS);
        for(int s = 0; s < _numS; s++)
            _initBelief.set(s, _start[s]);

        _TRow = new FlexCompRowMatrix[_numA];
        _O = new FlexCompRowMatrix[_numA];
        _TO = new FlexCompRowMatrix[_numA][_numObs];
        for(int a = 0; a < _numA; a++){
            _TRow[a] = new FlexCompRowMatrix(_numS, _numS);
            _O[a] = new FlexCompRowMatrix(_numS, _numObs);
            for(int o = 0; o < _numObs; o++)
                _TO[a][o] = new FlexCompRowMatrix(_numS, _numS);
            // Copies the non-zero entries of the T and O rows into this action's row matrices.
            for(int s = 0; s < _numS; s++){
                for(Map.Entry<Integer, Double> t : _T[a][s].entrySet())
                    _TRow[a].set(s, t.getKey(), t.getValue());
                for(Map.Entry<Integer, Double> ob : _Ob[a][s].entrySet())
                    _O[a].set(s, ob.getKey(), ob.getValue());
            }
            for(int s = 0; s < _numS; s++){
                // For each non-zero T(s,a,s') and each non-zero O(a,s',o), the product goes to
                // _TO[a][o] at (s,s'). Pairs with a zero factor are never stored.
                for(Map.Entry<Integer, Double> t : _T[a][s].entrySet()){
                    int sp = t.getKey();
                    for(Map.Entry<Integer, Double> ob : _Ob[a][sp].entrySet())
                        _TO[a][ob.getKey()].set(s, sp, t.getValue() * ob.getValue());
                }
            }
        }
        _TORow = _TO;

        // buildR reads _T and _Ob, so it must run before the constructor clears them.
        buildR();
    }

    // _R[a][s] = sum over (s',o) of T*O*R, R being that of the last R line matching (a,s,s',o)
    private void buildR() {
        // rewards[a][s][k]: R of the k-th pair (s',o), s' and o in the order of _T[a][s] and _Ob[a][s']
        double [][][] rewards = new double[_numA][_numS][];
        // Lines are applied in file order, so a later line overwrites the reward of each (s',o)
        // pair it matches.
        for(REntry entry : _rEntries){
            for(int a : range(entry._a, _numA)){
                for(int s : range(entry._s, _numS)){
                    // The slots for (a,s) are created on first use, one per pair with T > 0 and O
                    // > 0. An (a,s) that no line mentions stays null and gets reward 0.
                    if(rewards[a][s] == null){
                        int numPairs = 0;
                        for(int sp : _T[a][s].keySet())
                            numPairs += _Ob[a][sp].size();
                        rewards[a][s] = new double[numPairs];
                    }
                    // k walks the pairs in the same TreeMap order as the sum below, so slot k
                    // means the same (s',o) in both loops.
                    int k = 0;
                    for(int sp : _T[a][s].keySet()){
                        for(int o : _Ob[a][sp].keySet()){
                            // -1 matches every s' or o. The value comes from the single number,
                            // from the row (by o) or from the matrix (by s' * _numObs + o).
                            if((entry._sp == -1 || entry._sp == sp) && (entry._o == -1 || entry._o == o))
                                rewards[a][s][k] = entry._values == null ? entry._value
                                        : entry._matrix ? entry._values[sp * _numObs + o] : entry._values[o];
                            k++;
                        }
                    }
                }
            }
        }

        _R = new double[_numA][_numS];
        _nonZeroR = new int[_numA][];
        for(int a = 0; a < _numA; a++){
            int numNonZero = 0;
            for(int s = 0; s < _numS; s++){
                if(rewards[a][s] == null)
                    continue;
                double r = 0;
                int k = 0;
                // Expected reward. For example, with T(s,a,s) = 1, O = 0.85 and 0.15 for two
                // observations, and R = -1 on both, r = 0.85*(-1) + 0.15*(-1) = -1.
                for(Map.Entry<Integer, Double> t : _T[a][s].entrySet())
                    for(Map.Entry<Integer, Double> ob : _Ob[a][t.getKey()].entrySet())
                        r += t.getValue() * ob.getValue() * rewards[a][s][k++];
                // Costs are negated; the r != 0 test keeps a zero cost as 0.0 rather than -0.0.
                _R[a][s] = _cost && r != 0 ? -r : r;
                if(_R[a][s] != 0)
                    numNonZero++;
            }
            // A second pass over the states fills in the indices once their number is known.
            _nonZeroR[a] = new int[numNonZero];
            numNonZero = 0;
            for(int s = 0; s < _numS; s++)
                if(_R[a][s] != 0)
                    _nonZeroR[a][numNonZero++] = s;
        }
    }

    // one R line: a, s, s', o are indices or -1 for '*'; the value is _value, or
    // _values[o] (row form, given s'), or _values[s' * numObs + o] (matrix form)
    private static class REntry {
        /**
         * _values == null marks the single-value form, in which _value is used; _matrix tells the
         * matrix form from the row form.
         */
        int _a, _s, _sp, _o;
        double _value;
        double [] _values;
        boolean _matrix;
    }
}
