package apex.jorje.lsp.impl.visitors;

import apex.jorje.parser.impl.HiddenToken;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.NavigableMap;
import java.util.Optional;

import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * The scope of a DocCommentVisitor pass: the type or member whose doc comment is sought, the
 * code unit's comments by start index, and the comment once found.
 */
public class DocCommentScope implements Scope {
    private final Either<TypeInfo, Member> symbol;
    /**
     * A navigable map, so the comments before or after a given index can be found with range
     * lookups.
     */
    private final NavigableMap<Integer, HiddenToken> hiddenTokenMap;
    /**
     * This is null until found, and getComment is then empty.
     */
    private String comment;

    public DocCommentScope(Either<TypeInfo, Member> symbol, NavigableMap<Integer, HiddenToken> hiddenTokenMap) {
        this.symbol = symbol;
        this.hiddenTokenMap = hiddenTokenMap;
    }

    public Either<TypeInfo, Member> getSymbol() {
        return symbol;
    }

    public NavigableMap<Integer, HiddenToken> getHiddenTokenMap() {
        return hiddenTokenMap;
    }

    public Optional<String> getComment() {
        return Optional.ofNullable(comment);
    }

    /**
     * Passing null makes getComment empty again.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
}
