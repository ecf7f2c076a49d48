/*
 * Describes one Apex class as plain data with public fields: name, interfaces, modifiers,
 * annotations, inner classes as LSP document symbols, and comment. extendedClass holds another
 * detail of the same type, so a chain of superclasses forms a linked list.
 */
package apex.jorje.lsp.api.apexoas;

import java.util.List;

import org.eclipse.lsp4j.DocumentSymbol;

public class ApexOASClassDetail {
  public String name;
  public List<ApexOASInterface> interfaces;
  public ApexOASClassDetail extendedClass;
  public List<String> annotations;
  public List<String> definitionModifiers;
  public List<String> accessModifiers;
  public List<DocumentSymbol> innerClasses;
  public String comment;

  /**
   * Leaves every field null. The constructor below stores the given lists as passed, without
   * copying them.
   */
  public ApexOASClassDetail() {

  }

  public ApexOASClassDetail(String name, List<ApexOASInterface> interfaces, ApexOASClassDetail extendedClass, List<String> annotations,
      List<String> definitionModifiers, List<String> accessModifiers, List<DocumentSymbol> innerClasses, String comment) {
    this.name = name;
    this.interfaces = interfaces;
    this.extendedClass = extendedClass;
    this.annotations = annotations;
    this.definitionModifiers = definitionModifiers;
    this.accessModifiers = accessModifiers;
    this.innerClasses = innerClasses;
    this.comment = comment;
  }
}
