/*
 * Answers completion, hover, go-to-definition, find-references and rename from the index, working
 * from the text around the cursor rather than from a parse. wordAt splits off the identifier under
 * the cursor and an optional qualifier before a dot. find resolves that word to a Target: first as
 * a member of the qualifier's type, then as a nested or plain type name, with System as a fallback
 * namespace. Index reads happen under the database's read lock. Declaration ranges come from
 * compiling the declaring document with a symbol visitor and walking its symbol tree along the
 * target's dotted path.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.visitors.StandardDocumentSymbolVisitorFactory;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.visitors.StandardDocumentSymbolVisitor;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * Completion, hover, definition, references and rename from the index, for the word at the cursor
 * and an {@code X.} before it; declaration ranges from the declaring file's document symbols.
 */
@Singleton
public class ApexLanguageFeatures {

    /**
     * Anchored at the end of the text before the cursor: group 2 is the partial word, possibly
     * empty, and group 1 is the identifier just before a dot, or null. For "x = Foo.ba" group 1 is
     * Foo and group 2 is ba; for "x + ba" group 1 is null.
     */
    private static final Pattern WORD_BEFORE = Pattern.compile("(?:(\\w+)\\.)?(\\w*)$");
    /**
     * The rest of the word after the cursor, possibly empty.
     */
    private static final Pattern WORD_AFTER = Pattern.compile("^\\w*");

    /**
     * Fetched through the provider at each request instead of being held once.
     */
    private final Provider<IApexIndex> indexProvider;
    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;
    private final StandardDocumentSymbolVisitorFactory symbolVisitorFactory;

    @Inject
    public ApexLanguageFeatures(Provider<IApexIndex> indexProvider, ApexDocumentService documentService,
                                ApexCompilerService compilerService,
                                StandardDocumentSymbolVisitorFactory symbolVisitorFactory) {
        this.indexProvider = indexProvider;
        this.documentService = documentService;
        this.compilerService = compilerService;
        this.symbolVisitorFactory = symbolVisitorFactory;
    }

    /** The identifier at the cursor, its part before the cursor, and the X of an {@code X.} before it. */
    private record Word(String name, String prefix, String qualifier) {
    }

    /** A declaration: its file, its dotted name (as its document symbols nest), its text, its Apex name if a type. */
    private record Target(String file, String path, String description, String typeName) {
    }

    /**
     * Without a qualifier this offers types that fuzzily match the prefix; with one, it offers
     * types under the qualifier's namespace plus the members of the qualifier's type. The final
     * filter keeps only labels that start with the prefix, ignoring case, so fuzzy matches that
     * don't start with it are dropped; an empty prefix keeps everything.
     */
    public List<CompletionItem> completion(CompletionParams params) {
        Word word = wordAt(params);
        List<CompletionItem> items = new ArrayList<>();
        IApexIndex index = indexProvider.get();
        try (IReader ignored = index.getDb().acquireReadLock()) {
            if (word.qualifier() == null) {
                index.fuzzyFindTypeIds(word.prefix()).forEach(id -> items.add(typeItem(id, null)));
            } else {
                index.findTypeIdsByNamespace(word.qualifier()).forEach(id -> items.add(typeItem(id, word.qualifier())));
                // A qualifier that names no type adds no members.
                Optional.ofNullable(findType(index, word.qualifier())).ifPresent(type -> items.addAll(members(type)));
            }
        }
        items.removeIf(item -> !StringUtils.startsWithIgnoreCase(item.getLabel(), word.prefix()));
        return items;
    }

    public Hover hover(HoverParams params) {
        Target target = find(params);
        // The description is shown as an Apex code block in markdown.
        return target == null ? null
                : new Hover(new MarkupContent(MarkupKind.MARKDOWN, "```apex\n" + target.description() + "\n```"));
    }

    public List<Location> definition(DefinitionParams params) {
        Target target = find(params);
        DocumentSymbol symbol = target == null ? null : symbolAt(target);
        // Empty when nothing resolves or when the path reaches no symbol in the declaring file.
        return symbol == null ? List.of() : List.of(new Location(target.file(), symbol.getSelectionRange()));
    }

    public List<Location> references(ReferenceParams params) {
        // Constructors are left out here; only rename includes them.
        return typeReferences(params, params.getContext().isIncludeDeclaration(), false);
    }

