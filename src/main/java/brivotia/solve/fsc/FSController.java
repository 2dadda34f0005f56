/*
 * Represents a deterministic finite-state controller for a POMDP: each node has an action (-1
 * while unassigned) and a successor per observation, where -1 means unassigned and -2 marks an
 * edge that the policy-tree reductions may redirect. makeStep and currAction run it, while search
 * helpers push beliefs through pomdp._TO to estimate probability mass per node and rank actions,
 * successors and open edges by bound values. Structural routines find nodes with equivalent
 * subtrees by shrinking a boolean pair matrix to a fixpoint, redirect edges into redundant nodes,
 * fill -2 edges and compress the arrays, after which reset() drops the matrices. Controllers can
 * be saved, loaded, copied and drawn with Graphviz.
 */
package brivotia.solve.fsc;

import com.google.common.collect.MinMaxPriorityQueue;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Scanner;

import mgjcommon.CRandomSingleton;
import mgjcommon.PairDoubleObj;
import mgjcommon.PairIntDouble;
import mgjcommon.PairIntInt;
import mgjcommon.PairIntObj;

import brivotia.common.POMDPFlatMTJ;

import no.uib.cipr.matrix.sparse.SparseVector;

/**
 * The node count is the length of _node2obs2node and the observation count is the length of its
 * first row, so every method that calls getNumObs needs at least one node.
 */
public class FSController {
	
    /**
     * Index of the node being executed; it starts at 0 by Java default and only makeStep moves it.
     */
    public int _currentNode;
    /**
     * Successor table indexed [node][observation]; entries are node indices, -1 for an unassigned
     * edge, or -2 for an edge the policy-tree routines treat as open to redirection.
     */
    public int[][] _node2obs2node; 
    /**
     * Action per node, -1 while the node has none; several checks treat -1 as not fully specified.
     */
    public int[] _node2action; 
    /**
     * Per node, a list of (weight, normalized belief) pairs appended by propagateBeliefs and
     * trimmed from the tail by removeBeliefs; it stays null until initBeliefMap runs.
     */
    public Deque<PairDoubleObj<SparseVector>>[] _node2belief2Probs; 
    /**
     * Taken from the shared singleton generator; the copy constructor shares the same instance and
     * the protected no-argument constructor leaves it null, so sampleOccupancy needs an instance
     * built by one of the other constructors.
     */
    private Random _rand; 

    // temp working instances
    private SparseVector _tmpNextBelief;
    /**
     * Bounded queue used by sampleOccupancyBFS; its maximum size is fixed when it is first built,
     * so later calls keep the first maxBeliefs as capacity.
     */
    MinMaxPriorityQueue<PQData> _tmpMinMaxPQ;
    /**
     * Scratch (action, score) pairs shared by both action-ordering methods, allocated with numA
     * entries on first use; sorting permutes them, so each pair's action index is rewritten on
     * every call.
     */
    PairIntDouble[] _tmpAvalues;
    /**
     * Holds the unnormalized belief predicted from a parent node and observation when ranking
     * actions.
     */
    private SparseVector _tmpOANextbelief;
    /**
     * Scratch (node, score) pairs for orderNextNodes and its naive variant, sized to the node
     * count at first use.
     */
    PairIntDouble[] _tmpNPvalues;
    /**
     * Separate buffer for getNOPriority so that ranking open edges does not overwrite
     * _tmpNextBelief.
     */
    private SparseVector _tmpNextBelief2;

	// temp working instances for complete trees and repeated trees checks
	boolean[] _node2C;
	/**
	 * Pair matrix for the repeated-tree checks; only cells with row < column decide equivalence,
	 * and divertEdges() and findCompatibleNode read whatever the last check left here.
	 */
	boolean [][] _M;

	// temp working instances for incremental repeated trees check
	boolean [][] _Minc;
	/**
	 * Count of fully specified nodes in first and their indices, ascending, in second.
	 */
	PairIntObj<int[]> _fullySpec2Index;

    /**
     * Follows the edge for obs and returns the new node's action; the edge must be assigned, since
     * a -1 successor becomes the current node and the action lookup then throws
     * ArrayIndexOutOfBoundsException.
     */
    public int makeStep(int obs) throws Exception {
        _currentNode = _node2obs2node[_currentNode][obs];
        return currAction();
    }

    /**
     * Returns -1 when the current node has no action yet.
     */
    public int currAction() {
        return _node2action[_currentNode];
    }

    /**
     * Replaces any earlier lists with empty ones, one per node; required before propagateBeliefs,
     * removeBeliefs and the belief-based getNOPriority.
     */
    public void initBeliefMap() {
        _node2belief2Probs = new Deque[_node2action.length];
        for( int node = 0; node < _node2action.length; node++ ) {
            _node2belief2Probs[node] = new LinkedList<PairDoubleObj<SparseVector>>();
        }
    }

    /**
     * Pushes every belief stored at node through action and observation: transMult yields an
     * unnormalized vector whose sum is the chance of seeing observation, and each belief kept is
     * normalized and stored with weight prob times that chance. Example: weight 0.5 and chance 0.2
     * give stored weight 0.1 and a belief scaled by 5. The return value is the number appended to
     * nextNode, which a caller can pass to removeBeliefs to undo the step.
     */
    public int propagateBeliefs(int node, int action, int observation, int nextNode, POMDPFlatMTJ pomdp ) throws Exception {
    	int added = 0;
    	
    	// The size limit is checked once before the loop, so a list with 16 or more entries gets
    	// nothing, while a shorter one can grow past that in a single call.
    	if( _node2belief2Probs[nextNode].size() > 15 ) // don't need to add more
    		return added;

    	// Allocated lazily with the state count of the first POMDP seen.
    	if( _tmpNextBelief == null )
    		_tmpNextBelief = new SparseVector(pomdp._numS);
    	
        double prob;
        SparseVector belief;
    	
        Iterator<PairDoubleObj<SparseVector>> beliefsIter = _node2belief2Probs[node].iterator();
        // New entries are collected here and appended after the loop; when nextNode equals node,
        // adding to the deque while its iterator is open would make LinkedList throw
        // ConcurrentModificationException.
        Deque<PairDoubleObj<SparseVector>> nextNode2List = new LinkedList<PairDoubleObj<SparseVector>>();
        while (beliefsIter.hasNext()) {
            PairDoubleObj<SparseVector> entry = beliefsIter.next();
            prob = entry.first;
            belief = entry.second;
            
            double nextProb = 0.0;
            pomdp._TO[action][observation].transMult( belief, _tmpNextBelief );
            
            double obsProb = _tmpNextBelief.sum();
            
            // Observations with chance at most 0.05 are dropped, which also keeps the division
            // below away from zero.
            if( obsProb > 0.05 ) {
            	nextProb = prob * obsProb;
            	_tmpNextBelief.scale(1.0/obsProb);
            	// Copied because _tmpNextBelief is overwritten on the next iteration.
            	nextNode2List.addLast(new PairDoubleObj<SparseVector>( nextProb, _tmpNextBelief.copy()));
            	added++;
            }
        }

       _node2belief2Probs[nextNode].addAll(nextNode2List);
       return added;
       
    }
    
    /**
     * Queue entry for the best-first occupancy search: a node, the belief reached there and its
     * discounted path weight.
     */
    class PQData implements Comparable<PQData> {
    	public int _node;
    	public SparseVector _belief;
    	public double _prob;
    	public int _depth;

    	public PQData(int node, SparseVector belief, double prob, int depth ) {
    		_node = node;
    		_belief = belief;
    		_prob = prob;
    		_depth = depth;
    	}

    	/**
    	 * Reversed on _prob, so the highest weight sorts first: pollFirst returns the heaviest
    	 * entry and, once the bounded queue is full, Guava evicts the lightest one.
    	 */
    	@Override
    	public int compareTo(PQData other) {
    		if( _prob < other._prob )
    			return 1;
    		else if( _prob > other._prob )
    			return -1;
    		else
    			return 0;
    	}

    }

