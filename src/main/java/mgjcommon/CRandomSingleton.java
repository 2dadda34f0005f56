package mgjcommon;

import java.util.Random;

// one random generator shared by the whole program
public class CRandomSingleton {

	private static CRandomSingleton _instance;
	/**
	 * The default constructor seeds differently per run, so results vary unless a caller reseeds
	 * the generator.
	 */
	private Random _generator = new Random();

	public static CRandomSingleton getInstance() {
		if( _instance == null )
			_instance = new CRandomSingleton();
		return _instance;
	}

	public Random getGenertor() {
		return _generator;
	}
}
