package apex.jorje.parser.impl;

import apex.jorje.data.Location;

/**
 * The kinds of hidden token.
 */
public final class HiddenTokens {
    /**
     * This holder only groups the token kinds and is not instantiated.
     */
    private HiddenTokens() {
    }

    /** A {@code /* ... *}{@code /} comment, doc comments included. */
    public static final class BlockComment extends HiddenToken {
        public BlockComment(String value, Location location) {
            super(value, location);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            // Here the static type of this is BlockComment, which picks the BlockComment overload.
            // In the base class, no overload would match.
            return visitor.visit(this);
        }
    }

    /** A {@code //} comment, up to the end of its line. */
    public static final class InlineComment extends HiddenToken {
        public InlineComment(String value, Location location) {
            super(value, location);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visit(this);
        }
    }
}
