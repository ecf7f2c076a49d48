/*
 * A serializable parameter entry holding a name and its type id; record equality compares both.
 */
package apex.jorje.lsp.impl.db;

import apex.jorje.lsp.api.db.interfaces.IApexParameter;

import java.io.Serializable;

public record ApexParameter(String name, ApexTypeId argumentTypeId) implements IApexParameter, Serializable {

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ApexTypeId getArgumentTypeId() {
        return argumentTypeId;
    }
}
