/*
 * Models every executable member as one node kind: named methods, constructors and static blocks.
 * The public constructors reduce each declaration to a name, location, return type, parameters,
 * modifiers and body span. resolve turns these into a MethodInfo registered on the defining type.
 * emit later passes that info to the emitter, together with whether a body exists. Traversal
 * visits only the node itself, because the modifiers are kept as a plain group and not as a node.
 */
package apex.jorje.semantic.ast.member;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.Parameter;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.ast.visitor.reference.ReferencedTypeCollector;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A method, a constructor (named &lt;init&gt;) or a static initializer block (named &lt;clinit&gt;,
 * located at the block). Its body is not modelled, only where it is.
 */
public class Method extends AstNode {
    private final String name;
    private final Location loc;
    /**
     * Null for void methods, constructors and static blocks.
     */
    private final TypeRef returnType;
    private final List<Parameter> parameters;
    private final ModifierGroup modifiers;
    private final Body body;
    private MethodInfo methodInfo;

    public Method(AstNode parent, BlockMember.MethodMember decl) {
        // A constructor takes the init name but keeps the location of its written name, so errors
        // still point into the source.
        this(parent, decl.isConstructor ? MethodInfo.CONSTRUCTOR_NAME : decl.name.getValue(), decl.name.getLoc(),
                decl.returnType, decl.parameters, ModifierGroup.from(decl.modifiers), decl.bodyLoc);
    }

    public Method(AstNode parent, BlockMember.StaticBlockMember decl) {
        // A static block has no name token, so its own location is used. It gets only the static
        // modifier, no parameters and no return type.
        this(parent, MethodInfo.STATIC_INIT_NAME, decl.loc, null, List.of(), ModifierGroup.of("static"), decl.bodyLoc);
    }

    private Method(AstNode parent, String name, Location loc, TypeRef returnType, List<Parameter> parameters,
                   ModifierGroup modifiers, Location bodyLoc) {
        super(parent);
        this.name = name;
        this.loc = loc;
        this.returnType = returnType;
        this.parameters = parameters;
        this.modifiers = modifiers;
        this.body = new Body(bodyLoc);
    }

    /**
     * Resolves the return and parameter types and adds the method's info to its type.
     */
    public void resolve(ReferencedTypeCollector references) {
        TypeInfo definingType = getDefiningType();
        // Parameters are resolved in declaration order against the defining type, so (Integer a,
        // String b) becomes parameters a then b with their resolved types.
        List<MethodInfo.Parameter> resolvedParameters = parameters.stream()
                .map(p -> new MethodInfo.Parameter(p.name.getValue(), references.resolve(definingType, p.type)))
                .collect(Collectors.toList());
        // The resolved return type is never null: a missing TypeRef becomes VOID.
        TypeInfo resolvedReturnType = returnType == null ? TypeInfos.VOID : references.resolve(definingType, returnType);
        methodInfo = new MethodInfo(definingType, name, resolvedReturnType, resolvedParameters, modifiers, loc);
        // Each call appends a new MethodInfo, so a method is resolved once, and before emit.
        definingType.getMethods().add(methodInfo);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Pushes no scope and has no children, so the visit result has nothing to skip.
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Names starting with "<" are the generated constructor and static block names, which are
        // not identifiers. Their parameters are still checked.
        if (!name.startsWith("<")) {
            MemberNames.validate(this, new Identifier(name, loc), IdentifierValidator.Type.METHOD, scope.getErrors());
        }
        for (Parameter parameter : parameters) {
            MemberNames.validate(this, parameter.name, IdentifierValidator.Type.PARAMETER, scope.getErrors());
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Whether a body exists comes from the body location, so a declaration without one is
        // emitted as abstract.
        emitter.emitMethod(methodInfo, body.hasBody());
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * Null until the method resolved.
     */
    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public ModifierGroup getModifiers() {
        return modifiers;
    }

    public Body getBody() {
        return body;
    }

    /**
     * The body block, braces included; null when the method has none.
     */
    public Location getBodyLocation() {
        return body.loc();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Where a method's body is; an abstract or interface method has none.
     */
    public record Body(Location loc) {
        /**
         * True exactly when the parser gave a body location.
         */
        public boolean hasBody() {
            return loc != null;
        }
    }
}
