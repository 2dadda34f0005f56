/*
 * Exercises FSController by filling its public tables by hand and checking what its structural
 * queries return. Each test writes _node2action (one action per node) and _node2obs2node (one
 * successor per node and observation), renders the graph with print_dot, then asserts on
 * completeTrees, checkRepeatedTrees, the two RepeatedTreesPartial variants or notDominatedCheck.
 * The tables are edited in place between assertions, so each later check in a test runs on the
 * edited controller, not a fresh one. Some tests load controllers from files under data and need
 * those files present. The canPrune calls only print their results.
 */
package brivotia.tests.solve.fsc;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.NoSuchElementException;

import brivotia.solve.fsc.FSController;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Assert;
import org.junit.Test;

public class FSControllerTest {
	
	@Test
	public void test_completeTrees () throws Exception{
		
		/*
		 * 0: 1
		 *   Z0: 1
		 * 1: 2
		 *   Z0: 0
		 * 2: 1
		 *   Z0: 3
		 * 3: 2 
		 *   Z0: 2
		 * Complete trees: [2->1, 0->3]
		 * */
		FSController fsc = new FSController(5,1); // 5 max nodes, 1 max obs
		// Two cycles with alternating actions 1 and 2, 0→1→0 and 2→3→2, and every filled node has
		// its single observation bound to a filled node.
		fsc._node2action [0] = 1;
		fsc._node2action [1] = 2;
		fsc._node2action [2] = 1;
		fsc._node2action [3] = 2;
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [1][0] = 0;
		fsc._node2obs2node [2][0] = 3;
		fsc._node2obs2node [3][0] = 2;
		fsc.print_dot("/tmp/junit_FSControllerTest",null,null);

		// Only nodes 0 to 3 of the five slots are filled, and the assertion fixes the count at 4,
		// so the untouched slot is not counted.
		int numCompleteNodes = fsc.completeTrees();
		Assert.assertTrue("expected value 4 instead of " + numCompleteNodes, numCompleteNodes == 4);
		
		/*
		 * 0: 1
		 *   Z0: 1
		 * 1: 2
		 *   Z0: -
		 * 2: 1
		 *   Z0: 3
		 * 3: 2 
		 *   Z0: -
		 * */
		fsc._node2obs2node [1][0] = -1;
		// With nodes 1 and 3 left without a successor (-1, drawn as '-' in the diagrams) the
		// expected count is 0, not 2: nodes 0 and 2 lead into those cut nodes and lose
		// completeness as well.
		fsc._node2obs2node [3][0] = -1;
		fsc.print_dot("/tmp/junit_FSControllerTest2",null,null);
		numCompleteNodes = fsc.completeTrees();
		Assert.assertTrue("expected value 0 instead of " + numCompleteNodes, numCompleteNodes == 0);
	}
	
	
	/**
	 * Here we test repeated trees
	 * @throws Exception 
	 */
	@Test
	public void test_checkRepeatedTrees() throws Exception{
		
		/*
		 * 0: 1
		 *   Z0: 1
		 * 1: 2
		 *   Z0: 0
		 * 2: 1
		 *   Z0: 3
		 * 3: 2 
		 *   Z0: 2
		 * Repeated trees: [2->1, 0->3]
		 * */
		FSController fsc = new FSController(5,1); // 5 max nodes, 1 max obs
		// Nodes 0 and 2 both take action 1 and move to 1 and 3, which both take action 2 and move
		// back to 0 and 2, so the trees under 0 and 2 unfold alike to any depth.
		fsc._node2action [0] = 1;
		fsc._node2action [1] = 2;
		fsc._node2action [2] = 1;
		fsc._node2action [3] = 2;
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [1][0] = 0;
		fsc._node2obs2node [2][0] = 3;
		fsc._node2obs2node [3][0] = 2;
		fsc.print_dot("/tmp/junit_FSControllerTest3",null,null);

		boolean repeated = fsc.checkRepeatedTrees();
		Assert.assertTrue("this controller has repeated sub-controllers, true expected", repeated);
		
		/*
		 * 0: 1
		 *   z0: 1 
		 * 1: 2  
		 *   z0: -
		 * 2: 1  
		 *   z0: 3
		 * 3: 2 
		 *   z0: 2
		 * */
		fsc._node2obs2node[1][0] = -1;
		// After node 1 loses its successor, the tree under 0 stops after two steps while the one
		// under 2 keeps going, and 1 and 3 differ the same way, so no equal pair is left.
		fsc.print_dot("/tmp/junit_FSControllerTest4",null,null);
		repeated = fsc.checkRepeatedTrees();
		Assert.assertTrue("this controller does not contain repeated sub-controllers, false expected", !repeated);
	
		/*
		 * 0: 1
		 *   z0: 0
		 * 1: 1
		 *   z0: 0
		 * node 1 is a copy of node 0: both go to the same next node
		 * */
		fsc = new FSController(2,1);
		// A fresh two-node controller in which both nodes take the same action and go to node 0,
		// so they match after a single step.
		fsc._node2action [0] = 1;
		fsc._node2action [1] = 1;
		fsc._node2obs2node [0][0] = 0;
		fsc._node2obs2node [1][0] = 0;
		Assert.assertTrue("two nodes with the same action and successors are repeated trees", fsc.checkRepeatedTrees());
	}
	
