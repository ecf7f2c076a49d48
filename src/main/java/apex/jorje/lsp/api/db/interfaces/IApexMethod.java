package apex.jorje.lsp.api.db.interfaces;

import java.util.List;

/**
 * An indexed method. Constructors are named {@code <init>}, static initializers {@code <clinit>}.
 */
public interface IApexMethod {

    String getMethodName();

    String getModifiers();

    /**
     * The annotation names as written, without {@code @}, e.g. {@code AuraEnabled}.
     */
    List<String> getAnnotations();

    IApexTypeId getReturnType();

    List<IApexParameter> getParameters();

    IApexType getDefiningType();

    boolean isConstructor();
}