    /**
     * Estimates discounted occupancy per node by best-first expansion from node 0, which starts
     * with a copy of the initial belief. Each popped entry takes its node's action, or
     * bound.getBestAction when the node has none, and for every observation adds the normalized
     * next belief, scaled by weight times observation chance times gamma, to the successor's
     * vector before queuing it. Example: weight 0.9, chance 0.5 and gamma 0.95 add the belief with
     * weight 0.4275. The counter is tested only when an entry is popped, so up to numObs-1 beliefs
     * beyond maxBeliefs can be added.
     */
    public SparseVector[] sampleOccupancyBFS(POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, int maxBeliefs) throws Exception {
    	SparseVector[] nodes2occupancy = new SparseVector[_node2action.length];
    	
    	for( int n = 0; n < _node2action.length; n++ )
    		if( n == 0 )
    			nodes2occupancy[n] = pomdp._initBelief.copy();
    		else
    			nodes2occupancy[n] = new SparseVector(pomdp._numS);
    	
    	if( _tmpNextBelief == null )
    		_tmpNextBelief = new SparseVector(pomdp._numS);
    	
    	if( _tmpMinMaxPQ == null )
    		_tmpMinMaxPQ = MinMaxPriorityQueue.maximumSize(maxBeliefs).create();
		else
    		_tmpMinMaxPQ.clear();
    	
    	// The root weight 1.0 at depth 0 makes each later weight gamma^depth times the product of
    	// observation chances along the path.
    	_tmpMinMaxPQ.add(new PQData( 0, pomdp._initBelief, 1.0, 0 ));
    	
    	int addedBeliefs = 0;

    	while( true ) {
    		PQData current = _tmpMinMaxPQ.pollFirst();
    		if( current == null || addedBeliefs >= maxBeliefs )
    			break;

    		int action = _node2action[current._node];
    		if( action == -1 )
    			action = bound.getBestAction(current._belief,this,current._node);
    		
    		for( int o = 0; o < pomdp._numObs; o++ ) {
    			pomdp._TO[action][o].transMult( current._belief, _tmpNextBelief );
            	
            	double obsProb = _tmpNextBelief.sum();
            	// A zero chance scales by infinity, but its weight is then 0 and the threshold
            	// below discards it.
            	_tmpNextBelief.scale(1.0/obsProb);
            	SparseVector nextBelief = _tmpNextBelief.copy();
            	int nextNode = _node2obs2node[current._node][o];

            	double discount = current._prob * obsProb * pomdp._gamma; // _prob already holds the discount of the depth
            	
            	// Branches whose weight falls below 1e-6 are neither recorded nor queued.
            	if( discount < 1e-6 )
            		continue;
            	
            	if( nextNode != -1 ) {
            		nodes2occupancy[_node2obs2node[current._node][o]].add(discount, _tmpNextBelief);
            	} else {
            		// For an unassigned edge the bound picks the successor, and that node is also
            		// the one queued, so expansion continues from it.
            		nextNode = bound.getMaxBoundNode(_tmpNextBelief);
            		nodes2occupancy[nextNode].add(discount, _tmpNextBelief);
            	}
            	addedBeliefs++;

            	// The copy, not _tmpNextBelief, is queued because the buffer is reused for the
            	// next observation.
            	_tmpMinMaxPQ.add(new PQData( nextNode, nextBelief, discount, current._depth+1 ));

    		}
    		
    	}
    	
    	return nodes2occupancy;
    }
    
    /**
     * Estimates occupancy from one sampled run of at most numSteps transitions: node 0 gets the
     * initial belief and each node visited gets the normalized belief reached there, each added
     * with weight 1 and no discount.
     */
    public SparseVector[] sampleOccupancy(POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, int numSteps ) throws Exception {
    	SparseVector[] nodes2occupancy = new SparseVector[_node2action.length];

    	for( int n = 0; n < _node2action.length; n++ )
    		if( n == 0 )
    			nodes2occupancy[n] = pomdp._initBelief.copy();
    		else
    			nodes2occupancy[n] = new SparseVector(pomdp._numS);
    	
    	if( _tmpNextBelief == null )
    		_tmpNextBelief = new SparseVector(pomdp._numS);
    	
    	sampleOccupancy(nodes2occupancy, pomdp, bound, numSteps, numSteps, pomdp._initBelief, 0);
    	
    	return nodes2occupancy;
    }
    
	/**
	 * Samples one observation in proportion to its chance and recurses from the successor, which
	 * is the edge target or, for an unassigned edge, bound.getMaxBoundNode; numSteps counts down
	 * to 0. Example: chances 0.3, 0.5, 0.2 and a draw of 0.6 give running sums 0.3 then 0.8, so
	 * observation 1 is taken. If the chances sum to less than the draw, no observation is picked
	 * and the run ends early.
	 */
	public void sampleOccupancy(SparseVector[] nodes2occupancy, POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, int numSteps, int maxSteps, SparseVector currBelief, int currNode) throws Exception {

        if( numSteps == 0 )
			return;
			
		int numO = pomdp._numObs;
		double rand = _rand.nextDouble();
		double cumulativeObs = 0.0;

		int action = _node2action[currNode];
		// Nodes without an action use the bound's best action for the current belief.
		if( action == -1 )
			action = bound.getBestAction(currBelief,this,currNode);

		for( int o = 0; o < numO; o++ ) {
			pomdp._TO[action][o].transMult( currBelief, _tmpNextBelief );
			
			double obsProb = _tmpNextBelief.sum();
			
			cumulativeObs += obsProb;
			
			if( cumulativeObs >= rand ) {
				_tmpNextBelief.scale(1.0/obsProb);

				// Copied before recursing because the recursive call overwrites _tmpNextBelief.
				SparseVector nextBelief = _tmpNextBelief.copy();

				if( _node2obs2node[currNode][o] != -1 ) {
					nodes2occupancy[_node2obs2node[currNode][o]].add(_tmpNextBelief);
					sampleOccupancy( nodes2occupancy, pomdp, bound, numSteps-1, maxSteps, nextBelief, _node2obs2node[currNode][o] );
				} else {
            		int nextNode = bound.getMaxBoundNode(_tmpNextBelief);
            		nodes2occupancy[nextNode].add(_tmpNextBelief);
					sampleOccupancy( nodes2occupancy, pomdp, bound, numSteps-1, maxSteps, nextBelief, nextNode );
				}

				break;

			}
		}
	}
	
	/**
	 * Drops the newest entries, matching propagateBeliefs, which appends at the tail;
	 * LinkedList.removeLast throws NoSuchElementException if fewer than num2remove remain.
	 */
	public void removeBeliefs(int node, int num2remove) {
	for( int i = 0; i < num2remove; i++ )
		_node2belief2Probs[node].removeLast();
	}
	
    /**
     * Ranks actions by the dot product of a belief with each action's vector in
     * longGapMinUBAlphas, highest first, giving actions with a null vector negative infinity. The
     * belief is the unnormalized prediction from fromNode's action and fromObs when both are
     * given, otherwise node's occupancy, falling back to the initial belief. Scaling the belief by
     * a positive factor scales every score alike, so skipping normalization leaves the order
     * unchanged. With no vectors every action is returned in index order with score positive
     * infinity.
     */
    public PairIntDouble[] orderActionsLongAlpha(int fromNode, int fromObs, int node, POMDPFlatMTJ pomdp, final SparseVector[] nodes2occupancy, double[][] longGapMinUBAlphas ) throws Exception {
		PairIntDouble[] res = new PairIntDouble[pomdp._numA];
		
		if( longGapMinUBAlphas != null ) {
			
			if ( _tmpAvalues == null ) {
				_tmpAvalues = new PairIntDouble[pomdp._numA];
				for( int a = 0; a < pomdp._numA; a++ )
					_tmpAvalues[a] = new PairIntDouble();
			}
			
			SparseVector belief = null;
			
			if( fromNode != -1 && fromObs != -1 ) {
				// compute the current belief
				if( _tmpOANextbelief == null )
					_tmpOANextbelief = new SparseVector(pomdp._numS);
				
				SparseVector fromBelief = null;
				
				if( nodes2occupancy != null ) {	
					fromBelief = nodes2occupancy[fromNode];
				} 
				
				if( fromBelief == null )
					fromBelief = pomdp._initBelief;
					
				// fromNode must have an action here, since its action indexes pomdp._TO.
				pomdp._TO[_node2action[fromNode]][fromObs].transMult( fromBelief, _tmpOANextbelief );
				belief = _tmpOANextbelief;
				
			} else {
			
			if( nodes2occupancy != null ) {
					belief = nodes2occupancy[node];
			}
				
			if( belief == null )
					belief = pomdp._initBelief;
			}
			
			for( int a = 0; a < pomdp._numA; a++ ) {
				_tmpAvalues[a].first = a;
				if( longGapMinUBAlphas[a] != null) 
					_tmpAvalues[a].second = 
						belief.dot(longGapMinUBAlphas[a]);
				else
					_tmpAvalues[a].second = Double.NEGATIVE_INFINITY;
			}
			
			// sort
			Comparator<PairIntDouble> comparator = 
				new Comparator<PairIntDouble>() {
					@Override
					public int compare(PairIntDouble o1, PairIntDouble o2) {
						if( o1.second < o2.second )
							return 1;
						else if( o1.second > o2.second )
							return -1;
						else
							return 0;
					}
				};
				
			// The loop above put the array back in action order, and Arrays.sort on objects is
			// stable, so lower actions stay first among equal scores.
			Arrays.sort(_tmpAvalues, comparator);
			
			// Fresh pairs are returned because _tmpAvalues is reused and re-sorted on the next
			// call.
			for( int a = 0; a < pomdp._numA; a++ )
				res[a] = new PairIntDouble(_tmpAvalues[a].first, _tmpAvalues[a].second);
			
		} else {
			for( int a = 0; a < pomdp._numA; a++ )
				res[a] = new PairIntDouble(a, Double.POSITIVE_INFINITY);
		}
		
		return res;		
	}
	