	/**
	 * Here we test redundant nodes
	 * @throws Exception 
	 */
	@Test
	public void test_redundantNodes () throws Exception{
		
		/*
		 * 0: 2
		 *   Z1: 1 , Z2: 1
		 * 1: 1
		 *   Z1: 3 , Z2: 4
		 * 2: 1
		 *   Z1: 3 , Z2: 4
		 * 3: 1
		 *   Z1: 3
		 * */
		FSController fsc = new FSController(5,2); // 5 max nodes, 2 max obs
		// Nodes 1 and 2 share action 1 and successors 3 and 4, but node 3 has only its first
		// successor set and node 4 has neither an action nor successors set.
		fsc._node2action [0] = 2;
		fsc._node2action [1] = 1;
		fsc._node2action [2] = 1;
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [0][1] = 1;
		
		fsc._node2obs2node [1][0] = 3;
		fsc._node2obs2node [1][1] = 4;
		fsc._node2obs2node [2][0] = 3;
		fsc._node2obs2node [2][1] = 4;
		fsc._node2obs2node [3][0] = 3;
		fsc.print_dot("/tmp/junit_FSControllerTest5",null,null);

		// Zero is expected because every filled node reaches node 3 or node 4, which are only
		// partly filled.
		int numCompleteNodes = fsc.completeTrees();
		Assert.assertTrue("expected value 0 instead of " + numCompleteNodes, numCompleteNodes == 0);
		
		//Todo: test the pruning option
		if(fsc.canPrune(1))
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
	}
	
	/**
	 * Here we test redundant nodes
	 * @throws Exception 
	 */
	@Test
	public void test_redundantNodes2 () throws Exception{
		
		/*
		 * 0: 2
		 *   Z1: 1 , Z2: 2
		 * 1: 1
		 *   Z1: 3 , Z2: 4
		 * 2: 1
		 *   Z1: 3 , Z2: 4
		 * 3: 3
		 *   Z1: 3 , Z2: 2
		 * 4: 4
		 *   Z1: 2 , Z2: 3
		 * */
		FSController fsc = new FSController(5,2); // 5 max nodes, 2 max obs
		// All five nodes get an action and both successors, which is why completeTrees must return
		// 5; nodes 1 and 2 are still exact copies of each other.
		fsc._node2action [0] = 2;
		fsc._node2action [1] = 1;
		fsc._node2action [2] = 1;
		fsc._node2action [3] = 3;
		fsc._node2action [4] = 4;
		
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [0][1] = 2;
		
		fsc._node2obs2node [1][0] = 3;
		fsc._node2obs2node [1][1] = 4;
		fsc._node2obs2node [2][0] = 3;
		fsc._node2obs2node [2][1] = 4;
		fsc._node2obs2node [3][0] = 3;
		fsc._node2obs2node [3][1] = 2;
		fsc._node2obs2node [4][0] = 2;
		fsc._node2obs2node [4][1] = 3;
		
		fsc.print_dot("/tmp/junit_FSControllerTest7",null,null);

		int numCompleteNodes = fsc.completeTrees();
		Assert.assertTrue("expected value 5 instead of " + numCompleteNodes, numCompleteNodes == 5);
		
		//Todo: test the pruning option
		if(fsc.checkRepeatedTrees())
			System.out.println("repeated trees detected");
		else
			System.out.println("no repeated trees detected");
		// Neither checkRepeatedTrees nor canPrune is asserted here; their results are only
		// printed.
		if(fsc.canPrune(1))
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
	}
	
