/*
 * Describes one method as plain data: name, return type, parameter types, modifiers, annotations
 * and comment. The constructor takes comment last although it is declared third. There is no
 * no-argument constructor, so each instance receives all six values.
 */
package apex.jorje.lsp.api.apexoas;

import java.util.List;

public class ApexOASMethodDetail {
  public String name;
  public String returnType;
  public String comment;
  public List<String> parameterTypes;
  public List<String> modifiers;
  public List<String> annotations;

  public ApexOASMethodDetail(String name, String returnType, List<String> parameterTypes, List<String> modifiers,
      List<String> annotations, String comment) {
    this.name = name;
    this.returnType = returnType;
    this.parameterTypes = parameterTypes;
    this.modifiers = modifiers;
    this.annotations = annotations;
    this.comment = comment;
  }

  
	
}
