package apex.jorje.semantic.symbol.member;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Set;

/**
 * The Apex identifier rules: a letter first, then letters, digits and single underscores, no
 * underscore at the end, and no reserved word. Trusted sources (sObject faux classes, the standard
 * library) may use double underscores, as in My_Object__c.
 */
public final class IdentifierValidator {
    public enum Type { CLASS, INTERFACE, ENUM, TRIGGER, METHOD, FIELD, PROPERTY, PARAMETER, ENUM_VALUE }

    private static final IdentifierValidator INSTANCE = new IdentifierValidator();

    /**
     * A top-level type's name is also its file name, which may be at most this long.
     */
    private static final int MAX_TOP_LEVEL_LENGTH = 40;
    private static final int MAX_LENGTH = 255;

    private static final Set<String> RESERVED = Set.of("abstract", "and", "as", "break", "catch", "class",
            "continue", "delete", "do", "else", "enum", "extends", "false", "final", "finally", "for", "global",
            "if", "implements", "insert", "instanceof", "interface", "merge", "new", "not", "null", "or",
            "override", "private", "protected", "public", "return", "static", "super", "switch", "testmethod",
            "this", "throw", "transient", "trigger", "true", "try", "undelete", "update", "upsert", "virtual",
            "void", "webservice", "when", "while", "with", "without");

    private IdentifierValidator() {
    }

    public static IdentifierValidator get() {
        return INSTANCE;
    }

    /**
     * Returns the error for an invalid name, or null when it is valid.
     */
    public String validate(TypeInfo definingType, String name, Type type, boolean isTopLevel, boolean isTrusted) {
        // For example, ENUM_VALUE gives "enum value".
        String kind = type.name().toLowerCase().replace('_', ' ');
        // The name must not be empty: charAt(0) would throw. The first failing check is the one
        // reported, so "_a" gets the begin-with-a-letter error.
        if (!Character.isLetter(name.charAt(0))) {
            return "Invalid " + kind + " name, it must begin with a letter: " + name;
        }
        // c < 128 rejects non-ASCII letters that isLetter accepts, such as 'é'.
        if (!name.chars().allMatch(c -> c < 128 && (Character.isLetterOrDigit(c) || c == '_'))) {
            return "Invalid character in " + kind + " name: " + name;
        }
        if (!isTrusted && name.contains("__")) {
            return "Invalid " + kind + " name, it cannot contain two consecutive underscores: " + name;
        }
        if (name.endsWith("_")) {
            return "Invalid " + kind + " name, it cannot end with an underscore: " + name;
        }
        // The match ignores case, so "Class" is reserved too.
        if (RESERVED.contains(name.toLowerCase())) {
            return "Invalid " + kind + " name, it is a reserved word: " + name;
        }
        // Length is checked last. A 41-char name fails at top level but passes for a member.
        if (name.length() > (isTopLevel ? MAX_TOP_LEVEL_LENGTH : MAX_LENGTH)) {
            return "Invalid " + kind + " name, it is too long: " + name;
        }
        return null;
    }
}