	/**
	 * Here we test if a controller can be pruned due to repeated sub-trees
	 * @throws Exception 
	 */
	@Test
	public void test_canPrune() throws Exception{
		
		/* 	
		 *  Prune condition:
		 * 1. The tree is identical to the successor node tree. 
		 * 2. Nodes depend on one Z
		 * */
		
		FSController fsc = new FSController(5,2); // 5 max nodes, 2 max obs
		// Nodes 3 and 4 get actions but no successors, and nodes 1 and 2 first send their first
		// observation to each other.
		fsc._node2action [0] = 2;
		fsc._node2action [1] = 1;
		fsc._node2action [2] = 1;
		fsc._node2action [3] = 3;
		fsc._node2action [4] = 4;
		
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [0][1] = 2;
		
		fsc._node2obs2node [1][0] = 2;
		fsc._node2obs2node [1][1] = 4;
		fsc._node2obs2node [2][0] = 1;
		fsc._node2obs2node [2][1] = 4;
		fsc.print_dot("/tmp/junit_FSControllerTest8",null,null);
		// canPrune results are printed and never checked, so this test passes whatever they
		// return.
		if(fsc.canPrune(1)) //Todo: test the pruning option
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
		
		// Second variant: nodes 1 and 2 each loop to themselves on the first observation.
		fsc._node2obs2node [1][0] = 1;
		fsc._node2obs2node [2][0] = 2;
		fsc.print_dot("/tmp/junit_FSControllerTest9",null,null);
		if(fsc.canPrune(1)) //Todo: test the pruning option
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
		
		// Third variant: both nodes send the first observation to node 1.
		fsc._node2obs2node [1][0] = 1;
		fsc._node2obs2node [2][0] = 1;
		fsc.print_dot("/tmp/junit_FSControllerTest10",null,null);
		if(fsc.canPrune(1)) //Todo: test the pruning option
			System.out.println("can prune");
		else
			System.out.println("cannot prune !!!");
	}
	
	@Test
	public void test_RepeatedTreesPartial() throws Exception{

		/*
		 * 0: 1
		 *   Z0: 1
		 * 1: 2
		 *   Z0: 0
		 * 2: 1
		 *   Z0: 3
		 * 3: 2 
		 *   Z0: 2
		 * repeated trees: [2->1, 0->3]
		 * */

		FSController fsc = new FSController(5,1); // 5 max nodes, 1 max obs
		// The same alternating cycles as the first test; in every case below the non-incremental
		// and the incremental search must give the same answer.
		fsc._node2action [0] = 1;
		fsc._node2action [1] = 2;
		fsc._node2action [2] = 1;
		fsc._node2action [3] = 2;

		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [1][0] = 0;
		fsc._node2obs2node [2][0] = 3;
		fsc._node2obs2node [3][0] = 2;
		fsc.print_dot("/tmp/PartialTest1_yes",null,null);

		Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());

		// Removing both back edges is expected to leave no repeated part.
		fsc._node2obs2node [1][0] = -1;
		fsc._node2obs2node [3][0] = -1;
		fsc.print_dot("/tmp/PartialTest2_no",null,null);

