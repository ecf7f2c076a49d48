/*
 * Turns the OAS settings of the server setup into string predicates once, at construction, so
 * later checks never read the setup again. Each setting is parsed by anyOf into a set of
 * lower-cased words, and each predicate splits a modifiers or annotations string on whitespace and
 * passes when any of its words is in that set. The method predicate excludeInternalMethods works
 * differently, testing method names against a fixed set.
 */
package apex.jorje.lsp.impl.apexoas;

import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.common.base.Splitter;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The OAS settings of the server setup as predicates: a string of whitespace-separated words passes
 * when any word is one of the setting's comma-separated words, ignoring case.
 */
public class ApexOASClientConfig {
    /**
     * Compared with the exact method name, case included, unlike the configured predicates, which
     * ignore case.
     */
    private static final Set<String> INTERNAL_METHODS = Set.of("clone", "<init>", "<clinit>");

    public final Predicate<String> generalClassAccessModifiers;
    public final Predicate<String> generalMethodAccessModifiers;
    public final Predicate<String> generalPropAccessModifiers;
    public final Predicate<String> apexOASClassAccessModifiers;
    public final Predicate<String> apexOASClassDefinitionModifiers;
    public final Predicate<String> apexOASMethodAccessModifiers;
    public final Predicate<String> apexOASPropAccessModifiers;
    public final Predicate<String> apexOASPropDefinitionModifiers;
    /** The method definition modifiers, {@code static} unless configured otherwise. */
    public final Predicate<String> isStatic;
    public final Predicate<String> apexOASClassRestAnnotations;
    public final Predicate<String> apexOASMethodRestAnnotations;
    public final Predicate<String> apexOASMethodAnnotations;
    /** Drops {@code clone}, constructors and static initializers. */
    public final Predicate<IApexMethod> excludeInternalMethods =
            method -> !INTERNAL_METHODS.contains(method.getMethodName());

    /**
     * The settings are read only here, so a setup changed later does not reach an existing
     * instance.
     */
    public ApexOASClientConfig(Provider<ServerSetup> serverSetupProvider) {
        ServerSetup setup = serverSetupProvider.get();
        generalClassAccessModifiers = anyOf(setup.getGeneralClassAccessModifiers());
        generalMethodAccessModifiers = anyOf(setup.getGeneralMethodAccessModifiers());
        generalPropAccessModifiers = anyOf(setup.getGeneralPropAccessModifiers());
        apexOASClassAccessModifiers = anyOf(setup.getApexOASClassAccessModifiers());
        apexOASClassDefinitionModifiers = anyOf(setup.getApexOASClassDefinitionModifiers());
        apexOASMethodAccessModifiers = anyOf(setup.getApexOASMethodAccessModifiers());
        apexOASPropAccessModifiers = anyOf(setup.getApexOASPropAccessModifiers());
        apexOASPropDefinitionModifiers = anyOf(setup.getApexOASPropDefinitionModifiers());
        isStatic = anyOf(setup.getApexOASMethodDefinitionModifiers());
        apexOASClassRestAnnotations = anyOf(setup.getApexOASClassRestAnnotations());
        apexOASMethodRestAnnotations = anyOf(setup.getApexOASMethodRestAnnotations());
        apexOASMethodAnnotations = anyOf(setup.getApexOASMethodAnnotations());
    }

    /**
     * Example: for "Public, Global ,," the set is {public, global}, so "global static" passes on
     * "global" and "private" fails; an empty or all-comma setting gives an empty set, and then
     * every string fails.
     */
    private static Predicate<String> anyOf(String commaSeparated) {
        Set<String> words = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(commaSeparated)
                .map(word -> word.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        // A tested string with leading whitespace yields an empty first word from split, which
        // never matches because the set omits empty strings.
        return modifiers -> Arrays.stream(modifiers.split("\\s+"))
                .anyMatch(word -> words.contains(word.toLowerCase(Locale.ROOT)));
    }
}
