package brivotia.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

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

    public int _numS;
    public int _numA;
    public int _numObs;
    public double _gamma;
    public SparseVector _initBelief;
    public FlexCompRowMatrix [][] _TO;
    public FlexCompRowMatrix [][] _TORow;
    public FlexCompRowMatrix [] _TRow;
    public FlexCompRowMatrix [] _O;
    public double [][] _R;
    public int [][] _nonZeroR;
    public String [] _stateToName;
    public String [] _actionToName;
    public String [] _observationToName;

    private String _path;

    // how far a probability row may sum away from 1
    private static final double PROB_SUM_TOLERANCE = 1e-4;
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern INTEGER = Pattern.compile("\\d+");

    public POMDPFlatMTJ(String path, int verbose) throws Exception {
        _path = path;
        Parser parser = new Parser(path);
        parser.parse();
        parser.build();

        if(verbose > 0) {
            System.out.println("POMDPFlatMTJ: read " + path + ": " + _numS + " states, " + _numA + " actions, "
                    + _numObs + " observations, discount " + _gamma + ", R in [" + computeRMin() + ", " + computeRMax() + "]");
        }
    }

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
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < v.length; i++) {
            if(i > 0)
                sb.append(' ');
            sb.append(v[i]);
        }
        sb.append('\n');
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("POMDP ").append(_path).append('\n');
        sb.append("discount: ").append(_gamma).append('\n');
        sb.append("states (").append(_numS).append("): ").append(String.join(" ", _stateToName)).append('\n');
        sb.append("actions (").append(_numA).append("): ").append(String.join(" ", _actionToName)).append('\n');
        sb.append("observations (").append(_numObs).append("): ").append(String.join(" ", _observationToName)).append('\n');

        double [] row = new double[_numS];
        for(int s = 0; s < _numS; s++)
            row[s] = _initBelief.get(s);
        sb.append("start: ").append(toString(row));
        sb.append("R in [").append(computeRMin()).append(", ").append(computeRMax()).append("]\n");

        // the numbers themselves only for small models
        if(_numS > 20 || _numObs > 20 || _numA > 20)
            return sb.toString();

        for(int a = 0; a < _numA; a++) {
            sb.append("T[").append(_actionToName[a]).append("] (rows s, columns s'):\n");
            for(int s = 0; s < _numS; s++) {
                double [] t = new double[_numS];
                for(int sp = 0; sp < _numS; sp++)
                    t[sp] = _TRow[a].get(s, sp);
                sb.append("  ").append(_stateToName[s]).append(": ").append(toString(t));
            }
        }
        for(int a = 0; a < _numA; a++) {
            sb.append("O[").append(_actionToName[a]).append("] (rows s', columns o):\n");
            for(int sp = 0; sp < _numS; sp++) {
                double [] o = new double[_numObs];
                for(int obs = 0; obs < _numObs; obs++)
                    o[obs] = _O[a].get(sp, obs);
                sb.append("  ").append(_stateToName[sp]).append(": ").append(toString(o));
            }
        }
        for(int a = 0; a < _numA; a++) {
            sb.append("R[").append(_actionToName[a]).append("]: ").append(toString(_R[a]));
        }
        return sb.toString();
    }

    /**
     * Reads the file into sparse rows and the list of R entries, then builds the matrices.
     */
    private final class Parser {

        private final List<String> _tokens = new ArrayList<>();
        private final List<Integer> _lines = new ArrayList<>();
        private int _pos = 0;
        private int _lastLine = 0;
        private int _entryLine = 0; // the line of the keyword that starts the current entry

        private boolean _haveDiscount = false;
        private boolean _cost = false;
        private Map<String, Integer> _stateIndex;
        private Map<String, Integer> _actionIndex;
        private Map<String, Integer> _obsIndex;

        // allocated once the sizes are known: [a][s] -> (s' -> T), [a][s'] -> (o -> O)
        private boolean _allocated = false;
        private TreeMap<Integer, Double> [][] _T;
        private TreeMap<Integer, Double> [][] _Ob;
        private int [][] _TLine;
        private int [][] _ObLine;
        private double [] _start;
        private int _startLine = 0;
        private List<REntry> _rEntries = new ArrayList<>();

        Parser(String path) throws Exception {
            try(BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line;
                int lineNumber = 0;
                while((line = reader.readLine()) != null) {
                    lineNumber++;
                    int hash = line.indexOf('#');
                    if(hash >= 0)
                        line = line.substring(0, hash);
                    StringBuilder token = new StringBuilder();
                    for(int i = 0; i <= line.length(); i++) {
                        char c = i < line.length() ? line.charAt(i) : ' ';
                        if(Character.isWhitespace(c) || c == ':') {
                            if(token.length() > 0) {
                                _tokens.add(token.toString());
                                _lines.add(lineNumber);
                                token.setLength(0);
                            }
                            if(c == ':') {
                                _tokens.add(":");
                                _lines.add(lineNumber);
                            }
                        } else {
                            token.append(c);
                        }
                    }
                }
                _lastLine = lineNumber;
            }
        }

        // ---------------------------------------------------------------- tokens

        private Exception error(int line, String message) {
            return new Exception(_path + ":" + line + ": " + message);
        }

        // an error at the current token (or at the end of the file)
        private Exception error(String message) {
            return error(_pos < _tokens.size() ? _lines.get(_pos) : _lastLine, message);
        }

        private boolean atEnd() {
            return _pos >= _tokens.size();
        }

        private String peek(int ahead) {
            int i = _pos + ahead;
            return i < _tokens.size() ? _tokens.get(i) : null;
        }

        private boolean peekIs(String text) {
            return text.equals(peek(0));
        }

        private String next(String expected) throws Exception {
            if(atEnd())
                throw error("unexpected end of file, expected " + expected);
            return _tokens.get(_pos++);
        }

        private void expect(String text) throws Exception {
            String t = next("'" + text + "'");
            if(!t.equals(text)) {
                _pos--;
                throw error("expected '" + text + "' but found '" + t + "'");
            }
        }

        private boolean isNumber(String t) {
            return t != null && NUMBER.matcher(t).matches();
        }

        private boolean isKeyword(String t) {
            switch(t) {
            case "discount": case "values": case "states": case "actions": case "observations":
            case "start": case "T": case "O": case "R":
                return true;
            default:
                return false;
            }
        }

        // true when the current token ends a list of names
        private boolean atListEnd() {
            return atEnd() || isKeyword(peek(0)) || peekIs(":") || ":".equals(peek(1));
        }

        private double number(String what) throws Exception {
            String t = next("a number (" + what + ")");
            if(!isNumber(t)) {
                _pos--;
                throw error("expected a number (" + what + ") but found '" + t + "'");
            }
            return Double.parseDouble(t);
        }

        private double probability(String what) throws Exception {
            double p = number(what);
            if(p < 0 || p > 1) {
                _pos--;
                throw error("probability " + p + " (" + what + ") is not in [0, 1]");
            }
            return p;
        }

        // reads exactly count numbers
        private double [] numbers(int count, String what, boolean probabilities) throws Exception {
            double [] res = new double[count];
            for(int i = 0; i < count; i++) {
                String t = peek(0);
                if(!isNumber(t)) {
                    throw error(_entryLine, what + " needs " + count + " numbers but got " + i
                            + (t == null ? " before the end of the file" : ", then '" + t + "' at line " + _lines.get(_pos)));
                }
                res[i] = probabilities ? probability(what) : number(what);
            }
            return res;
        }

        // the index of a state, action or observation given by name or number; -1 for '*'
        private int index(Map<String, Integer> names, int count, String kind) throws Exception {
            String t = next("a " + kind);
            if(t.equals("*"))
                return -1;
            if(INTEGER.matcher(t).matches()) {
                int i;
                try {
                    i = Integer.parseInt(t);
                } catch(NumberFormatException e) {
                    i = Integer.MAX_VALUE;
                }
                if(i >= count) {
                    _pos--;
                    throw error(kind + " number " + t + " is out of range (there are " + count + ")");
                }
                return i;
            }
            Integer i = names.get(t);
            if(i == null) {
                _pos--;
                throw error("unknown " + kind + " '" + t + "'");
            }
            return i;
        }

        private int state() throws Exception {
            return index(_stateIndex, _numS, "state");
        }

        private int action() throws Exception {
            return index(_actionIndex, _numA, "action");
        }

        private int observation() throws Exception {
            return index(_obsIndex, _numObs, "observation");
        }

        // after 'states:', 'actions:' or 'observations:': a count or a list of names
        private String [] names(String kind) throws Exception {
            String t = peek(0);
            if(t != null && INTEGER.matcher(t).matches()) {
                _pos++;
                int count;
                try {
                    count = Integer.parseInt(t);
                } catch(NumberFormatException e) {
                    count = 0;
                }
                if(count <= 0) {
                    _pos--;
                    throw error("the number of " + kind + " must be positive, not " + t);
                }
                String [] res = new String[count];
                for(int i = 0; i < count; i++)
                    res[i] = Integer.toString(i);
                return res;
            }
            List<String> res = new ArrayList<>();
            while(!atListEnd()) {
                String name = _tokens.get(_pos);
                if(isNumber(name) || name.equals("*"))
                    throw error("'" + name + "' cannot be a name of " + kind + " (names start with a letter)");
                if(res.contains(name))
                    throw error("the name '" + name + "' is given twice in " + kind);
                res.add(name);
                _pos++;
            }
            if(res.isEmpty())
                throw error("expected the number of " + kind + " or their names");
            return res.toArray(new String[0]);
        }

        private Map<String, Integer> indexOf(String [] names) {
            Map<String, Integer> res = new HashMap<>();
            for(int i = 0; i < names.length; i++)
                res.put(names[i], i);
            return res;
        }

        // ---------------------------------------------------------------- parsing

        void parse() throws Exception {
            while(!atEnd()) {
                int keywordPos = _pos;
                _entryLine = _lines.get(_pos);
                String t = _tokens.get(_pos++);
                switch(t) {
                case "discount":
                    expect(":");
                    _gamma = number("discount");
                    if(_gamma < 0 || _gamma > 1) {
                        _pos--;
                        throw error("discount " + _gamma + " is not in [0, 1]");
                    }
                    _haveDiscount = true;
                    break;
                case "values": {
                    expect(":");
                    String v = next("'reward' or 'cost'");
                    if(v.equals("reward")) {
                        _cost = false;
                    } else if(v.equals("cost")) {
                        _cost = true;
                    } else {
                        _pos--;
                        throw error("expected 'reward' or 'cost' but found '" + v + "'");
                    }
                    break;
                }
                case "states":
                case "actions":
                case "observations": {
                    if(_allocated) {
                        _pos--;
                        throw error("'" + t + ":' must come before start, T, O and R");
                    }
                    expect(":");
                    String [] names = names(t);
                    if(t.equals("states")) {
                        if(_stateToName != null)
                            throw error(_lines.get(keywordPos), "states are declared twice");
                        _stateToName = names;
                        _numS = names.length;
                        _stateIndex = indexOf(names);
                    } else if(t.equals("actions")) {
                        if(_actionToName != null)
                            throw error(_lines.get(keywordPos), "actions are declared twice");
                        _actionToName = names;
                        _numA = names.length;
                        _actionIndex = indexOf(names);
                    } else {
                        if(_observationToName != null)
                            throw error(_lines.get(keywordPos), "observations are declared twice");
                        _observationToName = names;
                        _numObs = names.length;
                        _obsIndex = indexOf(names);
                    }
                    break;
                }
                case "start":
                    allocate(keywordPos);
                    parseStart(keywordPos);
                    break;
                case "T":
                    allocate(keywordPos);
                    parseT();
                    break;
                case "O":
                    allocate(keywordPos);
                    parseO();
                    break;
                case "R":
                    allocate(keywordPos);
                    parseR();
                    break;
                default:
                    _pos--;
                    if(isNumber(t))
                        throw error("unexpected number '" + t + "' (too many numbers in the entry before?)");
                    throw error("unexpected '" + t + "', expected discount, values, states, actions, observations, start, T, O or R");
                }
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void allocate(int keywordPos) throws Exception {
            if(_allocated)
                return;
            if(_stateToName == null || _actionToName == null || _observationToName == null) {
                throw error(_lines.get(keywordPos), "'" + _tokens.get(keywordPos)
                        + "' comes before states, actions and observations are all declared");
            }
            _T = new TreeMap[_numA][_numS];
            _Ob = new TreeMap[_numA][_numS];
            _TLine = new int[_numA][_numS];
            _ObLine = new int[_numA][_numS];
            _allocated = true;
        }

        // 'start:' followed by a distribution over the states or 'uniform'
        private void parseStart(int keywordPos) throws Exception {
            expect(":");
            if(peekIs("uniform")) {
                _pos++;
                _start = new double[_numS];
                Arrays.fill(_start, 1.0 / _numS);
            } else {
                _start = numbers(_numS, "start", true);
            }
            _startLine = _lines.get(keywordPos);
        }

        private void parseT() throws Exception {
            int line = _lines.get(_pos - 1);
            expect(":");
            int a = action();
            if(peekIs(":")) {
                _pos++;
                int s = state();
                if(peekIs(":")) {
                    _pos++;
                    int sp = state();
                    double p = probability("T entry");
                    for(int ai : range(a, _numA))
                        for(int si : range(s, _numS))
                            for(int spi : range(sp, _numS))
                                setEntry(_T, _TLine, ai, si, spi, p, line);
                } else {
                    double [] row;
                    if(peekIs("uniform")) {
                        _pos++;
                        row = new double[_numS];
                        Arrays.fill(row, 1.0 / _numS);
                    } else {
                        row = numbers(_numS, "T row", true);
                    }
                    for(int ai : range(a, _numA))
                        for(int si : range(s, _numS))
                            setRow(_T, _TLine, ai, si, row, 0, _numS, line);
                }
            } else {
                double [] matrix;
                if(peekIs("identity")) {
                    _pos++;
                    matrix = new double[_numS * _numS];
                    for(int s = 0; s < _numS; s++)
                        matrix[s * _numS + s] = 1.0;
                } else if(peekIs("uniform")) {
                    _pos++;
                    matrix = new double[_numS * _numS];
                    Arrays.fill(matrix, 1.0 / _numS);
                } else {
                    matrix = numbers(_numS * _numS, "T matrix", true);
                }
                for(int ai : range(a, _numA))
                    for(int s = 0; s < _numS; s++)
                        setRow(_T, _TLine, ai, s, matrix, s * _numS, _numS, line);
            }
        }

        private void parseO() throws Exception {
            int line = _lines.get(_pos - 1);
            expect(":");
            int a = action();
            if(peekIs(":")) {
                _pos++;
                int sp = state();
                if(peekIs(":")) {
                    _pos++;
                    int o = observation();
                    double p = probability("O entry");
                    for(int ai : range(a, _numA))
                        for(int spi : range(sp, _numS))
                            for(int oi : range(o, _numObs))
                                setEntry(_Ob, _ObLine, ai, spi, oi, p, line);
                } else {
                    double [] row;
                    if(peekIs("uniform")) {
                        _pos++;
                        row = new double[_numObs];
                        Arrays.fill(row, 1.0 / _numObs);
                    } else {
                        row = numbers(_numObs, "O row", true);
                    }
                    for(int ai : range(a, _numA))
                        for(int spi : range(sp, _numS))
                            setRow(_Ob, _ObLine, ai, spi, row, 0, _numObs, line);
                }
            } else {
                double [] matrix;
                if(peekIs("uniform")) {
                    _pos++;
                    matrix = new double[_numS * _numObs];
                    Arrays.fill(matrix, 1.0 / _numObs);
                } else {
                    matrix = numbers(_numS * _numObs, "O matrix", true);
                }
                for(int ai : range(a, _numA))
                    for(int sp = 0; sp < _numS; sp++)
                        setRow(_Ob, _ObLine, ai, sp, matrix, sp * _numObs, _numObs, line);
            }
        }

        private void parseR() throws Exception {
            REntry e = new REntry();
            e._seq = _rEntries.size();
            expect(":");
            e._a = action();
            expect(":");
            e._s = state();
            e._sp = -1;
            e._o = -1;
            if(peekIs(":")) {
                _pos++;
                e._sp = state();
                if(peekIs(":")) {
                    _pos++;
                    e._o = observation();
                    e._value = number("R entry");
                } else {
                    e._values = numbers(_numObs, "R row", false);
                }
            } else {
                e._values = numbers(_numS * _numObs, "R matrix", false);
                e._matrix = true;
            }
            _rEntries.add(e);
        }

        // the indices an index or '*' (-1) stands for
        private int [] range(int i, int count) {
            if(i >= 0)
                return new int[] { i };
            int [] res = new int[count];
            for(int k = 0; k < count; k++)
                res[k] = k;
            return res;
        }

        private void setEntry(TreeMap<Integer, Double> [][] rows, int [][] lines, int a, int r, int c, double p, int line) {
            if(rows[a][r] == null)
                rows[a][r] = new TreeMap<>();
            if(p == 0)
                rows[a][r].remove(c);
            else
                rows[a][r].put(c, p);
            lines[a][r] = line;
        }

        private void setRow(TreeMap<Integer, Double> [][] rows, int [][] lines, int a, int r, double [] values, int from, int length, int line) {
            TreeMap<Integer, Double> row = new TreeMap<>();
            for(int c = 0; c < length; c++)
                if(values[from + c] != 0)
                    row.put(c, values[from + c]);
            rows[a][r] = row;
            lines[a][r] = line;
        }

        // ---------------------------------------------------------------- building

        void build() throws Exception {
            if(!_haveDiscount)
                throw new Exception(_path + ": no 'discount:' given");
            if(_stateToName == null || _actionToName == null || _observationToName == null)
                throw new Exception(_path + ": states, actions and observations must all be declared");
            allocate(0); // the sizes are known, so this cannot fail

            // start belief
            if(_start == null) {
                _start = new double[_numS];
                Arrays.fill(_start, 1.0 / _numS);
            }
            checkSum(_start, _startLine, "the start probabilities");
            _initBelief = new SparseVector(_numS);
            for(int s = 0; s < _numS; s++)
                if(_start[s] != 0)
                    _initBelief.set(s, _start[s]);

            // T and O rows must sum to 1
            for(int a = 0; a < _numA; a++) {
                for(int s = 0; s < _numS; s++) {
                    checkRow(_T[a][s], _TLine[a][s], "T row for action '" + _actionToName[a] + "', state '" + _stateToName[s] + "'");
                    checkRow(_Ob[a][s], _ObLine[a][s], "O row for action '" + _actionToName[a] + "', end state '" + _stateToName[s] + "'");
                }
            }

            _TRow = new FlexCompRowMatrix[_numA];
            _O = new FlexCompRowMatrix[_numA];
            _TO = new FlexCompRowMatrix[_numA][_numObs];
            for(int a = 0; a < _numA; a++) {
                _TRow[a] = new FlexCompRowMatrix(_numS, _numS);
                _O[a] = new FlexCompRowMatrix(_numS, _numObs);
                for(int o = 0; o < _numObs; o++)
                    _TO[a][o] = new FlexCompRowMatrix(_numS, _numS);
                for(int s = 0; s < _numS; s++) {
                    for(Map.Entry<Integer, Double> t : _T[a][s].entrySet())
                        _TRow[a].set(s, t.getKey(), t.getValue());
                    for(Map.Entry<Integer, Double> ob : _Ob[a][s].entrySet())
                        _O[a].set(s, ob.getKey(), ob.getValue());
                }
                for(int s = 0; s < _numS; s++) {
                    for(Map.Entry<Integer, Double> t : _T[a][s].entrySet()) {
                        int sp = t.getKey();
                        for(Map.Entry<Integer, Double> ob : _Ob[a][sp].entrySet()) {
                            double p = t.getValue() * ob.getValue();
                            if(p != 0)
                                _TO[a][ob.getKey()].set(s, sp, p);
                        }
                    }
                }
            }
            _TORow = _TO;

            buildR();
        }

        private void checkSum(double [] p, int line, String what) throws Exception {
            double sum = 0;
            for(double x : p)
                sum += x;
            if(Math.abs(sum - 1) > PROB_SUM_TOLERANCE)
                throw error(line, what + " sum to " + sum + ", not 1");
        }

        private void checkRow(TreeMap<Integer, Double> row, int line, String what) throws Exception {
            if(row == null)
                throw new Exception(_path + ": the " + what + " is never given");
            double sum = 0;
            for(double x : row.values())
                sum += x;
            if(Math.abs(sum - 1) > PROB_SUM_TOLERANCE)
                throw error(line, "the " + what + " sums to " + sum + ", not 1 (last set here)");
        }

        // _R[a][s] = sum over (s',o) with T*O != 0 of T*O*R, R being the last entry matching (a,s,s',o)
        private void buildR() {
            // the entries for each action: those for one state, and those for every state ('*'), in file order
            List<Map<Integer, List<REntry>>> byState = new ArrayList<>();
            List<List<REntry>> anyState = new ArrayList<>();
            for(int a = 0; a < _numA; a++) {
                byState.add(new HashMap<>());
                anyState.add(new ArrayList<>());
            }
            for(REntry e : _rEntries) {
                for(int a : range(e._a, _numA)) {
                    if(e._s == -1)
                        anyState.get(a).add(e);
                    else
                        byState.get(a).computeIfAbsent(e._s, k -> new ArrayList<>()).add(e);
                }
            }

            _R = new double[_numA][_numS];
            _nonZeroR = new int[_numA][];
            for(int a = 0; a < _numA; a++) {
                for(int s = 0; s < _numS; s++) {
                    List<REntry> forS = byState.get(a).get(s);
                    List<REntry> forAll = anyState.get(a);
                    if((forS == null || forS.isEmpty()) && forAll.isEmpty())
                        continue;

                    // the (s',o) pairs with T*O != 0, grouped by s'
                    List<Integer> sps = new ArrayList<>();
                    List<Integer> os = new ArrayList<>();
                    List<Double> probs = new ArrayList<>();
                    Map<Integer, int[]> spRange = new HashMap<>();
                    for(Map.Entry<Integer, Double> t : _T[a][s].entrySet()) {
                        int sp = t.getKey();
                        int from = sps.size();
                        for(Map.Entry<Integer, Double> ob : _Ob[a][sp].entrySet()) {
                            double p = t.getValue() * ob.getValue();
                            if(p != 0) {
                                sps.add(sp);
                                os.add(ob.getKey());
                                probs.add(p);
                            }
                        }
                        spRange.put(sp, new int[] { from, sps.size() });
                    }
                    double [] rewards = new double[sps.size()];

                    // apply the entries in file order, so the last matching one wins
                    int i = 0, j = 0;
                    int nS = forS == null ? 0 : forS.size();
                    while(i < nS || j < forAll.size()) {
                        REntry e;
                        if(j >= forAll.size() || (i < nS && forS.get(i)._seq < forAll.get(j)._seq))
                            e = forS.get(i++);
                        else
                            e = forAll.get(j++);
                        int from = 0, to = sps.size();
                        if(e._sp >= 0) {
                            int [] r = spRange.get(e._sp);
                            if(r == null)
                                continue;
                            from = r[0];
                            to = r[1];
                        }
                        for(int k = from; k < to; k++) {
                            int o = os.get(k);
                            if(e._o >= 0 && e._o != o)
                                continue;
                            if(e._matrix)
                                rewards[k] = e._values[sps.get(k) * _numObs + o];
                            else if(e._values != null)
                                rewards[k] = e._values[o];
                            else
                                rewards[k] = e._value;
                        }
                    }

                    double r = 0;
                    for(int k = 0; k < rewards.length; k++)
                        r += probs.get(k) * rewards[k];
                    _R[a][s] = _cost && r != 0 ? -r : r;
                }

                int count = 0;
                for(int s = 0; s < _numS; s++)
                    if(_R[a][s] != 0)
                        count++;
                _nonZeroR[a] = new int[count];
                count = 0;
                for(int s = 0; s < _numS; s++)
                    if(_R[a][s] != 0)
                        _nonZeroR[a][count++] = s;
            }
        }
    }

    // one R line: a, s, s', o are indices or -1 for '*'; the value is _value, or
    // _values[o] (row form, given s'), or _values[s' * numObs + o] (matrix form)
    private static final class REntry {
        int _seq;
        int _a, _s, _sp, _o;
        double _value;
        double [] _values;
        boolean _matrix;
    }
}