		Assert.assertTrue("non-incremental should be false ", !fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be false ", !fsc.RepeatedTreesPartialIncremental());
		
		// Restoring only node 3's edge still gives false, because node 1's successor stays
		// removed.
		fsc._node2obs2node [3][0] = 2;
		fsc.print_dot("/tmp/PartialTest3_no",null,null);

		Assert.assertTrue("non-incremental should be false ", !fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be false ", !fsc.RepeatedTreesPartialIncremental());
		
		/*
		 * 0: 2
		 *   Z1: 1 , Z2: 1
		 * 1: 1
		 *   Z1: 3 , Z2: 4
		 * 2: 1
		 *   Z1: 3 , Z2: 4
		 * 3: 1
		 *   Z1: 3
		 * repeated trees: [2->_, 1<->2 3<->]
		 * */
		
		fsc = new FSController(5,2); // 5 max nodes, 2 max obs
		// Nodes 1 and 2 match as in the redundant-node test; the partial checks must report a
		// repeat here even though completeTrees found no complete node in this layout.
		fsc._node2action [0] = 2;
		fsc._node2action [1] = 1;
		fsc._node2action [2] = 1;
		
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [0][1] = 1;
		
		fsc._node2obs2node [1][0] = 3;
		fsc._node2obs2node [1][1] = 4;
		fsc._node2obs2node [2][0] = 3;
		fsc._node2obs2node [2][1] = 4;
		fsc._node2obs2node [3][0] = 3;
		fsc.print_dot("/tmp/PartialTest4_yes",null,null);
		
		Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());
		
		/*
		 * 0: 2
		 *   Z1: 1 , Z2: 2
		 * 1: 1
		 *   Z1: 3 , Z2: 4
		 * 2: 1
		 *   Z1: 3 , Z2: 4
		 * 3: 3
		 *   Z1: 3, Z2: 2
		 * 4: 4
		 *   Z1: 2, Z2: 3
		 * repeated trees: [2->1, 1<-3<->4, 0->3]
		 * */
		
		fsc = new FSController(5,2); // 5 max nodes, 2 max obs
		fsc._node2action [0] = 2;
		fsc._node2action [1] = 1;
		fsc._node2action [2] = 1;
		fsc._node2action [3] = 3;
		fsc._node2action [4] = 4;
		
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [0][1] = 2;
		
		fsc._node2obs2node [1][0] = 3;
		fsc._node2obs2node [1][1] = 4;
		fsc._node2obs2node [2][0] = 3;
		fsc._node2obs2node [2][1] = 4;
		fsc._node2obs2node [3][0] = 3;
		fsc._node2obs2node [3][1] = 2;
		fsc._node2obs2node [4][0] = 2;
		fsc._node2obs2node [4][1] = 3;
		fsc.print_dot("/tmp/PartialTest5_yes",null,null);
		
		Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());
		
		/*
		 * 0: 2
		 *   Z1: 1 , Z2: 2
		 * 1: 1
		 *   Z1: 2 , Z2: 4
		 * 2: 1
		 *   Z1: 1 , Z2: 4
		 * 3: 3
		 * 4: 4
		 * */
		
		fsc = new FSController(5,2); // 5 max nodes, 2 max obs
		// Nodes 1 and 2 take action 1 and send their first observation to each other; nodes 3 and
		// 4 have actions only.
		fsc._node2action [0] = 2;
		fsc._node2action [1] = 1;
		fsc._node2action [2] = 1;
		fsc._node2action [3] = 3;
		fsc._node2action [4] = 4;
		
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [0][1] = 2;
		