	/**
	 * Like orderActionsLongAlpha, but each action scores the larger of belief times
	 * bound2._Qns[node][a], available only when the bound is an FSCBoundMTJ, and belief times its
	 * long-gap vector. Example: a Q value of 3.2 and a vector value of 4.1 score 4.1. When neither
	 * source exists the actions come back in index order with positive infinity.
	 */
	public PairIntDouble[] orderActions(int fromNode, int fromObs, int node, POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, final SparseVector[] nodes2occupancy, double[][] longGapMinUBAlphas ) throws Exception {
		PairIntDouble[] res = new PairIntDouble[pomdp._numA];
	
		FSCBoundMTJ bound2 = null;

		if( bound instanceof FSCBoundMTJ )
			bound2 = (FSCBoundMTJ) bound;
	
		if( bound2 == null && longGapMinUBAlphas == null ) {
			for( int a = 0; a < pomdp._numA; a++ )
				res[a] = new PairIntDouble(a, Double.POSITIVE_INFINITY);
		} else {
			if ( _tmpAvalues == null ) {
				_tmpAvalues = new PairIntDouble[pomdp._numA];
				for( int a = 0; a < pomdp._numA; a++ )
					_tmpAvalues[a] = new PairIntDouble();
			}
			
			SparseVector belief = null;
			
			if( fromNode != -1 && fromObs != -1 ) {
				// compute the current belief
				if( _tmpOANextbelief == null )
					_tmpOANextbelief = new SparseVector(pomdp._numS);
				
				SparseVector fromBelief = null;
				
				if( nodes2occupancy != null ) {	
					fromBelief = nodes2occupancy[fromNode];
				} 
				
				if( fromBelief == null )
					fromBelief = pomdp._initBelief;
					
				pomdp._TO[_node2action[fromNode]][fromObs].transMult( fromBelief, _tmpOANextbelief );
				belief = _tmpOANextbelief;
				
			} else {
			
			if( nodes2occupancy != null ) {
					belief = nodes2occupancy[node];
			}
				
			if( belief == null )
					belief = pomdp._initBelief;
			}
			
			for( int a = 0; a < pomdp._numA; a++ ) {
				_tmpAvalues[a].first = a; // only needed once really
				boolean init = false;
				if( bound2 != null ) {
					_tmpAvalues[a].second = 
						belief.dot(bound2._Qns[node][a]);
				init = true;
				}
				
				// Unlike orderActionsLongAlpha, a vector is needed for every action here, because
				// none is checked for null.
				if( longGapMinUBAlphas != null ){
					double tmp = belief.dot(longGapMinUBAlphas[a]);
					if( !init || tmp > _tmpAvalues[a].second )
						_tmpAvalues[a].second = tmp;
				}
			}
			
			// sort
			Comparator<PairIntDouble> comparator = 
				new Comparator<PairIntDouble>() {
					@Override
					public int compare(PairIntDouble o1, PairIntDouble o2) {
						if( o1.second < o2.second )
							return 1;
						else if( o1.second > o2.second )
							return -1;
						else
							return 0;
					}
				};
				
			Arrays.sort(_tmpAvalues, comparator);
			
			for( int a = 0; a < pomdp._numA; a++ )
				res[a] = new PairIntDouble(_tmpAvalues[a].first, _tmpAvalues[a].second);
			
		}
		
		return res;		
	}


	/**
	 * Ranks candidate successors 0..maxNodes for edge (node, obs), with maxNodes clamped to the
	 * node count minus one; 5 nodes and maxNodes 7 give 5 candidates. Each candidate is scored on
	 * the unnormalized belief predicted from node's occupancy, node's action and obs, by its own
	 * action's Q and vector values, or the best over all actions when it has none, keeping the
	 * larger source. With a bound or vectors, nodes2occupancy must be non-null, node must have an
	 * action, and _tmpNextBelief must already exist from an earlier belief computation.
	 */
	public int[] orderNextNodes(int node, int obs, int maxNodes, POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, final SparseVector[] nodes2occupancy, double [][] longGapMinUBAlphas) throws Exception {
		if( maxNodes >= getNumNodes() )
			maxNodes = getNumNodes() - 1;

		int[] res = new int[maxNodes+1];
		
		FSCBoundMTJ bound2 = null;
		
		if( bound instanceof FSCBoundMTJ )
			bound2 = (FSCBoundMTJ) bound;
		
		// Without any scoring source the candidates come back in index order.
		if( bound2 == null && longGapMinUBAlphas == null ) {
			for( int np = 0; np <= maxNodes; np++ )
				res[np] = np;
		} else {
		
			if( _tmpNPvalues == null ) {
				_tmpNPvalues = new PairIntDouble[getNumNodes()];
				for( int np = 0; np < getNumNodes(); np++ )
				_tmpNPvalues[np] = new PairIntDouble();
			}
			
			SparseVector belief = nodes2occupancy[node];
			if( belief == null )
				belief =  pomdp._initBelief;
			
			
			for( int np = 0; np <= maxNodes; np++ ) {
				_tmpNPvalues[np].first = np;
				pomdp._TO[_node2action[node]][obs].transMult( belief, _tmpNextBelief );
				double v = Double.NEGATIVE_INFINITY;
					
					int npa = _node2action[np];
					
					if(_node2action[np] != -1) {
						// if node has an action, use it
						if( bound2 != null )
							v = _tmpNextBelief.dot(bound2._Qns[np][npa]);
	
						if( longGapMinUBAlphas != null ) {
							double tmp = _tmpNextBelief.dot(longGapMinUBAlphas[npa]);
							if( tmp > v ) v = tmp;
						}

					} else {
						// if the node does not have an action, take the maximum Q

						if( bound2 != null )
							for( int a = 0; a < pomdp._numA; a++ ) {
								double q = _tmpNextBelief.dot(bound2._Qns[np][a]);
								if( q > v ) v = q;
							}
						
						if( longGapMinUBAlphas != null ) {
							double tmp = Double.NEGATIVE_INFINITY;
							for( int a = 0; a < pomdp._numA; a++ ) {
								double q = _tmpNextBelief.dot(longGapMinUBAlphas[a]);
								if( q > tmp ) tmp = q;
							}

							if( tmp > v ) v = tmp;
							
						}
					}
				
				_tmpNPvalues[np].second = v;
			}
			
			// sort
			Comparator<PairIntDouble> comparator = 
				new Comparator<PairIntDouble>() {
					@Override
					public int compare(PairIntDouble o1, PairIntDouble o2) {
						if( o1.second < o2.second )
							return 1;
						else if( o1.second > o2.second )
							return -1;
						else
							return 0;
					}
				};
				
			// Only the first maxNodes+1 cells are candidates, so the sort stops there; stability
			// keeps lower indices first among ties.
			Arrays.sort(_tmpNPvalues, 0, maxNodes+1, comparator); // sorts up to the end index (exclusive)
			
			for( int a = 0; a <= maxNodes; a++ )
				res[a] = _tmpNPvalues[a].first;
			
		}
		
		return res;		
	}
	
/**
 * Scores each candidate successor by wiring edge (node, obs) to it, restoring the bound from
 * policyState, solving it on this controller and reading the bound at the initial belief in node
 * 0, so it costs one full solve per candidate. The edge is set back to -1 afterwards, which
 * assumes it was unassigned on entry. Ties put the higher node index first.
 */
public int[] orderNextNodesNaiveDONOTUSE(int node, int obs, int maxNodes, POMDPFlatMTJ pomdp, IFSCBoundMTJ bound,
			IFSCBoundMTJ.PolicyState policyState, double tolerance, double lb, boolean vi_early_stop) throws Exception {
		if( maxNodes >= getNumNodes() )
			maxNodes = getNumNodes() - 1;

		int[] res = new int[maxNodes+1];
		
		if( _tmpNPvalues == null ) {
			_tmpNPvalues = new PairIntDouble[getNumNodes()];
			for( int np = 0; np < getNumNodes(); np++ )
				_tmpNPvalues[np] = new PairIntDouble();
		}
		
			for( int np = 0; np <= maxNodes; np++ ) {
				_tmpNPvalues[np].first = np;
						
				double v = 0.0;
				
				_node2obs2node[node][obs] = np;
				
				bound.setInitFromPolicyState(policyState);
				bound.solve(this, tolerance, 0, lb, vi_early_stop);
					
				v = bound.getBound(pomdp._initBelief, 0);
										
				_node2obs2node[node][obs] = -1;
				
				_tmpNPvalues[np].second = v;
			}
			
			// sort
			Comparator<PairIntDouble> comparator = 
				new Comparator<PairIntDouble>() {
					@Override
					public int compare(PairIntDouble o1, PairIntDouble o2) {
						if( o1.second < o2.second )
							return 1;
						else if( o1.second > o2.second )
							return -1;
						else {
							if( o1.first < o2.first )
								return 1;
							else if( o1.first > o2.first )
								return -1;
							
							return 0;
						}
					}
				};
				
			Arrays.sort(_tmpNPvalues, 0, maxNodes+1, comparator); // sorts up to the end index (exclusive)
			
			for( int a = 0; a <= maxNodes; a++ )
				res[a] = _tmpNPvalues[a].first;
			
		
		return res;		
	}
	
	/**
	 * Counts nodes with at least one -1 edge, whatever their action; -2 edges do not count as
	 * free.
	 */
	public int numNodesWithFreeEdges() {
		int res = 0;
		for( int[] obs2node : _node2obs2node ) {
			boolean full = true;
			for( int node : obs2node )
				if( node == -1 ) {
					full = false;
					break;
				}
			
			if( !full )
				res++;
		}
		
		return res;
	}

	/**
	 * -2 edges count as specified here; only -1 in an edge or an action fails the test.
	 */
	public boolean isFullySpecified() {
		for( int[] obs2node : _node2obs2node )
			for( int node : obs2node )
				if( node == -1 )
					return false;
		
		for( int action : _node2action )
			if( action == -1 )
				return false;

		return true;
	}
	
