/*
 * Writes Foo and Bar to a temporary sfdx workspace, starts one server for the class, opens Bar,
 * and asks the text document service for completion, hover, definition, references and rename at
 * fixed zero-based positions in Bar. Expected results are written as a line with start and end
 * characters, so any edit to FOO or BAR shifts the numbers the tests rely on.
 */
package apex.jorje.lsp.impl.services;

import apex.jorje.lsp.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The editor features on a workspace of two classes, Bar using Foo, through the real module. */
class ApexLanguageFeaturesTest {

    private static final String FOO = "public with sharing class Foo {\n    public Integer count;\n"
            + "    public Foo() {\n    }\n    public static String greet(String name) {\n        return name;\n    }\n"
            + "    public static final Integer LIMIT_X = 3;\n}\n";
    private static final String BAR = "public class Bar {\n    public void run() {\n"
            + "        Foo f = new Foo();\n        Foo.greet(Foo.LIMIT_X);\n"
            + "        Foo foo = f;\n        foo.count = 1;\n    }\n}\n";

    @TempDir
    static Path root;
    private static ApexLanguageServer server;
    private static TextDocumentService features;
    private static String fooUri;
    private static String barUri;

    @BeforeAll
    static void start() throws Exception {
        Path classes = Files.createDirectories(root.resolve("force-app/main/default/classes"));
        Files.writeString(root.resolve("sfdx-project.json"), "{\"packageDirectories\": [{\"path\": \"force-app\"}]}");
        fooUri = Files.writeString(classes.resolve("Foo.cls"), FOO).toUri().toString();
        barUri = Files.writeString(classes.resolve("Bar.cls"), BAR).toUri().toString();
        TestServer test = new TestServer();
        test.initialize(root, null);
        server = test.server;
        server.getTextDocumentService().didOpen(
                new DidOpenTextDocumentParams(new TextDocumentItem(barUri, "apex", 1, BAR)));
        features = server.getTextDocumentService();
    }

    @AfterAll
    static void stop() {
        server.shutdown().join();
    }

    private static TextDocumentIdentifier bar() {
        return new TextDocumentIdentifier(barUri);
    }

    private static Location at(String uri, int line, int start, int end) {
        return new Location(uri, new Range(new Position(line, start), new Position(line, end)));
    }

    @Test
    void completesMembersAfterTypeAndTypesByPrefix() {
        // Character 14 falls after gr in Foo.greet, and greet is the only member listed for that
        // prefix.
        List<CompletionItem> members = features.completion(new CompletionParams(bar(), new Position(3, 14))).join().getLeft();
        assertEquals(List.of("greet"), members.stream().map(CompletionItem::getLabel).toList());
        // Character 10 falls after Fo in Bar's first statement, and the types offered must include
        // Foo.
        List<CompletionItem> types = features.completion(new CompletionParams(bar(), new Position(2, 10))).join().getLeft();
        assertTrue(types.stream().anyMatch(item -> item.getLabel().equals("Foo")));
    }

    @Test
    void hoversTypeAndMember() {
        // Character 9 lies inside Foo; the hover shows the declaration with the sharing modifier
        // written withsharing.
        assertEquals("```apex\npublic withsharing class Foo\n```",
                features.hover(new HoverParams(bar(), new Position(2, 9))).join().getContents().getRight().getValue());
        assertEquals("```apex\npublic static String greet(String name)\n```",
                features.hover(new HoverParams(bar(), new Position(3, 13))).join().getContents().getRight().getValue());
    }

    @Test
    void definesTypeAndMember() {
        assertEquals(List.of(at(fooUri, 0, 26, 29)),
                features.definition(new DefinitionParams(bar(), new Position(2, 9))).join().getLeft());
        assertEquals(List.of(at(fooUri, 4, 25, 30)),
                features.definition(new DefinitionParams(bar(), new Position(3, 13))).join().getLeft());
    }

    /** Where Bar names Foo: not at the local variable foo, which Apex looks up before the type. */
    private static Set<Location> fooInBar() {
        return Set.of(at(barUri, 2, 8, 11), at(barUri, 2, 20, 23), at(barUri, 3, 8, 11), at(barUri, 3, 18, 21),
                at(barUri, 4, 8, 11));
    }

    @Test
    void findsReferencesWithDeclaration() {
        // Character 21 lies inside the Foo after new; asking for the declaration adds Foo's class
        // name in its own file.
        List<? extends Location> found = features.references(
                new ReferenceParams(bar(), new Position(2, 21), new ReferenceContext(true))).join();
        Set<Location> expected = new HashSet<>(fooInBar());
        expected.add(at(fooUri, 0, 26, 29));
        assertEquals(expected, new HashSet<>(found));
        // The size check catches duplicates in the list, which the set comparison above would
        // hide.
        assertEquals(expected.size(), found.size());
    }

    @Test
    void renamesTypeAndConstructorsEverywhere() {
        // Character 9 lies inside Bar's first Foo, and the edits come back as a map from file URI
        // to edits.
        var changes = features.rename(new RenameParams(bar(), new Position(2, 9), "Baz")).join().getChanges();
        assertEquals(fooInBar().stream().map(at -> new TextEdit(at.getRange(), "Baz")).collect(Collectors.toSet()),
                new HashSet<>(changes.get(barUri)));
        // the class name and its constructor's
        assertEquals(Set.of(new TextEdit(at(fooUri, 0, 26, 29).getRange(), "Baz"),
                new TextEdit(at(fooUri, 2, 11, 14).getRange(), "Baz")), new HashSet<>(changes.get(fooUri)));
        // Only the two files are edited.
        assertEquals(Set.of(barUri, fooUri), changes.keySet());
    }
}