		fsc._node2obs2node [1][0] = 2;
		fsc._node2obs2node [1][1] = 4;
		fsc._node2obs2node [2][0] = 1;
		fsc._node2obs2node [2][1] = 4;
		fsc.print_dot("/tmp/PartialTest6_yes",null,null);

		Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());

		// Each of nodes 1 and 2 now loops to itself on the first observation; a repeat is still
		// expected.
		fsc._node2obs2node [1][0] = 1;
		fsc._node2obs2node [2][0] = 2;
		fsc.print_dot("/tmp/PartialTest7_yes",null,null);

		Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());

		{
			// Both first observations now lead to node 1; a repeat is still expected.
			fsc._node2obs2node [1][0] = 1;
			fsc._node2obs2node [2][0] = 1;
			fsc.print_dot("/tmp/PartialTest8_yes",null,null);

			Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
			Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());
		}

		/*
		 * 0: 1
		 *   Z^:2
		 * 1: 1
		 *   Z^:2
		 * 2: 2
		 * */

		fsc = new FSController( 5,1); // 5 max nodes, 1 max obs
		// Nodes 0 and 1 share action 1 and the single successor 2, which has only an action.
		fsc._node2action [0] = 1;
		fsc._node2action [1] = 1;
		fsc._node2action [2] = 2;

		fsc._node2obs2node [0][0] = 2;
		fsc._node2obs2node [1][0] = 2;
		fsc.print_dot("/tmp/PartialTest9_yes",null,null);

		Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());

		/*
		 * 0: 1
		 *   z0: 1 ,z1: 3
		 * 1: 1
		 *   z0: 2 ,z1: 3
		 * 2: 1
		 *   z0: 0 ,z1: 3
		 * */

		fsc = new FSController( 5,2); // 5 max nodes, 2 max obs
		// All three nodes take action 1 and send observation 1 to node 3, which has no entries;
		// observation 0 rotates 0→1→2→0.
		fsc._node2action [0] = 1;
		fsc._node2action [1] = 1;
		fsc._node2action [2] = 1;
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [0][1] = 3;
		fsc._node2obs2node [1][0] = 2;
		fsc._node2obs2node [1][1] = 3;
		fsc._node2obs2node [2][0] = 0;
		fsc._node2obs2node [2][1] = 3;
		fsc.print_dot("/tmp/PartialTest10_yes",null,null);

		Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());

		/*
		 * 0: 1
		 *   z0: 1 ,z1: 3
		 * 1: 2
		 *   z0: 2 ,z1: 3
		 * 2: 1
		 *   z0: 3 ,z1: 3
		 * 3: 2
		 *   z0: 0 ,z1: 3
		 * */

		fsc = new FSController( 5,2); // 5 max nodes, 2 max obs
		// Actions alternate 1, 2, 1, 2 around the observation-0 cycle 0→1→2→3→0, while observation
		// 1 always leads to node 3.
		fsc._node2action [0] = 1;
		fsc._node2action [1] = 2;
		fsc._node2action [2] = 1;
		fsc._node2action [3] = 2;
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [0][1] = 3;
		fsc._node2obs2node [1][0] = 2;
		fsc._node2obs2node [1][1] = 3;
		fsc._node2obs2node [2][0] = 3;
		fsc._node2obs2node [2][1] = 3;
		fsc._node2obs2node [3][0] = 0;
		fsc._node2obs2node [3][1] = 3;
		fsc.print_dot("/tmp/PartialTest11_yes",null,null);

		Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());

		/* 0: 1
		 *   z0: 1 , z1: 0
		 * 1: 2
		 *   z0: 1, z1 0
		 * 2: 1
		 *   z0: 3 , z1: 2
		 * 3: 2
		 *   z0: 3, z1: 4
		 * 4: 1
		 *   z0: 5, z1: 4
		 * 5: 2
		 *   z0: 5 , z1 : 2
		 * */

		fsc = new FSController( 6,2); // 6 max nodes, 2 max obs
		// Three pairs, 0/1, 2/3 and 4/5, each alternate actions 1 and 2 and link to one another
		// through the second observation.
		fsc._node2action [0] = 1;
		fsc._node2action [1] = 2;
		fsc._node2action [2] = 1;
		fsc._node2action [3] = 2;
		fsc._node2action [4] = 1;
		fsc._node2action [5] = 2;
		fsc._node2obs2node [0][0] = 1;
		fsc._node2obs2node [0][1] = 0;
		fsc._node2obs2node [1][0] = 1;
		fsc._node2obs2node [1][1] = 0;
		fsc._node2obs2node [2][0] = 3;
		fsc._node2obs2node [2][1] = 2;
		fsc._node2obs2node [3][0] = 3;
		fsc._node2obs2node [3][1] = 4;
		fsc._node2obs2node [4][0] = 5;
		fsc._node2obs2node [4][1] = 4;
		fsc._node2obs2node [5][0] = 5;
		fsc._node2obs2node [5][1] = 2;
		fsc.print_dot("/tmp/PartialTest12_yes",null,null);

		Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());

		// The expected answers for loaded files rest on their contents: the first file must
		// contain a repeat, the next two must not.
		fsc = new FSController("data/junittests/tiger_9nodes_2.txt");
		fsc.print_dot("/tmp/junittmp",null,null);

        Assert.assertTrue("non-incremental should be true ",   fsc.RepeatedTreesPartialNonIncremental());
        Assert.assertTrue("incremental should be true ", fsc.RepeatedTreesPartialIncremental());

		fsc = new FSController("data/junittests/tiger_9nodes.txt");
		fsc.print_dot("/tmp/junittmp",null,null);

		Assert.assertTrue("non-incremental should be false", !fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be false ", !fsc.RepeatedTreesPartialIncremental());

		fsc = new FSController("data/junittests/tiger_6nodes.txt");
		fsc.print_dot("/tmp/junittmp",null,null);

		Assert.assertTrue("non-incremental should be false", !fsc.RepeatedTreesPartialNonIncremental());
		Assert.assertTrue("incremental should be false ", !fsc.RepeatedTreesPartialIncremental());
	}	
	
	/**
	 * Here we test stuff related with the ijcai13 poster
	 * @throws Exception
	 */
	@Test
	public void test_ijcai13Poster() throws Exception {
		
		/* an example 
		 * 0
		 * * z0 -> 1
		 * 1
		 * * z0 -> 4
		 * * z1 -> 2
		 * 2
		 * * z0 -> 5
		 * * z1 -> 3
		 * 3
		 * * z0 -> 5
		 * 4
		 *	 binode
		 *	 z0l 1
		 *	 z1t l -0.0014123293129383877 1 -0.8677518924977024
		 *	 z1t r -1.0331665859464114E-4 0 -0.12464400123742016
		 * 5
		 *	 binode
		 *	 z0l 2
		 *	 z1t l -3.626140140038182E-5 1 -0.2703597234062394
		 *	 z1t r -4.262468834908093E-4 0 -4.1158750698038686E-4
		 */
		{
			// printM runs between the two checks, so its output appears before the incremental
			// search runs.
			FSController fsc = new FSController("data/tiger4ijcaiPoster/tiger.95_n6_raw_controller.txt");
			fsc.print_dot("/tmp/tiger.95_n6",null,null);
			Assert.assertTrue("non-incremental should be true (meaning that the controller has redundant nodes)", fsc.RepeatedTreesPartialNonIncremental());
			fsc.printM();
			Assert.assertTrue("incremental should be true (meaning that the controller has redundant nodes)", fsc.RepeatedTreesPartialIncremental());
		}
	}
	
	@Test
	public void test_notDominatedCheck () throws Exception{
		double alpha[][]; 
		
		alpha = new double[2][]; 
		alpha[0] = new double[3];
		alpha[1] = new double[3];
		
		// Both vectors start as three zeros, and 3 is the length passed as the last argument.
		FSController fsc = new FSController(5,5);
		int res = fsc.notDominatedCheck(alpha, 0, 1, 3);
		Assert.assertTrue("should be +1 for two identical vectors", res == 1);
		
		// Vector 0 now leads in its first entry and ties elsewhere, so +1 is expected.
		alpha[0][0] = 100;
		res = fsc.notDominatedCheck(alpha, 0, 1, 3);
		Assert.assertTrue("should be +1 when the first vector dominates", res == 1);
		
		// 1000 against 100 puts vector 1 ahead in the first entry with the rest equal, so the
		// result flips to -1.
		alpha[1][0] = 1000;
		res = fsc.notDominatedCheck(alpha, 0, 1, 3);
		Assert.assertTrue("should be -1 when the second vector dominates", res == -1);
		
	}
	@Test
	public void test_loadFromFile() throws Exception{
		FSController fsc = new FSController("data/learning.c2.10s.fsc.txt");
		fsc.print_dot("/tmp/fsc",null,null);

		// a truncated file fails to load and leaves no file open
		File file = File.createTempFile("truncated", ".txt");
		// The content stops short, and loading must throw NoSuchElementException rather than
		// return a partial controller.
		Files.write(file.toPath(), "2\n2\n0 1\n".getBytes());
		// The cast needs a JVM whose operating-system bean implements the Unix interface, which
		// supplies the open-descriptor count.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Taken before the load so that the later comparison shows the failed load released its
		// file.
		long openFiles = os.getOpenFileDescriptorCount();
		try {
			new FSController(file.getPath());
			Assert.fail("a truncated file should not load");
		} catch (NoSuchElementException e) {
		}
		// Using <= rather than == lets descriptors closed elsewhere in the meantime still pass.
		Assert.assertTrue(os.getOpenFileDescriptorCount() <= openFiles);
	}

	@Test
	public void test_print_dot() throws Exception{
		// each of four observations draws its edge in its own colour
		FSController fsc = new FSController(1, 4);
		// A single node whose four observations all loop back to itself, giving four edges in the
		// dot output.
		fsc._node2action[0] = 0;
		Arrays.fill(fsc._node2obs2node[0], 0);
		File file = File.createTempFile("fsc", "");
		// This overload takes an extra false argument, and the test reads the output from the
		// given path with .dot appended.
		fsc.print_dot(file.getPath(), null, null, false);
		String dot = new String(Files.readAllBytes(new File(file.getPath() + ".dot").toPath()));
		// The dot text doubles as the failure message, so a failing run shows the whole output.
		Assert.assertTrue(dot, dot.contains("color=\"#FFA500\"") && !dot.contains("color=null"));
	}
}