	/**
	 * Sets first to 1 only when every node either has no defined edge or has all edges defined and
	 * an action; second counts the complete nodes seen. Example: a node with two of three edges
	 * defined returns first 0 at once, with second holding the count up to that node.
	 */
	public PairIntInt canPartialBeFullySpecified() {
		PairIntInt res = new PairIntInt(0,0);

		for(int n = 0; n < _node2action.length;  n++ ) {
			int[] obs2node = _node2obs2node[n];
			int numDefined = 0;
			int numUndefined = 0;

			for(int node : obs2node )
				if( node == -1 )
					numUndefined++;
				else
					numDefined++;
			
				if( numDefined > 0 && ( numUndefined > 0 || _node2action[n] == -1 ) )
					return res;
				
				if( numUndefined == 0 && _node2action[n] != -1  )
					res.second++;
		}
		
		res.first = 1;

		return res;
	}
	
	/**
	 * True when there are at least two nodes and all share one action value, including all -1;
	 * [2,2,2] gives true, a single node gives false.
	 */
	public boolean pruneSameActions() {
		if( _node2action.length == 1 )
			return false;
		
		for( int n = 1; n < _node2action.length;  n++ )
			if( _node2action[n-1] != _node2action[n] )
				return false;
			
		return true;
	}
	
	/**
	 * Scans nodes and observations in index order and returns the first unassigned edge of a node
	 * that has an action, or null when there is none.
	 */
	public PairIntInt getNextUnassignedPair() throws Exception {
		
		PairIntInt res = new PairIntInt();
		
		for( int node = 0; node < _node2action.length; node++ ) {
			if( _node2action[node] != -1 ) {
				for( int obs = 0; obs < _node2obs2node[node].length; obs++ )
					if( _node2obs2node[node][obs] == -1 ) {
						res.first = node;
						res.second = obs;
						return res;
					}
			}
		}

		return null;
	}
	
	/**
	 * Among unassigned edges of nodes with actions, returns the one whose observation is most
	 * likely across the node's stored beliefs; the strict comparison keeps the earliest pair on
	 * ties, and null means no open edge.
	 */
	public PairIntInt getBestPair(POMDPFlatMTJ pomdp) throws Exception {
		PairIntInt res = null;
		double maxProb = Double.NEGATIVE_INFINITY;
		double tmp;
		
		for( int node = 0; node < _node2action.length; node++ ) {
			if( _node2action[node] != -1 ) {
				for( int obs = 0; obs < _node2obs2node[node].length; obs++ )
					if( _node2obs2node[node][obs] == -1 ) {
						if( res == null ) {
							res = new PairIntInt();
							res.first = node;
							res.second = obs;
							maxProb = getNOPriority(node, obs, pomdp);
						} else {
							tmp = getNOPriority(node, obs, pomdp);
							if( tmp > maxProb ) {
								res.first = node;
								res.second = obs;
								maxProb = tmp;
							}
						}
					}
			}
		}

		return res;	
	}
	
	/**
	 * Same choice but scored from occupancy; with connectedOnly false, nodes without an action are
	 * also considered and the bound picks their action. nodes2occupancy needs an entry for every
	 * node visited.
	 */
	public PairIntInt getBestPair(POMDPFlatMTJ pomdp, IFSCBoundMTJ bound, final SparseVector[] nodes2occupancy, boolean connectedOnly) throws Exception {
		PairIntInt res = null;
		double maxProb = Double.NEGATIVE_INFINITY;
		double tmp;
		
		for( int node = 0; node < _node2action.length; node++ ) {
			if( (connectedOnly && _node2action[node] != -1) || (!connectedOnly) )
			   {
				for( int obs = 0; obs < _node2obs2node[node].length; obs++ )
					if( _node2obs2node[node][obs] == -1 ) {
						if( res == null ) {
							res = new PairIntInt();
							res.first = node;
							res.second = obs;
							maxProb = getNOPriority(bound, node, obs, pomdp, nodes2occupancy[node]);
						} else {
							tmp = getNOPriority(bound, node, obs, pomdp, nodes2occupancy[node]);
							if( tmp > maxProb ) {
								res.first = node;
								res.second = obs;
								maxProb = tmp;
							}
						}
					}
			}
		}

		return res;	
	}
	
	/**
	 * Sums the chance of obs after the node's action over all stored beliefs; the stored weights
	 * are not used, so beliefs with chances 0.3 and 0.6 give 0.9. Each term is clamped at 0.
	 */
	protected double getNOPriority(int node, int obs, POMDPFlatMTJ pomdp) throws Exception {		
		double res = 0.0;
		
		if( _tmpNextBelief2 == null )
			_tmpNextBelief2 = new SparseVector(pomdp._numS);
		
        SparseVector belief;
    	
        Iterator<PairDoubleObj<SparseVector>> beliefsIter = _node2belief2Probs[node].iterator();
        while (beliefsIter.hasNext()) {
            PairDoubleObj<SparseVector> entry = beliefsIter.next();
            belief = entry.second;
           
            pomdp._TO[_node2action[node]][obs].transMult( belief, _tmpNextBelief2 );
            
            res += Math.max(_tmpNextBelief2.sum(),0.0);
        }
        
		return res;
	}

	/**
	 * The occupancy vector is unnormalized, so the result is the occupancy mass that reaches obs
	 * rather than a probability.
	 */
	protected double getNOPriority(IFSCBoundMTJ bound, int node, int obs, POMDPFlatMTJ pomdp, SparseVector occupancy) throws Exception {		
		double res = 0.0;
		
		if( _tmpNextBelief2 == null )
			_tmpNextBelief2 = new SparseVector(pomdp._numS);
		
            int action = _node2action[node];
            
            if( action == -1 )
                action = bound.getBestAction(occupancy, this, node);
            
			pomdp._TO[action][obs].transMult( occupancy, _tmpNextBelief2 );
            
            res += Math.max(_tmpNextBelief2.sum(),0.0);
		
		return res;
	}

	/**
	 * Leaves every array and the generator null.
	 */
	protected FSController() {
    }

    /**
     * Creates a controller with every action and edge set to -1.
     */
    public FSController(int numNodes, int numObs){
        _rand = CRandomSingleton.getInstance().getGenertor();
        _node2obs2node = new int[numNodes][];
        _node2action = new int[numNodes];
        for( int i = 0; i < numNodes; i++ ) {
            _node2obs2node[i] = new int[numObs];
            _node2action[i] = -1;
            for(int j= 0; j < numObs; j++ )
                _node2obs2node[i][j] = -1;
        }
    }

    /**
     * Clears actions and edges in place, keeping the sizes.
     */
    public void clearAllEdgesActions() {
    	Arrays.fill(_node2action, -1);
    	for( int[] ar : _node2obs2node )
    		Arrays.fill(ar, -1);
    }

	/**
	 * For each other node with the same assigned action, the flag is set when for every
	 * observation both edges are assigned and either equal or both inside {node, n}. Example: both
	 * nodes with action 3, node 0 edges {1,1} and node 1 edges {0,1} pass. The loop neither breaks
	 * nor returns early, so the value returned comes from the highest-indexed node sharing the
	 * action.
	 */
	public boolean canPrune(int node) {
        boolean canPrune = false;
        for( int n = 0; n < _node2action.length; n++ )
            if( n != node && _node2action[node] == _node2action[n] && _node2action[node] != -1) {
                canPrune = true;
                for( int o = 0; o < _node2obs2node[node].length; o++ )
                    if( _node2obs2node[node][o] == -1 || _node2obs2node[n][o] == -1 ) {
                        canPrune = false;
                        break;
                    }
                    else if( _node2obs2node[node][o] != _node2obs2node[n][o] && (_node2obs2node[node][o] != node && _node2obs2node[node][o] != n || 
                            _node2obs2node[n][o] != n && _node2obs2node[n][o] != node) ) {
                                canPrune = false;
                                break;
                            }
            }

        return canPrune;
    }

    /**
     * Copies the action and edge arrays element by element and shares the generator; beliefs,
     * scratch buffers and pair matrices are left null.
     */
    public FSController(FSController controller) {
        _rand = controller._rand;
        _node2obs2node = new int[controller.getNumNodes()][];
        _node2action = new int[controller.getNumNodes()];
        for( int i = 0; i < controller.getNumNodes(); i++ ) {
            _node2obs2node[i] = new int[controller.getNumObs()];
            _node2action[i] = controller._node2action[i];
            for(int j= 0; j < controller.getNumObs(); j++ )
                _node2obs2node[i][j] = controller._node2obs2node[i][j];
        }
    }

    /**
     * Reads whitespace-separated integers: node count, observation count, then node count times
     * observation count successors row by row, then one action per node, the layout saveController
     * writes.
     */
    public FSController(String path) throws Exception {
        _rand = CRandomSingleton.getInstance().getGenertor();
        FileInputStream fstream = new FileInputStream(path);
        Scanner scanner = new Scanner(fstream);
        try {
        
            int numNodes, numObs, np;

            numNodes=scanner.nextInt();
            _node2action = new int[numNodes];

            numObs=scanner.nextInt();
            _node2obs2node = new int[numNodes][];

            for( int n = 0; n < numNodes; n++ ) {
                _node2obs2node[n] = new int[numObs];

                for( int o = 0; o < numObs; o++ ) {
                    np = scanner.nextInt();
                    _node2obs2node[n][o] = np;
                }
            }

            for( int n = 0; n < numNodes; n++ ) {
                _node2action[n] = scanner.nextInt();
            }

        } finally {
            fstream.close();
        }
    }

