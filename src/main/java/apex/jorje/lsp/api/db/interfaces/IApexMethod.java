package apex.jorje.lsp.api.db.interfaces;

import java.util.List;

/**
 * An indexed method. Constructors are named {@code <init>}, static initializers {@code <clinit>}.
 */
public interface IApexMethod {

    String getMethodName();

    String getModifiers();

    IApexTypeId getReturnType();

    /**
     * Use isConstructor, or the name <init>, to tell constructors from methods.
     */
    List<IApexParameter> getParameters();

    IApexType getDefiningType();

    boolean isConstructor();
}
