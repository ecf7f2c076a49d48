/*
 * Converts an apex-parser tree with no syntax errors into a CompilationUnit in two independent
 * passes. The static builders read the declarations straight off the tree. A listener walk, run in
 * the constructor, collects every type reference in body code and every SOQL/SOSL literal. The
 * walk keeps two pieces of state: a depth counter that tells body code from declarations, and a
 * stack of lower-cased variable names in scope, which tells a type name from a variable at the
 * start of a dotted expression. Each enter method that pushes a scope has an exit method that pops
 * it, so the stack is back to its single bottom set when the walk ends.
 */
package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.ClassDecl;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.EnumDecl;
import apex.jorje.data.ast.InterfaceDecl;
import apex.jorje.data.ast.Modifier;
import apex.jorje.data.ast.Parameter;
import apex.jorje.data.ast.TriggerDecl;
import apex.jorje.data.ast.TypeRef;

import io.github.apexdevtools.apexparser.ApexParser.AnnotationContext;
import io.github.apexdevtools.apexparser.ApexParser.BlockContext;
import io.github.apexdevtools.apexparser.ApexParser.CatchClauseContext;
import io.github.apexdevtools.apexparser.ApexParser.ClassBodyDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.ClassDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.CompilationUnitContext;
import io.github.apexdevtools.apexparser.ApexParser.ConstructorDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.CreatedNameContext;
import io.github.apexdevtools.apexparser.ApexParser.DotExpressionContext;
import io.github.apexdevtools.apexparser.ApexParser.EnhancedForControlContext;
import io.github.apexdevtools.apexparser.ApexParser.EnumDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.FieldDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.FormalParametersContext;
import io.github.apexdevtools.apexparser.ApexParser.IdContext;
import io.github.apexdevtools.apexparser.ApexParser.IdPrimaryContext;
import io.github.apexdevtools.apexparser.ApexParser.InterfaceDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.InterfaceMethodDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.MemberDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.MethodDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.ModifierContext;
import io.github.apexdevtools.apexparser.ApexParser.PrimaryExpressionContext;
import io.github.apexdevtools.apexparser.ApexParser.PropertyDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.SoqlLiteralContext;
import io.github.apexdevtools.apexparser.ApexParser.SoslLiteralAltContext;
import io.github.apexdevtools.apexparser.ApexParser.SoslLiteralContext;
import io.github.apexdevtools.apexparser.ApexParser.TriggerBlockContext;
import io.github.apexdevtools.apexparser.ApexParser.TriggerUnitContext;
import io.github.apexdevtools.apexparser.ApexParser.TypeDeclarationContext;
import io.github.apexdevtools.apexparser.ApexParser.TypeListContext;
import io.github.apexdevtools.apexparser.ApexParser.TypeNameContext;
import io.github.apexdevtools.apexparser.ApexParser.TypeRefContext;
import io.github.apexdevtools.apexparser.ApexParser.VariableDeclaratorContext;
import io.github.apexdevtools.apexparser.ApexParserBaseListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * Turns an error-free apex-parser tree into the declaration data of {@code apex.jorje.data.ast}.
 * As a listener it collects the type references of bodies and the SOQL/SOSL literals.
 */
final class AstBuilder extends ApexParserBaseListener {
    /**
     * Every type reference met in body code, in walk order; a name used twice is recorded twice.
     */
    private final List<TypeRef> references = new ArrayList<>();
    /**
     * One entry per query literal: its text between the brackets, trimmed, with the literal's
     * location.
     */
    private final List<Identifier> queries = new ArrayList<>();
    /** Above zero inside a block, trigger body or variable initializer: the places references come from. */
    private int bodyDepth;
    /**
     * The lower-cased names that the fields of each enclosing class and the parameters and local
     * variables of each enclosing method and block declare, innermost first.
     */
    private final Deque<Set<String>> variables = new ArrayDeque<>(List.of(new HashSet<>()));

    /**
     * The walk runs here, so both lists are complete once construction returns; bodyDepth is the
     * starting depth, 0 for a named unit and 1 for anonymous statements.
     */
    private AstBuilder(ParseTree tree, int bodyDepth) {
        this.bodyDepth = bodyDepth;
        ParseTreeWalker.DEFAULT.walk(this, tree);
    }

