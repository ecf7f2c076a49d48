package apex.jorje.lsp.api.db.interfaces;

import java.util.List;

/**
 * A type name known to the index, e.g. {@code Outer.Inner} or {@code List<Foo>}. It exists before
 * (and without) its type: a parent named before its file is indexed links up once it is.
 */
public interface IApexTypeId {

    String getApexName();

    /**
     * The namespace the id was created with, {@code ""} when none.
     */
    String getNamespace();

    /**
     * The indexed type of this name, or null while none is indexed.
     */
    IApexType getType();

    /**
     * Makes this name resolve to the given type, e.g. {@code Database} to {@code System.Database}.
     */
    void setType(IApexType type);

    /**
     * The parent of the indexed type, or null.
     */
    IApexTypeId getParent();

    /**
     * The interfaces of the indexed type (empty when none is indexed).
     */
    List<IApexTypeId> getInterfaces();

    /**
     * The type the indexed type is declared in, or null for a top-level type.
     */
    IApexTypeId getEnclosingType();
}
