package ixbeno.store;

/**
 * Small entry point which queries the SQL store and prints the result
 */
public class StoreMain {

	public static void main(String[] args) {


		IXBENOStore_SQL tm = new IXBENOStore_SQL();

		// Queries degree-3 n-grams for "the" with counts and layers added, and prints them.
		System.out.println(tm.getDocByNGrams(3, "the", true, true, 10, -1));


	}




}