    /** The type's declaration, constructors and stored references; null when no type is under the cursor. */
    public WorkspaceEdit rename(RenameParams params) {
        // Rename always includes the declaration and the constructors, since Apex constructors
        // carry the class name.
        List<Location> locations = typeReferences(params, true, true);
        // distinct drops a location listed twice, for example a declaration also stored as a
        // reference, so no range is edited twice; the edits are then grouped by file URI.
        return locations.isEmpty() ? null : new WorkspaceEdit(locations.stream().distinct().collect(
                Collectors.groupingBy(Location::getUri, Collectors.mapping(
                        location -> new TextEdit(location.getRange(), params.getNewName()), Collectors.toList()))));
    }

    private List<Location> typeReferences(TextDocumentPositionParams params, boolean withDeclaration,
                                          boolean withConstructors) {
        Target target = find(params);
        List<Location> locations = new ArrayList<>();
        // Member targets have no type name, so references and rename return nothing for them.
        if (target == null || target.typeName() == null) {
            return locations;
        }
        IApexIndex index = indexProvider.get();
        try (IReader ignored = index.getDb().acquireReadLock()) {
            // Stored references to the type's Apex name, each turned into a one-line range in its
            // file.
            index.findReferencesBySymbolName(target.typeName()).forEach(reference -> locations.add(new Location(
                    reference.getFile().getFilename(), Locations.Ranges.onOneLine(reference.getLocation()))));
        }
        DocumentSymbol declaration = withDeclaration ? symbolAt(target) : null;
        if (declaration != null) {
            locations.add(new Location(target.file(), declaration.getSelectionRange()));
            Optional.ofNullable(declaration.getChildren()).orElse(List.of()).stream()
                    .filter(child -> withConstructors && child.getKind() == SymbolKind.Constructor)
                    .forEach(constructor -> locations.add(new Location(target.file(), constructor.getSelectionRange())));
        }
        return locations;
    }

    /** What the word at the cursor names: a member of the qualifying type, else a type. */
    private Target find(TextDocumentPositionParams params) {
        Word word = wordAt(params);
        // An empty name, meaning the cursor is not on a word, resolves nothing.
        if (word.name().isEmpty()) {
            return null;
        }
        IApexIndex index = indexProvider.get();
        try (IReader ignored = index.getDb().acquireReadLock()) {
            IApexType owner = word.qualifier() == null ? null : findType(index, word.qualifier());
            // Every member whose label matches, ignoring case, joined by newlines, so overloads
            // give one multi-line description.
            String members = owner == null ? "" : members(owner).stream()
                    .filter(member -> member.getLabel().equalsIgnoreCase(word.name()))
                    .map(CompletionItem::getDetail).collect(Collectors.joining("\n"));
            if (!members.isEmpty()) {
                // A type-then-member path, so symbolAt first finds the type and then the member
                // among its children.
                String path = owner.getTypeId().getApexName() + "." + word.name();
                return new Target(owner.getFile().getFilename(), path, members, null);
            }
            // The qualified name is tried first, so Outer.Inner finds the nested type before a
            // top-level Inner.
            IApexType type = word.qualifier() == null ? null : findType(index, word.qualifier() + "." + word.name());
            type = type != null ? type : findType(index, word.name());
            String name = type == null ? null : type.getTypeId().getApexName();
            // The description reads like "public class Foo", trimmed when there are no modifiers.
            return type == null ? null : new Target(type.getFile().getFilename(), name,
                    (type.getModifiers() + " " + type.getUnitType() + " " + name).trim(), name);
        }
    }

    /** The indexed type of that name, else of {@code System.<name>}; null when none. */
    private static IApexType findType(IApexIndex index, String name) {
        IApexTypeId id = index.findExactTypeId(name);
        // Falls back to System.<name> both when no id exists and when the id has no linked type;
        // for example Foo resolves to System.Foo.
        id = id != null && id.getType() != null ? id : index.findExactTypeId("System." + name);
        return id == null ? null : id.getType();
    }

