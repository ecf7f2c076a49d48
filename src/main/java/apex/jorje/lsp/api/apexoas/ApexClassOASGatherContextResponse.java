/*
 * Bundles the gathered context for one Apex class: its class detail, properties, methods and a
 * nested map of relationships, all in public mutable fields. It also offers lookups of a method or
 * property by exact name.
 */
package apex.jorje.lsp.api.apexoas;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ApexClassOASGatherContextResponse {
  public ApexOASClassDetail classDetail;
  public List<ApexOASPropertyDetail> properties;
  public List<ApexOASMethodDetail> methods;
  public Map<String, Map<String, List<String>>> relationships;

	/**
	 * Leaves every field null. After this constructor, getMethod and getProperty throw
	 * NullPointerException until the lists are set.
	 */
	public ApexClassOASGatherContextResponse(){
	
	}

	public ApexClassOASGatherContextResponse(ApexOASClassDetail classDetail, List<ApexOASPropertyDetail> properties, List<ApexOASMethodDetail> methods, Map<String, Map<String, List<String>>> relationships) {
		this.classDetail = classDetail;
		this.properties = properties;
		this.methods = methods;
		this.relationships = relationships;
  }

  /**
   * Returns the first method whose name equals the argument. With overloads, only the first in
   * list order is found. The result is empty when nothing matches, and it throws if an element's
   * name is null.
   */
  public Optional<ApexOASMethodDetail> getMethod(String name){
    return methods.stream().filter(method -> method.name.equals(name)).findFirst();
  }

  public Optional<ApexOASPropertyDetail> getProperty(String name){
    return properties.stream().filter(property -> property.name.equals(name)).findFirst();
  }
}
