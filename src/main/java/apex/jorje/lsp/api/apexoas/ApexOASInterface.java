/*
 * Holds one interface: its name, a uri string and its methods as LSP document symbols. The
 * no-argument constructor leaves all three null.
 */
package apex.jorje.lsp.api.apexoas;

import java.util.List;

import org.eclipse.lsp4j.DocumentSymbol;

public class ApexOASInterface {
  public String name;
  public String uri;
  public List<DocumentSymbol> methods;

  public ApexOASInterface(){

  }
  public ApexOASInterface(String name, String uri, List<DocumentSymbol> methods) {
    this.name = name;
    this.uri = uri;
    this.methods = methods;
  }
	
}