    /**
     * The symbol that the target's path reaches in its file's document symbols, or null. Leading
     * names without a symbol (a namespace) are passed over.
     */
    private DocumentSymbol symbolAt(Target target) {
        // Example with path "ns.Outer.Inner": ns matches no top-level symbol while nothing is
        // found yet, so it is skipped and the same list is searched again; Outer matches and its
        // children are searched for Inner. Once something has been found, a name that matches
        // nothing returns null.
        List<DocumentSymbol> symbols = documentSymbols(URI.create(target.file()));
        DocumentSymbol found = null;
        for (String name : target.path().split("\\.")) {
            DocumentSymbol next = Optional.ofNullable(symbols).orElse(List.of()).stream()
                    .filter(symbol -> symbol.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
            if (next == null && found != null) {
                return null;
            }
            found = next != null ? next : found;
            // Children may be null; the next pass treats that as an empty list.
            symbols = found != null ? found.getChildren() : symbols;
        }
        return found;
    }

    /**
     * The symbol tree of the document, built during its compile; empty when there is no such
     * document.
     */
    public List<DocumentSymbol> documentSymbols(URI uri) {
        // Compiles the document again on each call; the visitor collects the symbols during that
        // compile.
        return documentService.retrieve(uri).map(document -> {
            StandardDocumentSymbolVisitor visitor = symbolVisitorFactory.create(uri);
            visitor.setDocument(document);
            compilerService.compile(document, visitor);
            return visitor.getDocumentSymbol();
        }).orElse(List.of());
    }

    private Word wordAt(TextDocumentPositionParams params) {
        // Throws NoSuchElementException when the document service does not hold the document.
        String text = documentService.retrieve(URI.create(params.getTextDocument().getUri())).orElseThrow().getText();
        // The -1 limit keeps trailing empty lines, so a cursor on a final empty line still has a
        // line; a line number past the last one throws ArrayIndexOutOfBoundsException.
        String line = text.split("\r\n|\r|\n", -1)[params.getPosition().getLine()];
        // a character past the line's end means its end
        int character = Math.min(params.getPosition().getCharacter(), line.length());
        Matcher before = WORD_BEFORE.matcher(line.substring(0, character));
        Matcher after = WORD_AFTER.matcher(line.substring(character));
        // Both patterns can match an empty string, so find always succeeds before the groups are
        // read.
        before.find();
        after.find();
        // Example: for "  Foo.bar" with the cursor after "ba", the name is bar, the prefix ba and
        // the qualifier Foo.
        return new Word(before.group(2) + after.group(), before.group(2), before.group(1));
    }

    /** Labelled with its Apex name, less the qualifier when the name starts with it. */
    private static CompletionItem typeItem(IApexTypeId id, String qualifier) {
        String name = id.getApexName();
        // Example: with qualifier "System", the name "System.Url" is labelled "Url"; a name that
        // doesn't start with the qualifier and a dot keeps its full name.
        boolean qualified = qualifier != null && StringUtils.startsWithIgnoreCase(name, qualifier + ".");
        return item(qualified ? name.substring(qualifier.length() + 1) : name, CompletionItemKind.Class, name);
    }

    /** The declared methods (not constructors or initializers), fields and properties, described. */
    private static List<CompletionItem> members(IApexType type) {
        List<CompletionItem> items = new ArrayList<>();
        // Methods whose name starts with "<" are left out; the detail reads like "public static
        // String format(String s, Integer n)", trimmed when there are no modifiers.
        type.getMethods().stream().filter(method -> !method.getMethodName().startsWith("<"))
                .forEach(method -> items.add(item(method.getMethodName(), CompletionItemKind.Method,
                        (method.getModifiers() + " " + method.getReturnType().getApexName() + " "
                                + method.getMethodName() + method.getParameters().stream()
                                .map(p -> p.getArgumentTypeId().getApexName() + " " + p.getName())
                                .collect(Collectors.joining(", ", "(", ")"))).trim())));
        // Fields and properties both come from getFields; a member type of "property" chooses the
        // Property kind, and anything else gets Field.
        type.getFields().forEach(field -> items.add(item(field.getFieldName(),
                field.getMemberType().equals("property") ? CompletionItemKind.Property : CompletionItemKind.Field,
                (field.getModifiers() + " " + field.getType().getApexName() + " " + field.getFieldName()).trim())));
        return items;
    }

    private static CompletionItem item(String label, CompletionItemKind kind, String detail) {
        CompletionItem item = new CompletionItem(label);
        item.setKind(kind);
        item.setDetail(detail);
        return item;
    }
}
