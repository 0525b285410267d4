/*
 * Prints one passage 10000 times from the server named by the first argument or a default URL,
 * then prints that edition's passage.
 */
package mibedor;

public class Main {
	
	public static void main(String[] args) {
		
		
		
		CTSAccess cts = new CTSAccess(args.length > 0 ? args[0] : "http://urncts.de/dta/cts/");
		
		// The "&configuration=" prefix is added by setConfiguration.
		cts.setConfiguration("divs=false_escapepassage=false_deletexml=true");
		
		for(int i = 0;i < 10000;i++)
		System.out.println(cts.getPassage("urn:cts:dta:dahlmann.politik1835.de.norm:"));
		
		// Copies the current filter and configuration into the iterator before it fetches
		// editions.
		EditionIterator edi = cts.getEditionIterator();
		
		
		while(edi.hasNext()){
			Edition e = edi.next();
			if(e.getUrn().equals("urn:cts:dta:dahlmann.politik1835.de.norm:"))
				System.out.println(e.getPassage());
			
		}
		
		
		
	
	}
	
}
