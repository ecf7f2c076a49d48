package apex.jorje.services;

/**
 * The Apex language version a source is compiled at.
 */
public enum Version {
    /**
     * The only version, so every source compiles at it.
     */
    CURRENT
}
