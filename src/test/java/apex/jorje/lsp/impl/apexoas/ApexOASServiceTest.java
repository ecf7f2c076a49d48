/*
 * Writes a small sfdx workspace of Apex classes into a temporary folder whose name holds a space
 * and parentheses, starts one server over it for the whole class, and sends the two OAS requests:
 * eligibility verdicts for classes and members, and the gathered context of one class. The server,
 * the URIs and the files are static and shared, so no test may change files or state that the
 * others read.
 */
package apex.jorje.lsp.impl.apexoas;

import apex.jorje.lsp.api.apexoas.ApexClassOASEligibleRequest;
import apex.jorje.lsp.api.apexoas.ApexClassOASEligibleResponse;
import apex.jorje.lsp.api.apexoas.ApexClassOASGatherContextResponse;
import apex.jorje.lsp.api.apexoas.ApexOASEligiblePayload;
import apex.jorje.lsp.api.apexoas.ApexOASMethodDetail;
import apex.jorje.lsp.api.apexoas.OASService;
import apex.jorje.lsp.api.apexoas.SymbolEligibility;
import apex.jorje.lsp.TestServer;
import apex.jorje.lsp.impl.services.ApexLanguageServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Position;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The OAS requests through the real module, over a workspace indexed at start-up. */
class ApexOASServiceTest {
    /**
     * Static, so JUnit creates the folder once for the class, matching the one-time set-up below.
     */
    @TempDir
    static Path tempDir;
    static Path classes;
    static ApexLanguageServer server;
    static OASService oas;

    @BeforeAll
    static void start() throws Exception {
        // editors spell this folder ws%20%28copy%29, Path.toUri() ws%20(copy)
        Path root = Files.createDirectories(tempDir.toRealPath().resolve("ws (copy)"));
        classes = Files.createDirectories(root.resolve("force-app/main/default/classes"));
        // Marks root as an sfdx project with a single package directory, force-app, under which
        // the classes are written.
        Files.writeString(root.resolve("sfdx-project.json"), "{\"packageDirectories\":[{\"path\":\"force-app\"}]}");
        // Orders mixes a static AuraEnabled method, an instance method, a static method without
        // annotations and a static property; with all flags on, find and region get a true OAS
        // verdict while count and helper get false, and all four are eligible in general.
        write("Orders", "public with sharing class Orders {\n"
                + "    @AuraEnabled\n"
                + "    public static String find(String id) {\n"
                + "        return id;\n"
                + "    }\n"
                + "    public Integer count() {\n"
                + "        return 0;\n"
                + "    }\n"
                + "    public static void helper() { }\n"
                + "    public static String region { get; set; }\n"
                + "}\n");
        // A public class annotated IsTest, which is eligible in general but lists no symbols.
        write("OrdersTest", "@IsTest\npublic class OrdersTest {\n    @IsTest static void finds() { }\n}\n");
        write("Base", "public virtual class Base { }\n");
        // Neither the parent class nor the platform interface is declared in the workspace, so the
        // gathered context shows no parent and no interfaces.
        write("Loose", "public class Loose extends NotInTheWorkspace implements Schedulable { }\n");
        // Gives Shop an indexed interface, and is itself a type without an extended class.
        write("Sized", "public interface Sized {\n    Integer size();\n}\n");
        // Shop covers doc comments, a sharing modifier, an indexed parent and interface, a
        // property, a field and an inner class with a method of its own.
        write("Shop", "/** Sells things. */\n"
                + "public with sharing class Shop extends Base implements Sized {\n"
                + "    /** Counts the items. */\n"
                + "    @AuraEnabled\n"
                + "    public Integer size() { return 0; }\n"
                + "    public String name { get; set; }\n"
                + "    public Integer stock;\n"
                + "    public class Item { public void drop() { } }\n"
                + "}\n");

        TestServer test = new TestServer();
        // Returns only after the indexer's start-up latch opens, so every class above is indexed
        // before any test runs.
        test.initialize(root, null);
        server = test.server;
        oas = server.getOasService();
    }

    @AfterAll
    static void stop() throws Exception {
        // get blocks until shutdown completes, so the server's work ends before JUnit deletes the
        // folder.
        server.shutdown().get();
    }