    /** A class, interface or enum ({@code compilationUnit}) or a trigger ({@code triggerUnit}). */
    static CompilationUnit named(ParserRuleContext tree) {
        // Depth 0 leaves out the types of the declarations themselves (extends, field types,
        // parameter and return types); only those under a block, trigger body or variable
        // declarator are collected.
        AstBuilder b = new AstBuilder(tree, 0);
        if (tree instanceof TriggerUnitContext t) {
            // A trigger unit's first id is used as the trigger's name.
            return new CompilationUnit.TriggerDeclUnit(b.references, b.queries, new TriggerDecl(id(t.id(0))));
        }
        // Modifiers belong to the typeDeclaration, so they are read once and passed to whichever
        // declaration follows.
        TypeDeclarationContext t = ((CompilationUnitContext) tree).typeDeclaration();
        List<Modifier> modifiers = modifiers(t.modifier());
        if (t.classDeclaration() != null) {
            return new CompilationUnit.ClassDeclUnit(b.references, b.queries,
                    classDecl(modifiers, t.classDeclaration()));
        }
        if (t.interfaceDeclaration() != null) {
            return new CompilationUnit.InterfaceDeclUnit(b.references, b.queries,
                    interfaceDecl(modifiers, t.interfaceDeclaration()));
        }
        // With neither a class nor an interface, the declaration is taken to be an enum.
        return new CompilationUnit.EnumDeclUnit(b.references, b.queries, enumDecl(modifiers, t.enumDeclaration()));
    }

    /** A run of statements, all of them a body. */
    static CompilationUnit anonymous(ParserRuleContext statements, Location loc) {
        // Starting at depth 1 makes every statement body code, so a top-level local such as Foo x;
        // is recorded even though no block surrounds it, and its name goes into the bottom scope
        // set.
        AstBuilder b = new AstBuilder(statements, 1);
        return new CompilationUnit.AnonymousBlockUnit(b.references, b.queries, loc);
    }

    private static ClassDecl classDecl(List<Modifier> modifiers, ClassDeclarationContext c) {
        List<BlockMember> members = new ArrayList<>();
        for (ClassBodyDeclarationContext d : c.classBody().classBodyDeclaration()) {
            if (d.memberDeclaration() != null) {
                // Each member's location spans its whole classBodyDeclaration, modifiers and
                // annotations included.
                addMember(members, loc(d), modifiers(d.modifier()), d.memberDeclaration());
            } else if (d.block() != null && d.STATIC() != null) {
                // Instance initializer blocks and stray semicolons are dropped.
                members.add(new BlockMember.StaticBlockMember(loc(d), loc(d.block())));
            }
        }
        // The superclass is null without extends; the class location covers the body from brace to
        // brace.
        return new ClassDecl(modifiers, id(c.id()), typeRefOrNull(c.typeRef()),
                typeRefs(c.typeList()), members, loc(c.classBody()));
    }

    private static InterfaceDecl interfaceDecl(List<Modifier> modifiers, InterfaceDeclarationContext i) {
        List<BlockMember> members = new ArrayList<>();
        for (InterfaceMethodDeclarationContext m : i.interfaceBody().interfaceMethodDeclaration()) {
            // Interface methods are never constructors and have no body, hence false and a null
            // body location; a void method's missing typeRef gives a null return type.
            members.add(new BlockMember.MethodMember(loc(m), modifiers(m.modifier()), typeRefOrNull(m.typeRef()),
                    id(m.id()), parameters(m.formalParameters()), false, null));
        }
        return new InterfaceDecl(modifiers, id(i.id()), List.of(), typeRefs(i.typeList()), members,
                loc(i.interfaceBody()));
    }

    private static EnumDecl enumDecl(List<Modifier> modifiers, EnumDeclarationContext e) {
        // An enum with no constants, as in enum E {}, has no enumConstants node and gets an empty
        // list.
        List<Identifier> values = e.enumConstants() == null ? List.of()
                : e.enumConstants().id().stream().map(AstBuilder::id).toList();
        // The location runs from the opening brace to the closing one.
        return new EnumDecl(modifiers, id(e.id()), values, loc(e.LBRACE().getSymbol(), e.RBRACE().getSymbol()));
    }

