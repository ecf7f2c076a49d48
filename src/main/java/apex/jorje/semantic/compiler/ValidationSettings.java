package apex.jorje.semantic.compiler;

/**
 * How strictly a compile validates. The server's settings are the only ones: every check runs.
 */
public final class ValidationSettings {
    /**
     * There is no state, so every caller gets this same shared instance.
     */
    private static final ValidationSettings SERVER = new ValidationSettings();

    private ValidationSettings() {
    }

    public static ValidationSettings getServerCompileSettings() {
        return SERVER;
    }
}
