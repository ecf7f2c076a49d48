/*
 * Splits a declaration's parsed modifiers into keywords and annotations and answers whether a
 * keyword or an annotation type is present. Both lists keep source order and repeats, which
 * ModifierNode needs to report a keyword given twice.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.ast.Modifier;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import java.util.ArrayList;
import java.util.List;

/**
 * The keywords and annotations of one declaration. Keywords are lower case with inner spaces
 * removed, so toString gives e.g. "public withsharing".
 */
public final class ModifierGroup {
    /**
     * Both lists are immutable, so this single group can be shared.
     */
    public static final ModifierGroup EMPTY = new ModifierGroup(List.of(), List.of());

    private final List<String> keywords;
    private final List<Annotation> annotations;

    private ModifierGroup(List<String> keywords, List<Annotation> annotations) {
        this.keywords = keywords;
        this.annotations = annotations;
    }

    public static ModifierGroup of(String... keywords) {
        return new ModifierGroup(List.of(keywords), List.of());
    }

    public static ModifierGroup from(List<Modifier> modifiers) {
        List<String> keywords = new ArrayList<>();
        List<Annotation> annotations = new ArrayList<>();
        for (Modifier modifier : modifiers) {
            if (modifier.annotation != null) {
                // The annotation's name is looked up as a type, and the modifier's location is
                // kept.
                annotations.add(new Annotation(AnnotationTypeInfos.get(modifier.annotation.getValue()), modifier.loc));
            } else {
                keywords.add(modifier.keyword);
            }
        }
        return new ModifierGroup(keywords, annotations);
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public boolean has(String keyword) {
        // Compares ignoring case, so has("PUBLIC") matches a stored "public".
        return keywords.stream().anyMatch(keyword::equalsIgnoreCase);
    }

    public boolean has(TypeInfo annotationType) {
        // Types are matched through TypeInfoEquivalence rather than equals.
        return annotations.stream().anyMatch(a -> TypeInfoEquivalence.isEquivalent(a.getType(), annotationType));
    }

    @Override
    public String toString() {
        // Annotations are left out; a group without keywords gives an empty string.
        return String.join(" ", keywords);
    }
}
