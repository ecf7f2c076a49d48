package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

/**
 * A modifier keyword or an annotation; exactly one of {@code keyword} and {@code annotation} is set.
 */
public final class Modifier {
    public final Location loc;
    /** Lower case, inner blanks removed, e.g. {@code withsharing}. */
    public final String keyword;
    /** The annotation's name without {@code @}, as written; its location is the whole annotation. */
    public final Identifier annotation;

    /**
     * Nothing checks that exactly one of keyword and annotation is given. The other stays null.
     */
    public Modifier(Location loc, String keyword, Identifier annotation) {
        this.loc = loc;
        this.keyword = keyword;
        this.annotation = annotation;
    }
}
