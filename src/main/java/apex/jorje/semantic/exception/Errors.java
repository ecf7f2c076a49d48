package apex.jorje.semantic.exception;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The errors of one code unit. A node that an error was added for is invalid, so that its
 * validation can stop early.
 */
public class Errors {
    private final List<CompilationException> errors = new ArrayList<>();
    /**
     * An identity set: nodes count as invalid by reference, whatever AstNode.equals does.
     */
    private final Set<AstNode> invalidNodes = Sets.newIdentityHashSet();

    /**
     * Records the error without marking any node invalid.
     */
    public void add(CompilationException error) {
        errors.add(error);
    }

    /**
     * A null error means the check passed, and nothing is added.
     */
    public void addIfError(AstNode node, String error) {
        addIfError(node, node.getLoc(), error);
    }

    public void addIfError(AstNode node, Location loc, String error) {
        if (error != null) {
            errors.add(new CompilationException(loc, error));
            invalidNodes.add(node);
        }
    }

    public boolean isInvalid(AstNode node) {
        return invalidNodes.contains(node);
    }

    public boolean isEmpty() {
        return errors.isEmpty();
    }

    public List<CompilationException> getAll() {
        // A read-only view. It shows errors added later too.
        return Collections.unmodifiableList(errors);
    }
}
