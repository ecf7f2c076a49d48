package apex.jorje.semantic.compiler;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Set;

/**
 * The class file that emitting one type wrote. Bytes are null when the class was too large.
 */
public final class CompilationOutput {
    private final TypeInfo type;
    /**
     * Also null if setBytes was never called.
     */
    private final byte[] bytes;
    private final Set<Integer> lines;

    private CompilationOutput(Builder builder) {
        this.type = builder.type;
        this.bytes = builder.bytes;
        // Stored as given, not copied. getBytes also hands out the array itself, so changes to it
        // show through.
        this.lines = builder.lines;
    }

    public static Builder builder(TypeInfo type) {
        return new Builder(type);
    }

    public TypeInfo getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * The source lines that the class file has code for.
     */
    public Set<Integer> getLines() {
        return lines;
    }

    public static final class Builder {
        private final TypeInfo type;
        private byte[] bytes;
        /**
         * Empty unless setLines is called.
         */
        private Set<Integer> lines = Set.of();

        private Builder(TypeInfo type) {
            this.type = type;
        }

        public Builder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public Builder setLines(Set<Integer> lines) {
            this.lines = lines;
            return this;
        }

        public CompilationOutput build() {
            return new CompilationOutput(this);
        }
    }
}