    @Test
    void isEligibleGivesVerdictsAndFiltersSymbols() throws Exception {
        ApexClassOASEligibleRequest all = request("Orders");
        // Both flags ask for every method and every property rather than a chosen subset.
        all.includeAllMethods = true;
        all.includeAllProperties = true;
        ApexClassOASEligibleRequest byName = request("Orders");
        // The uppercase, partial name still selects find, so the name filter ignores case and does
        // not require the whole name.
        byName.methodNames = List.of("FIN");
        ApexClassOASEligibleRequest byPosition = request("Orders");
        byPosition.position = new Position(6, 4); // inside count's body
        ApexOASEligiblePayload payload = new ApexOASEligiblePayload();
        payload.payload = List.of(all, byName, byPosition, request("OrdersTest"));

        // Responses come back in request order, which the index-based checks below rely on.
        List<ApexClassOASEligibleResponse> responses = oas.isEligible(payload).get();

        assertEquals(4, responses.size());
        ApexClassOASEligibleResponse orders = responses.get(0);
        assertTrue(orders.isEligible && orders.isApexOasEligible);
        // name: apex OAS verdict, general verdict
        assertEquals(List.of("find:true:true", "count:false:true", "helper:false:true", "region:true:true"),
                verdicts(orders.symbols));
        assertEquals(List.of("find:true:true"), verdicts(responses.get(1).symbols));
        assertEquals(List.of("count:false:true"), verdicts(responses.get(2).symbols));
        assertEquals(5, responses.get(2).symbols.get(0).docSymbol.getRange().getStart().getLine());
        assertEquals(7, responses.get(2).symbols.get(0).docSymbol.getRange().getEnd().getLine());

        ApexClassOASEligibleResponse test = responses.get(3);
        // a public test class is eligible in general, but none of its symbols are listed
        assertTrue(test.isEligible && !test.isApexOasEligible);
        assertEquals(List.of(), test.symbols);
    }

    @Test
    void gatherContextReadsIndexAndSource() throws Exception {
        // The request takes the file's URI, not a class name.
        ApexClassOASGatherContextResponse context = oas.gatherContext(uri("Shop")).get();

        assertEquals("Shop", context.classDetail.name);
        // The comment is the raw source text, delimiters included.
        assertEquals("/** Sells things. */", context.classDetail.comment);
        // The sharing modifier is reported as one word, withsharing, with no space.
        assertEquals(List.of("withsharing"), context.classDetail.definitionModifiers);
        assertEquals(List.of("public"), context.classDetail.accessModifiers);
        assertEquals("Base", context.classDetail.extendedClass.name);
        assertEquals("Sized", context.classDetail.interfaces.get(0).name);
        // The interface comes back with the URI of the file that declares it, found through the
        // index.
        assertEquals(uri("Sized"), context.classDetail.interfaces.get(0).uri);
        assertEquals("size", context.classDetail.interfaces.get(0).methods.get(0).getName());

        ApexOASMethodDetail size = context.getMethod("size").orElseThrow();
        assertEquals("Integer", size.returnType);
        assertEquals(List.of("public"), size.modifiers);
        assertEquals(List.of("AuraEnabled"), size.annotations);
        assertEquals("/** Counts the items. */", size.comment);
        // the inner class's method stays out of the outer class's context
        assertEquals(List.of("size"), context.methods.stream().map(m -> m.name).collect(Collectors.toList()));
        assertEquals("String", context.getProperty("name").orElseThrow().type);
        assertEquals(6, context.getProperty("stock").orElseThrow().documentSymbol.getRange().getStart().getLine());
        assertTrue(context.relationships.containsKey("size"));
        // Inner classes are named with their outer class, here Shop.Item.
        assertEquals("Shop.Item", context.classDetail.innerClasses.get(0).getName());
    }

    @Test
    void gatherContextWithoutAnIndexedParentOrInterface() throws Exception {
        // An interface has no extended class, so the field is null rather than an empty detail.
        assertNull(oas.gatherContext(uri("Sized")).get().classDetail.extendedClass);
        ApexClassOASGatherContextResponse loose = oas.gatherContext(uri("Loose")).get();
        assertNull(loose.classDetail.extendedClass);
        assertEquals(List.of(), loose.classDetail.interfaces);
    }

    @Test
    void findsTheFileUnderTheEditorsSpellingOfItsUri() throws Exception {
        ApexClassOASEligibleRequest encoded = request("Orders");
        // Escapes the parentheses the way editors send them, while the file was written under the
        // Path.toUri spelling; both requests must still find the same file.
        encoded.resourceUri = encoded.resourceUri.replace("(", "%28").replace(")", "%29");
        ApexOASEligiblePayload payload = new ApexOASEligiblePayload();
        payload.payload = List.of(encoded);

        assertTrue(oas.isEligible(payload).get().get(0).isEligible);
        assertEquals("Orders", oas.gatherContext(encoded.resourceUri).get().classDetail.name);
    }

    @Test
    void gatherContextFailsForUnknownFile() {
        // The failure arrives as a failed future, so get wraps it in an ExecutionException whose
        // cause is the service's own exception.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> oas.gatherContext(uri("Missing")).get());
        assertInstanceOf(OASServiceException.class, e.getCause());
    }

    private static void write(String name, String body) throws Exception {
        Files.writeString(classes.resolve(name + ".cls"), body);
    }

    private static String uri(String name) {
        return classes.resolve(name + ".cls").toUri().toString();
    }

    private static ApexClassOASEligibleRequest request(String name) {
        ApexClassOASEligibleRequest request = new ApexClassOASEligibleRequest();
        request.resourceUri = uri(name);
        return request;
    }

    /**
     * Formats each symbol as name:OAS verdict:general verdict, for example find:true:true.
     */
    private static List<String> verdicts(List<SymbolEligibility> symbols) {
        return symbols.stream()
                .map(s -> s.docSymbol.getName() + ":" + s.isApexOasEligible + ":" + s.isEligible)
                .collect(Collectors.toList());
    }
}