    /**
     * Writes the counts on separate lines, each successor row as space-separated numbers, then one
     * action per line, the layout the path constructor reads.
     */
    public void saveController( String path ) throws Exception {

        FileWriter fw = new FileWriter(path);
        BufferedWriter bw = new BufferedWriter(fw);
        PrintWriter fileOut = new PrintWriter(bw);

        int numNodes = _node2action.length;
        int numObs = _node2obs2node[0].length;

        fileOut.println(numNodes);
        fileOut.println(numObs);

        for( int n = 0; n < numNodes; n++ )  {
            for( int o = 0; o < numObs; o++ ) {
                fileOut.print(_node2obs2node[n][o]);
                if( o != numObs-1 )
                    fileOut.print(" ");
            }
            fileOut.println();
        }

        for( int n = 0; n < numNodes; n++ ) {
            fileOut.println(_node2action[n]);
        }

        fileOut.close();
        
    }

    /**
     * Deep copy of the structure through the copy constructor.
     */
    public FSController copy() {
        return new FSController(this);
    }

    /**
     * Copies the other controller's values into the existing arrays, so this controller must have
     * at least as many nodes and observations.
     */
    public void reload( FSController controller) {
        for( int i = 0; i < controller.getNumNodes(); i++ ) {
            _node2action[i] = controller._node2action[i];
            for(int j= 0; j < controller.getNumObs(); j++ )
                _node2obs2node[i][j] = controller._node2obs2node[i][j];
        }
    }

    /**
     * Replaces every row and gives each node a uniform action in [0, numActions) and each edge a
     * uniform node, yielding a fully specified controller.
     */
    public void randomInit(int numActions) {
        for( int i = 0; i < getNumNodes(); i++ ) {
            _node2obs2node[i] = new int[getNumObs()];
            _node2action[i] = CRandomSingleton.getInstance().getGenertor().nextInt(numActions);
          for(int j= 0; j < getNumObs(); j++ )
                _node2obs2node[i][j] = CRandomSingleton.getInstance().getGenertor().nextInt(getNumNodes());
        }
    }
    
    /**
     * Like randomInit, but every node gets oneAction.
     */
    public void randomInitOneAction(int oneAction) {
        for( int i = 0; i < getNumNodes(); i++ ) {
            _node2obs2node[i] = new int[getNumObs()];
            _node2action[i] = oneAction;
          for(int j= 0; j < getNumObs(); j++ )
                _node2obs2node[i][j] = CRandomSingleton.getInstance().getGenertor().nextInt(getNumNodes());
        }
    }


    public int getNumNodes() {
        return _node2obs2node.length;
    }
    public int getNumObs() {
        // Reads row 0, so at least one node is required.
        return _node2obs2node[0].length;
    }

    /**
     * Writes the dot file and also runs the external renderer and viewer.
     */
    public void print_dot( String fileStemPath, String[] obs2name, String[] action2name ) throws Exception {
        print_dot(fileStemPath, obs2name, action2name, true);
    }
    
