package apex.jorje.lsp.impl.typings;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.index.SfdxProject;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.io.Files;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/** Builds the type definitions of one Apex class document. */
public class TypeDefinitionGenerator {

    private static final String AURA_ENABLED = "AuraEnabled";
    private static final String TYPE_DEFINITION_EXTENSION = ".d.ts";

    private final ApexCompilerService compilerService;
    private final SfdxProjects sfdxProjects;
    private final Document document;

    public TypeDefinitionGenerator(ApexCompilerService compilerService, SfdxProjects sfdxProjects, Document document) {
        this.compilerService = compilerService;
        this.sfdxProjects = sfdxProjects;
        this.document = document;
    }

    /** {@code Foo} gives {@code Foo.d.ts}. */
    public static String generateTypeDefinitionFileName(String className) {
        // Also used with "*" to build the glob "*.d.ts".
        return className + TYPE_DEFINITION_EXTENSION;
    }

    /**
     * The module of the document's class, named after its file; empty when the file lies outside
     * the package directories (or there is no sfdx project), does not parse, or its top-level type
     * has no {@code @AuraEnabled} method of its own.
     */
    public Optional<TypeDefinitionModule> buildModulesIfApplicable() {
        // Only a URI whose file system provider is installed converts here. An unknown scheme
        // throws.
        Path path = Paths.get(document.getUri());
        Optional<SfdxProject> project = sfdxProjects.constructSfdxProject()
                .filter(sfdxProject -> sfdxProject.isUnderPackageDirectory(path));
        // The project is checked before compiling, so files outside the package directories cost
        // no compile.
        if (project.isEmpty()) {
            return Optional.empty();
        }
        // The document is compiled afresh on every call.
        TypeInfo type = compilerService.compile(document).getType();
        if (type == null) {
            return Optional.empty();
        }
        // Methods keep the order getMethods returns them in.
        List<MethodInfo> auraEnabled = type.getMethods().stream()
                .filter(TypeDefinitionGenerator::isAuraEnabled)
                .collect(Collectors.toList());
        return auraEnabled.isEmpty()
                ? Optional.empty()
                : Optional.of(new TypeDefinitionModule(project.get().namespace,
                        Files.getNameWithoutExtension(path.getFileName().toString()), auraEnabled));
    }

    private static boolean isAuraEnabled(MethodInfo method) {
        return method.getModifiers().getAnnotations().stream()
                .anyMatch(annotation -> AURA_ENABLED.equalsIgnoreCase(annotation.getType().getApexName()));
    }
}
