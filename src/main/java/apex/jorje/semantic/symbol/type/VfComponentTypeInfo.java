package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A Visualforce component type, identified by its component id when it has one.
 */
public class VfComponentTypeInfo extends AbstractTypeInfo {
    /**
     * May be null; it takes no part in names, so equivalence ignores it.
     */
    private final String id;

    protected VfComponentTypeInfo(Builder<?, ?> builder, String id) {
        super(builder);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