    /**
     * Writes fileStemPath.dot with a node per controller node, labeled with its action when it has
     * one, and an edge per successor >= 0, labeled and coloured by observation, so -1 and -2 edges
     * are not drawn. When genDot is set it renders an SVG with /usr/bin/dot and then opens it in
     * /usr/bin/gthumb.
     */
    public void print_dot( String fileStemPath, String[] obs2name, String[] action2name, boolean genDot ) throws Exception {

        // add colours (arbitrary) to distinguish observations
        int numColours = 41;
        // Quoted strings ready to use as the dot colour attribute, one per observation index.
        String[] colours = new String[numColours];
        colours[0] = new String("\"#FF0000\"");
        colours[1] = new String("\"#00FF00\"");
        colours[2] = new String("\"#0000FF\"");
        colours[3] = new String("\"#FFA500\"");
        colours[4] = new String("\"#000000\"");
        
        colours[5] = new String("\"#FFFF00\"");
        colours[6] = new String("\"#FF00FF\"");
        colours[7] = new String("\"#00FFFF\"");
        colours[8] = new String("\"#8A2BE2\"");

        colours[9] = new String("\"#7FFF00\"");
        colours[10] = new String("\"#B8860B\"");
        colours[11] = new String("\"#00CED1\"");
        colours[12] = new String("\"#1E90FF\"");

        colours[13] = new String("\"#008000\"");
        colours[14] = new String("\"#9370DB\"");
        colours[15] = new String("\"#000F0F\"");
        colours[16] = new String("\"#00F00F\"");

        colours[17] = new String("\"#0F000F\"");
        colours[18] = new String("\"#F0000F\"");
        colours[19] = new String("\"#000FFF\"");
        colours[20] = new String("\"#00F0FF\"");

        colours[21] = new String("\"#000007\"");
        colours[22] = new String("\"#007000\"");
        colours[23] = new String("\"#070000\"");
        colours[24] = new String("\"#700000\"");

        colours[25] = new String("\"#000707\"");
        colours[26] = new String("\"#007007\"");
        colours[27] = new String("\"#070007\"");
        colours[28] = new String("\"#700007\"");

        colours[29] = new String("\"#000777\"");
        colours[30] = new String("\"#007077\"");

        colours[31] = new String("\"#000007\"");
        colours[32] = new String("\"#007000\"");
        colours[33] = new String("\"#070000\"");
        colours[34] = new String("\"#700000\"");

        colours[35] = new String("\"#000707\"");
        colours[36] = new String("\"#007007\"");
        colours[37] = new String("\"#070007\"");

        colours[38] = new String("\"#F0F8FF\"");
        colours[39] = new String("\"#FF6347\"");
        colours[40] = new String("\"#9ACD32\"");

        // More observations than palette entries get black for the extra indices, so each
        // observation index has a colour.
        if( getNumObs() > numColours ) {
            int newSize = getNumObs();
            String [] tmpColours = new String[newSize];
            System.arraycopy(colours, 0, tmpColours, 0, numColours);
            for( int i = numColours; i < newSize; i++ ) {
                tmpColours[i] = new String("\"#000000\"");
            }
            numColours = newSize;
            colours = tmpColours;
        }

        if( getNumObs() > numColours )
            throw new Exception("add more colours for dot print");

        FileWriter fstream = new FileWriter(fileStemPath + ".dot");
        BufferedWriter out = new BufferedWriter(fstream);

        out.write("digraph deterministic_controller {\n\n");
        out.write("\tnode [shape=oval]\n\n");

        // define nodes
        for( int i = 0; i < getNumNodes(); i++ ) {
        	out.write("\tN_" + i);
        	if( _node2action[i] != -1 )
        		out.write(" [label=\"N_" + i + "/" + getActionName(action2name, _node2action[i]) + "\"]");
        	out.write(";\n");
        }

        // define edges
    	for( int i = 0; i < getNumNodes(); i++ )
    		for( int j = 0; j < getNumObs(); j++ )
    			if( _node2obs2node[i][j] >= 0 )
    				out.write("\tN_" + i + " -> N_" + _node2obs2node[i][j] + " [label=\"" + getObsName(obs2name, j) + "\", color="+colours[j]+"]"+"\n");

        out.write("\n}\n");

        out.close();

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
        // Waiting for the renderer ensures the SVG is written before the viewer opens it; the
        // viewer itself is not waited for.
        process.waitFor();
        
        String[] cmd2 = {
                "/usr/bin/gthumb",
                fileStemPath + ".svg"
        };
        run.exec(cmd2);
        
        }
    }

    /**
     * Prints the same nodes and edges to standard output; only -1 edges are skipped, so -2
     * successors appear as N_-2.
     */
    public void print( String[] obs2name, String[] action2name ) throws Exception {

        // print nodes
        for( int i = 0; i < getNumNodes(); i++ ) {
        	System.out.print("N_" + i);
        	if( _node2action[i] != -1 )
        		System.out.print("/" + getActionName(action2name, _node2action[i]));
        	System.out.println();
        }

        	for( int i = 0; i < getNumNodes(); i++ )
        		for( int j = 0; j < getNumObs(); j++ )
                        if( _node2obs2node[i][j] != -1 )
        			System.out.println("N_" + i + "--" + getObsName(obs2name, j) + "--> N_" + _node2obs2node[i][j] );
    }

    /**
     * Uses the name table when given, otherwise "O_" plus the index.
     */
    protected String getObsName( String[] map, int index ) {

        if( map != null )
            return map[index];

    	String ret = new String("O_");
    	ret = ret + index;

    	return ret;
    }

    /**
     * Uses the name table when given, otherwise "A_" plus the index.
     */
    protected String getActionName( String[] map, int index ) {

        if( map != null )
            return map[index];

    	String ret = new String("A_");
    	ret = ret + index;

    	return ret;
    }

	/**
	 * Requires a prior repeated-tree check to have built _M.
	 */
	public void printM() {
		for( int i = 0; i < _M.length; i++ ) {
			for( int j = 0; j < _M.length; j++ ) {
				System.out.print(_M[i][j]);
				if( j < _M.length-1 )
					System.out.print(" ");
			}
			System.out.println();
		}
	}

	/**
	 * Finds the set C of nodes whose whole reachable subgraph is fully specified and returns its
	 * size. Nodes start in C when they have an action and no -1 edge, and each pass drops nodes
	 * with a successor outside C until a pass changes nothing. Example: 0 to 1, 1 to 2, node 2
	 * with an open edge: C starts as {0,1}, the first pass drops 1 and the second drops 0,
	 * returning 0.
	 */
	public int completeTrees() throws Exception {
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
		// Sized at first use and not resized afterwards.
		if( _node2C == null )
			_node2C = new boolean[numNodes];

		int numTrues = numNodes;
		
		for( int n = 0; n < numNodes; n++ ) { // nodes to L trees
			_node2C[n] = true;
			if( _node2action[n] != -1 ) {
				for( int o = 0; o < numObs; o++ )
					if( _node2obs2node[n][o] == -1 ) {
						_node2C[n] = false;
						numTrues--;
						break;
					}
			} else {
				_node2C[n] = false;
				numTrues--;
			}

		}

		boolean changed = true;

		while( changed && numTrues > 0 ) {
			changed = false;

			for( int n = 0; n < numNodes; n++ ) 
				if( _node2C[n] )
					for( int o = 0; o < numObs; o++ ) {
						int nextNode = _node2obs2node[n][o];
						if( !_node2C[nextNode] ) {
							_node2C[n] = false;
							numTrues--;
							changed = true;
							break;
						}
					}
		}
		
		return numTrues;
		
	}

	/**
	 * Marks pairs in C with equal actions as candidates, then repeatedly clears a pair when some
	 * observation leads its two nodes to a pair that is not marked, until nothing changes; a
	 * surviving pair means two nodes in C have identical subtrees. The diagonal stays true, so a
	 * shared successor never clears a pair.
	 */
	public boolean checkRepeatedTrees() throws Exception {
		// find the C set
		// if no node is in C return false
		if( completeTrees() == 0 )
			return false;
		
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
		// we have one or more nodes in the C - do we have any repeated trees?
		
		if( _M == null ) {
			_M = new boolean[numNodes][];
			for( int n = 0; n < numNodes; n++ ) {
				_M[n] = new boolean[numNodes];
				Arrays.fill(_M[n], false);
				_M[n][n] = true;
			}
		}
		
		for( int n = 0; n < numNodes; n++ ) // lower triangle blank
			if( _node2C[n] )
				for( int n2 = n+1; n2 < numNodes; n2++ ) // restricted to nodes in the C set
					if( _node2C[n2] && _node2action[n] == _node2action[n2] ) 
						_M[n][n2] = true;
		
		boolean changed = true;
		
		while( changed ) {
			changed = false;
			
			for( int n = 0; n < numNodes; n++ ) 
				if( _node2C[n] )
					for( int n2 = n+1; n2 < numNodes; n2++ ) 
						if( _node2C[n2] && _M[n][n2] )
							for( int o = 0; o < numObs; o++ ) {
								int next1 = _node2obs2node[n][o];
								int next2 = _node2obs2node[n2][o];
								
								// Ordering the successors keeps the lookup in the upper triangle
								// where the marks live.
								if( next1 > next2 ) {
									int tmp = next1;
									next1 = next2;
									next2 = tmp;
								}
								
								if( !_M[next1][next2] ) {
									_M[n][n2] = false;
									changed = true;
									break;
								}
							}
		}
		

		
		for( int n = 0; n < numNodes; n++ ) // lower triangle blank
			if( _node2C[n] )
				for( int n2 = n+1; n2 < numNodes; n2++ ) { // restricted to nodes in the C set
					if( _node2C[n2] && _M[n][n2] ) {
						return true;
					}
				}
		
		return false;
	}
	
	/**
	 * Symmetry test on node numbering: scanning edges row by row, the first edge may be at most 1
	 * and each later assigned edge at most one above the largest seen so far. Example: rows [1,2]
	 * then [4,...] give true, since 4 exceeds 2+1.
	 */
	public boolean isNodePermNotCanonical() {
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
		if( _node2obs2node[0][0] > 1 )
			return true;

		int maxEdge = -1;

		for( int n = 0; n < numNodes; n++ )
			for( int o = 0; o < numObs; o++ ) {
				if( n==0 && o==0 )
					maxEdge = _node2obs2node[n][o];
				else {
					if( _node2obs2node[n][o] != -1 && _node2obs2node[n][o] > maxEdge+1 )
						return true;
					
					if( maxEdge < _node2obs2node[n][o] )
						maxEdge = _node2obs2node[n][o];
				}
			}

		return false;
	}
	
	public boolean RepeatedTreesPartialNonIncremental() throws Exception {
		// set up M
		// all cells are true (except for symmetric)
		// for each node-pair, if the nodes have different actions, turn bool to false
		// repeat for each node-pair in the matrix ( until no changes ):
		//      look at the nodes that the node-pair map into
		//      if any of them are false, -> set to false
		// go through the entire matrix once again
		// if any is true, return true
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
		if( _M == null )
			_M = new boolean[numNodes][];

		for( int n = 0; n < numNodes; n++ ) {
			if( _M[n] == null )
				_M[n] = new boolean[numNodes];
			// The whole matrix, diagonal and lower triangle included, starts true; only upper
			// cells are cleared later.
			Arrays.fill(_M[n],true);
		}
		
		for( int n = 0; n < numNodes; n++ ) // lower triangle blank
				for( int n2 = n+1; n2 < numNodes; n2++ ) {
					if( _node2action[n] == -1 || _node2action[n2] == -1 || _node2action[n] != _node2action[n2] ) // or not fully specified
						_M[n][n2] = false;
					
					for( int o = 0; o < numObs; o++ )
						if( _node2obs2node[n][o] == -1 || _node2obs2node[n2][o] == -1 ) // can't merge unspecified nodes
							_M[n][n2] = false;
				}
		
		boolean changed = true;
		
		while( changed ) {
			changed = false;
			
			for( int n = 0; n < numNodes; n++ ) // lower triangle is blank	
				for( int n2 = n+1; n2 < numNodes; n2++ ) 
					if( _M[n][n2] )
						for( int o = 0; o < numObs; o++ ) {
							int next1 = _node2obs2node[n][o];
							int next2 = _node2obs2node[n2][o];
							
							// With next1 > next2 the lower cell is still true, so testing both
							// cells lets the upper one decide; equal successors hit the diagonal,
							// which stays true.
							if( !_M[next1][next2] || !_M[next2][next1] ) {
								_M[n][n2] = false;
								changed = true;
								break;
							}
						}
		}
		

		
		for( int n = 0; n < numNodes; n++ ) // lower triangle blank
				for( int n2 = n+1; n2 < numNodes; n2++ ) {
					if( _M[n][n2] ) {
						return true;
					}
				}
		
		return false;
	}

	/**
	 * Repeated-tree check limited to fully specified nodes, using its own matrix _Minc. Successors
	 * outside that set are marked only on the diagonal, so pairs reaching them survive only when
	 * both go to the same node. Once a pair survives, the upper cells between fully specified
	 * nodes are cleared before returning true; when none survives they are already false, so each
	 * call starts with only the diagonal set.
	 */
	public boolean RepeatedTreesPartialIncremental() throws Exception {
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
		fullySpecifiedNodes(); // sets _fullySpec2Index
		
		if( _fullySpec2Index.first == 0 )
			return false;
		
		if( _Minc == null ) {
			_Minc = new boolean[numNodes][];
			for( int n = 0; n < numNodes; n++ ) {
				_Minc[n] = new boolean[numNodes];
				Arrays.fill(_Minc[n], false);
				_Minc[n][n] = true;
			}
		}
			
		for( int ni = 0; ni < _fullySpec2Index.first; ni++ ) { // set T (1) for pairs of fully specified nodes
			int n = _fullySpec2Index.second[ni];
			for( int ni2 = ni+1; ni2 < _fullySpec2Index.first; ni2++ ) {
				int n2 = _fullySpec2Index.second[ni2];
				if( _node2action[n] == _node2action[n2] )
					_Minc[n][n2] = true;
			}
		}
		
		boolean changed = true;

		while( changed ) {
			changed = false;
			for( int ni = 0; ni < _fullySpec2Index.first; ni++ ) {
				int n = _fullySpec2Index.second[ni];
				for( int ni2 = ni+1; ni2 < _fullySpec2Index.first; ni2++ ) {
					int n2 = _fullySpec2Index.second[ni2];
					if( _Minc[n][n2] )
						for( int o = 0; o < numObs; o++ ) {
							int next1 = _node2obs2node[n][o];
							int next2 = _node2obs2node[n2][o];
								
							if( next1 > next2 ) {
								int tmp = next1;
								next1 = next2;
								next2 = tmp;
							}
								
							if( !_Minc[next1][next2] ) {
								_Minc[n][n2] = false;
								changed = true;
								break;
							}
						}
				}
			}
		}

		// check whether any pair of nodes is repeated
		for( int ni = 0; ni < _fullySpec2Index.first; ni++ ) {
			int n = _fullySpec2Index.second[ni];
			for( int ni2 = ni+1; ni2 < _fullySpec2Index.first; ni2++ ) {
				int n2 = _fullySpec2Index.second[ni2];
				// Indices in second are ascending, so n < n2 and the upper cell is the one set
				// above.
				if( _Minc[n][n2] || _Minc[n2][n] ) {
				
					// set all of them to false
					for( int i = 0; i < _fullySpec2Index.first; i++ ) {
						int nodei = _fullySpec2Index.second[i];
						for( int j = i+1; j < _fullySpec2Index.first; j++ ) {
							int nodej = _fullySpec2Index.second[j];
							if( nodei != nodej )
								_Minc[nodei][nodej] = false;
						}
					}
					
					return true;
				}
			}
		}
		
		return false;
	}

	// fills _fullySpec2Index and returns the number of fully specified nodes
	public int fullySpecifiedNodes() throws Exception {
		// Only nodes with an action and no -1 edge are listed, in ascending order.
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
		if( _fullySpec2Index == null )
			_fullySpec2Index = new PairIntObj<int[]>(0, new int[numNodes]);
		
		_fullySpec2Index.first = 0;
		
		for( int n = 0; n < numNodes; n++ ) {
			if( _node2action[n] != -1 ) {
				boolean ok = true;

				for( int o = 0; o < numObs; o++ )
					if( _node2obs2node[n][o] == -1 ) {
						ok = false;
						break;
					}

				if( ok ) {
					_fullySpec2Index.second[_fullySpec2Index.first++] = n;
				}
			}
		}
		
		return _fullySpec2Index.first;
	}

	/**
	 * Removes nodes whose value vector is pointwise no better than another's: each pair not yet
	 * dominated is compared, the loser is recorded with its replacement, edges into losers are
	 * redirected, and the remaining nodes are compressed. Returns the number removed.
	 */
	public int reduceController(int verbose, String stemPath, POMDPFlatMTJ pomdp, double[][] alphas) throws Exception {
		
		int numNodes = this.getNumNodes();
		int numS = pomdp._numS;
		
		LinkedList<PairIntInt> dominatedBy = new LinkedList<PairIntInt>();
		TIntHashSet dominated = new TIntHashSet();
		int numAlphaComp = 0;

		for( int n1 = 0; n1 < numNodes; n1++ ) {
			
			if( dominated.contains(n1))
				continue;

				for( int n2 = n1+1; n2 < numNodes; n2++ ) {
					
					if( dominated.contains(n2))
						continue;
					
					int check = notDominatedCheck( alphas, n1, n2, numS );
					numAlphaComp++;

					if( check == -1 ) {
						dominatedBy.add(new PairIntInt(n1,n2)); // remove n1 and replace with n2
						dominated.add(n1);
						// Once n1 is dominated it is not compared further.
						break;
					} else if(check == 1) {
						dominatedBy.add(new PairIntInt(n2,n1));
						dominated.add(n2);	
					}
				}		
		}
		
		if( verbose > 0 ) 
			System.out.println("num alpha vector comparisons is " + numAlphaComp + " out of " + Math.pow(numNodes,2));

		if( ! dominatedBy.isEmpty() ) {
			divertEdges( dominatedBy );
			// compress nodes (remove the safe-to-remove ones)
			// numNodes is still valid
			TIntHashSet nonDominated	 = new TIntHashSet(numNodes);
			for( int n = 0; n < numNodes; n++ ) {
				if( !dominated.contains(n) )
					nonDominated.add(n);
			}
			
			compress(nonDominated);
			
			return dominated.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * Redirects every edge into a removed node to its replacement and clears the removed node's
	 * edges and action. The pass repeats while any edge moved, so edges moved onto a node that is
	 * itself replaced move again; a chain 0 to 1, 1 to 2 ends at 2.
	 */
	public void divertEdges(LinkedList<PairIntInt> dominatedBy ) {
		// update edges anterior to removed nodes
		// update node2action
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
		boolean changed = true;

		while( changed ) {
			changed = false;

		for( PairIntInt p : dominatedBy ) {
			int n2 = p.first;
			int n = p.second;
			
			// for all incoming edges to n2 -> divert them to n
			for( int nsrc = 0; nsrc < numNodes; nsrc++ )
				for( int o = 0; o < numObs; o++ ) {
					if( _node2obs2node[nsrc][o] == n2 ) {
						changed = true;
						_node2obs2node[nsrc][o] = n;
					}
					_node2obs2node[n2][o] = -1;
				}
				
			_node2action[n2] = -1;
		}
		}

	}
	
	/**
	 * Returns -1 when alphas[n1] is no more than 1e-8 above alphas[n2] in every state and below it
	 * somewhere, 1 when the reverse holds or the two are equal within tolerance, and 0 as soon as
	 * each exceeds the other in some state. Example: [1,2] against [1,3] returns -1.
	 */
	public int notDominatedCheck(double[][] alphas, int n1, int n2, int numS) {
		double epsilon = 1e-8;
		boolean n1Domin = true;
		boolean n2Domin = true;
		for( int s = 0; s < numS; s++ ) {
			if( alphas[n1][s] - alphas[n2][s] > epsilon ) 
				n1Domin = false;
			if( alphas[n1][s] - alphas[n2][s] < -epsilon ) 
				n2Domin = false;

			if( !n1Domin && !n2Domin )
				return 0;
		}
		
		if( n1Domin && n2Domin ) 
			return 1; // arbitrarily return 1 here
		
		if( n1Domin )
			return -1;
		else
			return 1;
	}

	/**
	 * Replaces each -2 edge by a self-loop and reports whether any was found.
	 */
	public boolean assignZeroProbEdgesSelfLoops() {
		boolean defined = false;
		
		for( int n =0; n < getNumNodes(); n++ )
			for( int o = 0; o < getNumObs(); o++ ) {
				int np = _node2obs2node[n][o];
				if( np == -2 ) {
					_node2obs2node[n][o] = n;
					defined = true;
				}
			}
		
		return defined;
	}
	
	// deterministic!
	public boolean reduceController( int verbose, String stemPath, POMDPFlatMTJ pomdp ) throws Exception {
		// Merges nodes with matching policy subtrees, treating -2 edges as wildcards: the check
		// fills _M and divertEdges() merges the marked pairs, which must come right after since it
		// reads that matrix. Nodes that keep an action survive, their -2 edges are filled and the
		// rest compressed away; returns false only when no node has an action.
		if( RepeatedTreesPartialNonIncrementalOnPolicyTrees() ) {
			divertEdges();
		}

		TIntHashSet nodes = nodesWithActions();

		if( nodes != null && nodes.size() > 0 ) {
			// Must run before compress, since compress calls reset() and findCompatibleNode reads
			// _M.
			boolean zeroProbEdgesExisted = assignZeroProbEdges(nodes);

			if( nodes.size() < getNumNodes() )
				compress(nodes);

			if( verbose > 0 ) 
				print_dot(stemPath + "Compressed1", pomdp._observationToName, pomdp._actionToName);

			// Filled -2 edges can make new pairs equivalent, so a second check on assigned edges
			// runs; it refills _M, building it anew if compress dropped it.
			if( zeroProbEdgesExisted ) {
					if( RepeatedTreesPartialNonIncremental() ) {
						if( verbose > 0 )
							System.out.println("The second round of reductions.");

						divertEdges();
						nodes = nodesWithActions();

						if( nodes == null || nodes.size() == 0 )
							throw new Exception("something wrong, the controller should be closed here");

						if( nodes.size() < getNumNodes() )
							compress(nodes);

						if( verbose > 0 )
							print_dot(stemPath + "Compress2", pomdp._observationToName, pomdp._actionToName);
					}
			}
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Nodes with an assigned action, collected into a new set.
	 */
	public TIntHashSet nodesWithActions() {
		TIntHashSet res = new TIntHashSet();
		for( int n = 0; n < getNumNodes(); n++ )
			if( _node2action[n] != -1 )
				res.add(n);

		return res;
	}
	
	// returns true and reduces the controller if successful; false otherwise
	public boolean reduceFromPolicyTree(int verbose, String stemPath, POMDPFlatMTJ pomdp) throws Exception {
		// have to close first ignoring the zero-product edges:
		// list all the visited nodes ignoring -2 and (should via check separately!) specified actions
		// assign the -2s to these nodes, unless available transition
		// if not possible for some, return false
		// 2nd round of nodes reductions if any -2s
		// check for no more loops otherwise return false
		// then compress

		if( RepeatedTreesPartialNonIncrementalOnPolicyTrees() ) {
			// Runs only when the -2-aware check finds a repeated pair; otherwise returns false
			// without touching the edges.
			divertEdges();
			
			// Keeps only nodes reachable from node 0; a reachable -1 edge makes the whole
			// reduction return false.
			TIntHashSet nodes = isClosedIgnoringZeroProbEdges();
			
			if( nodes != null ) {
				boolean zeroProbEdgesExisted = assignZeroProbEdges(nodes);
			
			if( nodes.size() < getNumNodes() )
				compress(nodes);

			
			if( verbose > 0 )
				print_dot(stemPath + "TreeToContr", pomdp._observationToName, pomdp._actionToName);

			if ( zeroProbEdgesExisted ) {
				if( RepeatedTreesPartialNonIncremental() ) {
					
					if( verbose > 0 )
						System.out.println("The second round of reductions.");

					divertEdges();
					nodes = isClosedIgnoringZeroProbEdges();

					if( nodes == null )
						throw new Exception("something wrong, the controller should be closed here");

					if( nodes.size() < getNumNodes() )
						compress(nodes);
					
					if( verbose > 0 )
						print_dot(stemPath + "Contr2", pomdp._observationToName, pomdp._actionToName);
				}
			}

			return true;
			
			} else
				return false;
		} else
			return false;
	}

	
	/**
	 * Drops the matrices so the next check allocates them for the current node count.
	 */
	public void reset() {
		_M = null; //used also in divertEdges
		_Minc = null;
	}
	
	/**
	 * For each upper pair marked in _M, redirects every edge into the higher node to the lower one
	 * and clears the higher node's edges and action. Example: _M[1][3] true sends every edge into
	 * 3 to 1. _M must come from a check on the current node count.
	 */
	public void divertEdges() {
		// update edges anterior to removed nodes
		// update node2action
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
			for( int n = 0; n < numNodes; n++ )
				for( int n2 = n+1; n2 < numNodes; n2++ ) 
					if( _M[n][n2] ) { // removing n2
						for( int nsrc = 0; nsrc < numNodes; nsrc++ )
							for( int o = 0; o < numObs; o++ ) {
								if( _node2obs2node[nsrc][o] == n2 ) 
									_node2obs2node[nsrc][o] = n;
								_node2obs2node[n2][o] = -1;
							}
			
						_node2action[n2] = -1;
					}

	}

	// return null if not closed
	public TIntHashSet isClosedIgnoringZeroProbEdges() {
		// Search from node 0 that does not follow -2 edges; returns the reachable nodes, or null
		// as soon as a reached node has a -1 edge.
		int numObs = this.getNumObs();
		LinkedList<Integer> queue = new LinkedList<Integer>();
		TIntHashSet added = new TIntHashSet();
		queue.add(0);
		added.add(0);

		while( ! queue.isEmpty() ) {
			int n = queue.pollLast();
			for( int o = 0; o < numObs; o++ ) {
				int np = _node2obs2node[n][o];
				if( np == -1 )
					return null;
				else if( np == -2 )
					continue;
			
				if( ! added.contains(np) ) {
					queue.add(np);
					added.add(np);
				}
			}
		}

		return added;
	}

	// currently assuming that repeated tree check has been run
	public boolean assignZeroProbEdges(TIntHashSet nodes) {

		// Each -2 edge of a kept node, visited in ascending order, first copies the successor a
		// compatible node has for that observation, otherwise the assigned successor of the first
		// other kept node with the same action; any -2 still left becomes a self-loop. Returns
		// whether any -2 edge was replaced.
		boolean defined = false;
		int[] addedList = nodes.toArray();
		Arrays.sort(addedList);

		// loop over -2 flags
		for( int n : addedList ) {
			for( int o = 0; o < getNumObs(); o++ ) {
				int np = _node2obs2node[n][o]; 
				if( np == -2 ) {
					// if found one, try and find a compatible node in the permitted set
					int cn = findCompatibleNode(addedList, n );
					if( cn != -1 ) {
						_node2obs2node[n][o] = _node2obs2node[cn][o];
						defined = true;
					} else { // alternatively, find if there is a node with the same action that's available
						for( int n2 : addedList ) {
							if( n2 != n && _node2action[n2] == _node2action[n] ) {
								int np2 = _node2obs2node[n2][o];
								if( np2 >= 0 ) {
									_node2obs2node[n][o] = np2;
									defined = true;
									break;
								}
							}
						}

					}
				}
			}
		}

		for( int n : addedList )
			for( int o = 0; o < getNumObs(); o++ ) {
				int np = _node2obs2node[n][o]; 
				if( np == -2 ) {
					_node2obs2node[n][o] = n; // self-loop if no node found
					defined = true;
				}
			}

		return defined;
	} 

	
	/**
	 * Returns the first other node with the same action whose successors agree with node's
	 * wherever neither is -2, equal successors or pairs marked in _M counting as agreement; -1 if
	 * none.
	 */
	public int findCompatibleNode(int[] nodes, int node) {
		for( int n : nodes ) {
			if( n != node && _node2action[n] == _node2action[node] ) {
				boolean compatible = true;
				for( int o = 0; o < getNumObs(); o++ ) {
					int nnext = _node2obs2node[n][o];
					int nodenext = _node2obs2node[node][o];
					if( nnext != -2 && nodenext != -2 && nnext != nodenext ) {
						int n1 = Math.min(nnext,nodenext);
						int n2 = Math.max(nnext,nodenext);

						if( !_M[n1][n2] ) {
							compatible = false;
							break;
						}
					}
				}
				
				if( compatible )
					return n;
			}
		}
		return -1;
	}
	
	/**
	 * Always throws; compress is the way to remove nodes here.
	 */
	public void removeNodes(TIntObjectMap<double[]> removedNodes) throws Exception {
		throw new Exception("this method cannot be called on deterministic controllers; use compress(TIntHashSet nodes) instead");
	}
	
	/**
	 * Keeps the given nodes in ascending order and renumbers them 0..k-1, remapping assigned edges
	 * by binary search and leaving -1 and -2 as they are. Example: keeping {0,2,5} turns an edge
	 * to 5 into 2. Every assigned edge of a kept node must point to a kept node, because
	 * binarySearch returns a negative value for a missing key.
	 */
	public void compress(TIntSet nodes) throws Exception {
		// assumes closed, etc.
		int newNumNodes = nodes.size();
		int[] newNode2action = new int[newNumNodes];
		int[][] newNode2obs2node = new int[newNumNodes][];
		for( int n = 0; n < newNumNodes; n++ )
			newNode2obs2node[n] = new int[getNumObs()];
		
		int[] closedNodes = nodes.toArray();
		Arrays.sort(closedNodes);


		// transfer the ones that remain
		for( int n = 0; n < closedNodes.length; n++ ) {
			newNode2action[n] = _node2action[closedNodes[n]];
			System.arraycopy(_node2obs2node[closedNodes[n]],0,newNode2obs2node[n],0,getNumObs());

			// retab the new edges
			for( int o = 0; o < getNumObs(); o++ ) {
				if( newNode2obs2node[n][o] >= 0 )
					newNode2obs2node[n][o] = Arrays.binarySearch(closedNodes, newNode2obs2node[n][o]);
			}
		}

		_node2action = newNode2action;
		_node2obs2node = newNode2obs2node;
		reset();
	}
	
	/**
	 * The whole matrix starts true and only upper cells are cleared, so as in
	 * RepeatedTreesPartialNonIncremental the upper cell decides at the successor test;
	 * divertEdges() then reads the result.
	 */
	public boolean RepeatedTreesPartialNonIncrementalOnPolicyTrees() throws Exception {
		// treats -2s as *s
		// set up M
		// all cells are true (except for symmetric)
		// for each node-pair, if the nodes have different actions, turn bool to false
		// repeat for each node-pair in the matrix ( until no changes ):
		//      look at the nodes that the node-pair map into
		//			the following cases:
		//				both edges -2 or any edge -1 -> skipped
		//				one edge -2 and the other assigned -> false
		//				any is false -> false
		// go through the entire matrix once again
		// if any is true, return true
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
		if( _M == null )
			_M = new boolean[numNodes][];

		for( int n = 0; n < numNodes; n++ ) {
			if( _M[n] == null )
				_M[n] = new boolean[numNodes];
			Arrays.fill(_M[n],true);
		}
		
		for( int n = 0; n < numNodes; n++ ) // lower triangle blank
				for( int n2 = n+1; n2 < numNodes; n2++ ) {
					if( _node2action[n] == -1 || _node2action[n2] == -1 || _node2action[n] != _node2action[n2] ) // or not fully specified
						_M[n][n2] = false;
				}
		
		boolean changed = true;
		
		while( changed ) {
			changed = false;
			
			for( int n = 0; n < numNodes; n++ ) // lower triangle is blank	
				for( int n2 = n+1; n2 < numNodes; n2++ ) 
					if( _M[n][n2] )
						for( int o = 0; o < numObs; o++ ) {
							int next1 = _node2obs2node[n][o];
							int next2 = _node2obs2node[n2][o];
							
							if( next1 == -2 && next2 == -2 )
								continue;
							
							if( next1 == -1 || next2 == -1 )
								continue;
							
							if( next1 == -2 && next2 >= 0 || next1 >= 0 && next2 == -2 ) {
								_M[n][n2] = false;
								changed = true;
								break;
							}
							
							if( !_M[next1][next2] || !_M[next2][next1] ) {
								_M[n][n2] = false;
								changed = true;
								break;
							}
						}
		}
		

		
		for( int n = 0; n < numNodes; n++ ) // lower triangle blank
				for( int n2 = n+1; n2 < numNodes; n2++ ) {
					if( _M[n][n2] ) {
						return true;
					}
				}
		
		return false;
	}

	/**
	 * Exchanges the numbers of two nodes: actions swap, every reference to one becomes the other,
	 * then the rows swap. Doing references before rows keeps self-loops: an edge from node1 to
	 * node1 first becomes node2 and then moves with its row to node2.
	 */
	public void swapNodes(int node1, int node2) {

		// swap actions
		int tmp = _node2action[node1];
		_node2action[node1] = _node2action[node2];
		_node2action[node2] = tmp;

		// swap anterior edges
		int numNodes = this.getNumNodes();
		int numObs = this.getNumObs();
		
			for( int n = 0; n < numNodes; n++ )
							for( int o = 0; o < numObs; o++ ) {
								if( _node2obs2node[n][o] == node1 ) 
									_node2obs2node[n][o] = node2;
								else if( _node2obs2node[n][o] == node2 )
									_node2obs2node[n][o] = node1;
							}
		
		// swap posterior edges
			int[] tmp2 = _node2obs2node[node1];
			_node2obs2node[node1] = _node2obs2node[node2];
			_node2obs2node[node2] = tmp2;
	}
	
    /**
     * Builds a 4-node, 2-observation controller with some edges and one action, writes it to
     * /tmp/fsc_test.dot and runs the renderer.
     */
    public static void main(String[] args) throws Exception {

        System.out.println("\nStarted...\n");

        FSController controller = new FSController( 4, 2 );
        controller._node2obs2node[0][0] = 1;
        controller._node2obs2node[0][1] = 3;
        controller._node2obs2node[1][0] = 2;
        controller._node2obs2node[1][1] = 3;
        controller._node2obs2node[2][0] = 1;
        controller._node2obs2node[3][1] = 2;
        controller._node2action[0] = 0;


        controller.print_dot("/tmp/fsc_test", null, null);
    }
}
