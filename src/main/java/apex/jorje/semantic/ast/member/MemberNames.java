package apex.jorje.semantic.ast.member;

import apex.jorje.data.Identifier;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Checks a member's or parameter's name against the identifier rules; a trusted source's type may
 * use the names that user code may not.
 */
final class MemberNames {
    private MemberNames() {
    }

    static void validate(AstNode node, Identifier name, IdentifierValidator.Type kind, Errors errors) {
        TypeInfo type = node.getDefiningType();
        errors.addIfError(node, name.getLoc(), IdentifierValidator.get()
                .validate(type, name.getValue(), kind, false, type.getCodeUnitDetails().isTrusted()));
    }
}
