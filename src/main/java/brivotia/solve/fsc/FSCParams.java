/*
 * Process-wide tunables for the controller solvers, held as mutable static fields except the
 * constant _DEBUG. printParams writes all eight fields as name = value lines under a header.
 */
package brivotia.solve.fsc;

import java.io.PrintWriter;

public class FSCParams {

	public static int SIGNIFICANT_DIGITS = 3;

	public static void setSigDigits(int sigDigits) {
		SIGNIFICANT_DIGITS = sigDigits;
	}

	public static int FIB_DEPTH = 1;

	/**
	 * Being final, it is a compile-time constant and cannot be switched at run time.
	 */
	public final static boolean _DEBUG = false;

	public static boolean _LBInit = false;
	/**
	 * Shown in the printout together with its _LBInit flag.
	 */
	public static double _LBInitVal = 6409;

	public static int _GapMin_Max_Time = 100;
	public static int _beamWidth = -1;

	public static boolean _SEARCH_DEPTH_LOGS = false;

	public static void printParams(PrintWriter writer) {
		writer.println("FSCParams:");
		writer.println("SIGNIFICANT_DIGITS = " + SIGNIFICANT_DIGITS);
		writer.println("FIB_DEPTH = " + FIB_DEPTH);
		writer.println("_DEBUG = " + _DEBUG);
		writer.println("_SEARCH_DEPTH_LOGS = " + _SEARCH_DEPTH_LOGS);
		writer.println("_LBInit = " + _LBInit);
		writer.println("_LBInitVal = " + _LBInitVal);
		writer.println("_GapMin_Max_Time = " + _GapMin_Max_Time);
		writer.println("_beamWidth = " + _beamWidth);
	}

}