    private static void addMember(List<BlockMember> members, Location loc, List<Modifier> modifiers,
            MemberDeclarationContext m) {
        if (m.fieldDeclaration() != null) {
            FieldDeclarationContext f = m.fieldDeclaration();
            // Each declarator becomes its own field that shares the declaration's location,
            // modifiers and type: Integer a, b; gives two FieldMembers.
            for (VariableDeclaratorContext v : f.variableDeclarators().variableDeclarator()) {
                members.add(new BlockMember.FieldMember(loc, modifiers, typeRef(f.typeRef()), id(v.id())));
            }
        } else if (m.propertyDeclaration() != null) {
            PropertyDeclarationContext p = m.propertyDeclaration();
            members.add(new BlockMember.PropertyMember(loc, modifiers, typeRef(p.typeRef()), id(p.id())));
        } else if (m.methodDeclaration() != null) {
            MethodDeclarationContext d = m.methodDeclaration();
            // A void method has no typeRef, and a method ending in a semicolon has no block,
            // giving a null return type and a null body location.
            members.add(new BlockMember.MethodMember(loc, modifiers, typeRefOrNull(d.typeRef()), id(d.id()),
                    parameters(d.formalParameters()), false, d.block() == null ? null : loc(d.block())));
        } else if (m.constructorDeclaration() != null) {
            ConstructorDeclarationContext c = m.constructorDeclaration();
            // A constructor has no return type, is flagged true, and takes its name from the
            // qualifiedName text, joined without blanks.
            members.add(new BlockMember.MethodMember(loc, modifiers, null,
                    new Identifier(c.qualifiedName().getText(), loc(c.qualifiedName())),
                    parameters(c.formalParameters()), true, loc(c.block())));
        } else if (m.classDeclaration() != null) {
            members.add(new BlockMember.InnerClassMember(loc, classDecl(modifiers, m.classDeclaration())));
        } else if (m.interfaceDeclaration() != null) {
            members.add(new BlockMember.InnerInterfaceMember(loc, interfaceDecl(modifiers, m.interfaceDeclaration())));
        } else {
            // Anything else is taken to be an enum declaration.
            members.add(new BlockMember.InnerEnumMember(loc, enumDecl(modifiers, m.enumDeclaration())));
        }
    }

    private static List<Parameter> parameters(FormalParametersContext p) {
        // Empty parentheses have no formalParameterList, giving an empty list.
        return p.formalParameterList() == null ? List.of() : p.formalParameterList().formalParameter().stream()
                .map(f -> new Parameter(typeRef(f.typeRef()), id(f.id())))
                .toList();
    }

    private static List<Modifier> modifiers(List<ModifierContext> modifiers) {
        return modifiers.stream().map(m -> {
            // Keyword modifiers become lower-cased text, so PUBLIC and public match; an annotation
            // keeps only its name, so @IsTest(SeeAllData=true) gives IsTest with the location of
            // the whole annotation.
            AnnotationContext a = m.annotation();
            // getText joins the tokens without blanks, so "with sharing" gives "withsharing".
            return a == null ? new Modifier(loc(m), lower(m.getText()), null)
                    : new Modifier(loc(m), null, new Identifier(a.qualifiedName().getText(), loc(a)));
        }).toList();
    }

    private static List<TypeRef> typeRefs(TypeListContext types) {
        return types == null ? List.of() : types.typeRef().stream().map(AstBuilder::typeRef).toList();
    }

    private static TypeRef typeRefOrNull(TypeRefContext type) {
        return type == null ? null : typeRef(type);
    }

    private static TypeRef typeRef(TypeRefContext type) {
        // The dimension count is the number of bracket pairs: String[] gives 1, a plain String 0.
        int dimensions = type.arraySubscripts() == null ? 0 : type.arraySubscripts().LBRACK().size();
        return typeRef(type, type.typeName(), dimensions);
    }

