/*
 * Describes one property as plain data: name, type string, its LSP document symbol, modifiers,
 * annotations and comment. Only the six-argument constructor exists, and it stores the given
 * references directly, without copying them.
 */
package apex.jorje.lsp.api.apexoas;

import java.util.List;

import org.eclipse.lsp4j.DocumentSymbol;

public class ApexOASPropertyDetail {
  public String name;
  public String type;
  public DocumentSymbol documentSymbol;
  public List<String> modifiers;
  public List<String> annotations;
  public String comment;

  public ApexOASPropertyDetail(String name, String type, DocumentSymbol documentSymbol, List<String> modifiers,
      List<String> annotations, String comment) {
    this.name = name;
    this.type = type;
    this.documentSymbol = documentSymbol;
    this.modifiers = modifiers;
    this.annotations = annotations;
    this.comment = comment;
  }
	
}
