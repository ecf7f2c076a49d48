package apex.jorje.semantic.ast.context;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.SortedSet;
import java.util.TreeSet;

import org.objectweb.asm.ClassWriter;

/**
 * The types being emitted, innermost on top. An inner type is pushed while its outer type is
 * still open, and writes its own class file.
 */
public final class TypeStack {
    /**
     * push and peek work on the head, so peek returns the innermost type, or null when nothing is
     * open.
     */
    private final Deque<TypeContext> stack = new ArrayDeque<>();

    public void push(TypeContext context) {
        stack.push(context);
    }

    /**
     * Popping an empty stack throws NoSuchElementException, so every push needs exactly one pop.
     */
    public void pop() {
        stack.pop();
    }

    public TypeContext peek() {
        return stack.peek();
    }

    /**
     * One type's class file in the making: its writer, already past the class header, and the
     * source lines that its code starts at.
     */
    public static final class TypeContext {
        private final TypeInfo type;
        private final ClassWriter classWriter;
        /**
         * The set is sorted and holds no duplicates, so two methods on one line record that line
         * once.
         */
        private final SortedSet<Integer> knownCodeLocations = new TreeSet<>();

        private TypeContext(TypeInfo type) {
            this.type = type;
            // The header is written when the context is built, so the type's parent and interfaces
            // must be resolved by then.
            this.classWriter = Emitter.startClass(type);
        }

        public static Builder builder() {
            return new Builder();
        }

        public TypeInfo getType() {
            return type;
        }

        public ClassWriter getClassWriter() {
            return classWriter;
        }

        public SortedSet<Integer> getKnownCodeLocations() {
            return knownCodeLocations;
        }

        public static final class Builder {
            private TypeInfo type;

            public Builder setType(TypeInfo type) {
                this.type = type;
                return this;
            }

            /**
             * setType must be called first, because a null type fails in startClass.
             */
            public TypeContext build() {
                return new TypeContext(type);
            }
        }
    }
}