    /**
     * Each part ({@code typeName}, {@code idCreatedNamePair} or {@code id}) starts with its one-token
     * name; the type arguments are those of the last part that has some.
     */
    private static TypeRef typeRef(ParserRuleContext whole, List<? extends ParserRuleContext> parts, int dimensions) {
        // Map<String, List<Integer>> gives names [Map] and arguments [String, List<Integer>];
        // Outer.Inner<X> gives names [Outer, Inner] and arguments [X].
        List<Identifier> names = new ArrayList<>();
        List<TypeRef> arguments = List.of();
        for (ParserRuleContext part : parts) {
            names.add(identifier(part.getStart()));
            // A typeName keeps its list under typeArguments, an idCreatedNamePair holds a typeList
            // directly, and a bare id has none, so getRuleContext returns null.
            TypeListContext list = part instanceof TypeNameContext n && n.typeArguments() != null
                    ? n.typeArguments().typeList() : part.getRuleContext(TypeListContext.class, 0);
            if (list != null) {
                // A later part's arguments replace an earlier part's.
                arguments = typeRefs(list);
            }
        }
        return new TypeRef(names, arguments, dimensions, loc(whole));
    }

    private static Identifier id(IdContext id) {
        return identifier(id.getStart());
    }

    private static Identifier identifier(Token token) {
        return new Identifier(token.getText(), loc(token));
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    static Location loc(Token token) {
        return loc(token, token);
    }

    private static Location loc(ParserRuleContext ctx) {
        return loc(ctx.getStart(), ctx.getStop());
    }

    /** From the first char of start to the last of stop; empty for EOF. */
    private static Location loc(Token start, Token stop) {
        // A token covers no chars only when its stop index falls before its start, as at EOF; then
        // end equals start. Otherwise end is one past the last char, so Foo at index 10 gives
        // start 10 and end 13, and the column is made 1-based.
        int end = stop.getStopIndex() < start.getStartIndex()
                ? start.getStartIndex() : stop.getStopIndex() + 1;
        return new Location(start.getLine(), start.getCharPositionInLine() + 1, start.getStartIndex(), end);
    }

    @Override
    public void enterClassDeclaration(ClassDeclarationContext ctx) {
        // Fields and properties are gathered before the body is walked, so a field declared below
        // a method still counts as a variable inside it; a nested class pushes its own set on top
        // of the outer one.
        Set<String> fields = new HashSet<>();
        for (ClassBodyDeclarationContext d : ctx.classBody().classBodyDeclaration()) {
            MemberDeclarationContext m = d.memberDeclaration();
            if (m != null && m.fieldDeclaration() != null) {
                m.fieldDeclaration().variableDeclarators().variableDeclarator()
                        .forEach(v -> fields.add(lower(v.id().getText())));
            } else if (m != null && m.propertyDeclaration() != null) {
                fields.add(lower(m.propertyDeclaration().id().getText()));
            }
        }
        variables.push(fields);
    }

    @Override
    public void exitClassDeclaration(ClassDeclarationContext ctx) {
        // Pairs with the push in enterClassDeclaration; the same pairing holds for methods,
        // constructors and blocks.
        variables.pop();
    }

    @Override
    public void enterMethodDeclaration(MethodDeclarationContext ctx) {
        // The parameters get their own set; the method's block then pushes another set above it
        // for locals.
        pushParameters(ctx.formalParameters());
    }

    @Override
    public void exitMethodDeclaration(MethodDeclarationContext ctx) {
        variables.pop();
    }

    @Override
    public void enterConstructorDeclaration(ConstructorDeclarationContext ctx) {
        pushParameters(ctx.formalParameters());
    }

    @Override
    public void exitConstructorDeclaration(ConstructorDeclarationContext ctx) {
        variables.pop();
    }

    private void pushParameters(FormalParametersContext parameters) {
        variables.push(new HashSet<>());
        // Reuses the parameter builder to read each name.
        parameters(parameters).forEach(p -> variables.peek().add(lower(p.name.getValue())));
    }

    @Override
    public void enterBlock(BlockContext ctx) {
        // Entering any block both deepens the body level and opens a scope for its locals.
        bodyDepth++;
        variables.push(new HashSet<>());
    }

    @Override
    public void exitBlock(BlockContext ctx) {
        bodyDepth--;
        variables.pop();
    }

    @Override
    public void enterTriggerBlock(TriggerBlockContext ctx) {
        // No scope is pushed, so names declared directly in the trigger body go into the innermost
        // set, which in a trigger unit is the bottom one.
        bodyDepth++;
    }

    @Override
    public void exitTriggerBlock(TriggerBlockContext ctx) {
        bodyDepth--;
    }

    @Override
    public void enterVariableDeclarator(VariableDeclaratorContext ctx) {
        // The depth rises so that initializers count as body: a field Integer n = Util.count();
        // records Util. The name is added before its initializer is walked, so in Foo foo =
        // Foo.make(); the lower-cased foo is already in scope and the dot rule skips Foo, though
        // the declared type Foo is still recorded inside a block.
        bodyDepth++;
        variables.peek().add(lower(ctx.id().getText()));
    }

    @Override
    public void exitVariableDeclarator(VariableDeclaratorContext ctx) {
        bodyDepth--;
    }

    @Override
    public void enterTypeRef(TypeRefContext ctx) {
        // Type arguments are typeRefs themselves, so each is recorded too.
        if (bodyDepth > 0) {
            references.add(typeRef(ctx));
        }
    }

    @Override
    public void enterCreatedName(CreatedNameContext ctx) {
        if (bodyDepth > 0) {
            // For new Foo.Bar<X>(), each idCreatedNamePair is one part, giving names [Foo, Bar],
            // arguments [X] and no dimensions.
            references.add(typeRef(ctx, ctx.idCreatedNamePair(), 0));
        }
    }

    @Override
    public void enterCatchClause(CatchClauseContext ctx) {
        if (bodyDepth > 0) {
            // The caught type, such as DmlException, is recorded from the ids of its
            // qualifiedName.
            references.add(typeRef(ctx.qualifiedName(), ctx.qualifiedName().id(), 0));
        }
        // The catch variable joins the set on top now, which belongs to the scope enclosing the
        // try statement, since the catch block's own set is pushed later.
        variables.peek().add(lower(ctx.id().getText()));
    }

    @Override
    public void enterEnhancedForControl(EnhancedForControlContext ctx) {
        // The loop variable likewise joins the scope enclosing the for statement, before the loop
        // body pushes its own set.
        variables.peek().add(lower(ctx.id().getText()));
    }

    /**
     * The first name of {@code A.b} or {@code A.b()} names a type unless a variable of that name is
     * in scope, as Apex looks up variables first.
     */
    @Override
    public void enterDotExpression(DotExpressionContext ctx) {
        // Only a bare id on the left counts, so in A.b.c the outer dot's left side is itself a dot
        // expression and A is recorded once. The check is case-insensitive: with a local named
        // account in scope, Account.b is not recorded.
        if (bodyDepth > 0 && ctx.expression() instanceof PrimaryExpressionContext e
                && e.primary() instanceof IdPrimaryContext first
                && variables.stream().noneMatch(scope -> scope.contains(lower(first.getText())))) {
            references.add(typeRef(first, List.of(first.id()), 0));
        }
    }

    @Override
    public void enterSoqlLiteral(SoqlLiteralContext ctx) {
        addQuery(ctx);
    }

    @Override
    public void enterSoslLiteral(SoslLiteralContext ctx) {
        addQuery(ctx);
    }

    @Override
    public void enterSoslLiteralAlt(SoslLiteralAltContext ctx) {
        addQuery(ctx);
    }

    private void addQuery(ParserRuleContext literal) {
        // Reading the char stream from the literal's first char to its last keeps spaces and
        // comments inside the query, which getText would drop between tokens.
        String text = literal.getStart().getInputStream()
                .getText(Interval.of(literal.getStart().getStartIndex(), literal.getStop().getStopIndex()));
        // Dropping the first and last chars removes the brackets: [ SELECT Id FROM Account ] gives
        // SELECT Id FROM Account.
        queries.add(new Identifier(text.substring(1, text.length() - 1).trim(), loc(literal)));
    }
}
