package apex.jorje.lsp.impl.typings;

import apex.jorje.semantic.symbol.member.method.MethodInfo;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The type definitions of one Apex class: one {@code declare module} per {@code @AuraEnabled}
 * method, named as a Lightning web component imports it.
 */
public final class TypeDefinitionModule {

    private final String namespace;
    private final String className;
    private final List<MethodInfo> methods;

    /**
     * @param namespace the project's namespace, null or "" when none
     * @param methods   the class's {@code @AuraEnabled} methods, in source order
     */
    TypeDefinitionModule(String namespace, String className, List<MethodInfo> methods) {
        // The separating dot is stored with the namespace. For example, "ns" becomes "ns.", which
        // gives "ns.Foo.bar", and no namespace gives "Foo.bar".
        this.namespace = namespace == null || namespace.isEmpty() ? "" : namespace + ".";
        this.className = className;
        this.methods = methods;
    }

    public String getClassName() {
        return className;
    }

    /** The content of the class's {@code .d.ts} file: the modules separated by a blank line. */
    public String getText() {
        // Each declaration ends with a newline, and joining with one more gives the blank line
        // between modules.
        return methods.stream().map(this::declare).collect(Collectors.joining("\n"));
    }

    private String declare(MethodInfo method) {
        // A method with parameters (a, b) gets "param: {a: any, b: any}". A method without
        // parameters takes no argument.
        String param = method.getParameters().isEmpty() ? "" : method.getParameters().stream()
                .map(parameter -> parameter.getName() + ": any")
                .collect(Collectors.joining(", ", "param: {", "}"));
        // For example, namespace "ns", class Foo and method bar give the module
        // "@salesforce/apex/ns.Foo.bar".
        return "declare module \"@salesforce/apex/" + namespace + className + "." + method.getName() + "\" {\n"
                + "    export default function " + method.getName() + "(" + param + "): Promise<any>;\n"
                + "}\n";
    }
}
