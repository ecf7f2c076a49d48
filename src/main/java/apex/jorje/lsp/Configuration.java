/*
 * Holds shared constants for the server: database file names, a version number, the key for the
 * launcher port parameter, and the folder and file names used for tools, installed packages,
 * sObject classes and typings storage.
 */
package apex.jorje.lsp;

public final class Configuration {

    public static final String INDEX_FILENAME = "apex.db";

    public static final String SYSTEM_DB_FILENAME = "apex-system.db";

    /**
     * VERSION is a boxed Integer. 248 lies outside the Integer cache of -128 to 127, so two
     * separately boxed 248 values can compare false with ==. Compare with equals.
     */
    public static final Integer VERSION = 248;

    public static final String LAUNCHER_PORT_PARAM = "apex-lsp.port";

    public static final String SFDX_STORAGE_LOCATION = ".sfdx";

    public static final String TOOLS_STORAGE_LOCATION = "tools";

    public static final String STANDARD_APEX_LIBRARY = "StandardApexLibrary";

    public static final String INSTALLED_PACKAGES = "installed-packages";

    public static final String SFDX_PROJECT_FILE = "sfdx-project.json";

    public static final String INSTALLED_PACKAGE_FILE = "installed-package.json";

    public static final String SOBJECTS_DIR = "sobjects";

    public static final String CUSTOM_FAUX_CLASSES_DIR = "customObjects";

    public static final String STANDARD_FAUX_CLASSES_DIR = "standardObjects";

    public static final String SOBJECT_CUSTOM_SEPARATOR = "__";

    public static final String TYPINGS_STORAGE_LOCATION = "typings";

    public static final String TYPINGS_FOR_LWC_STORAGE_LOCATION = "lwc";

    public static final String TYPINGS_FOR_APEX_STORAGE_LOCATION = "apex";

    public static final String TYPINGS_FOR_SOBJECT_STORAGE_LOCATION = "sobjects";

    /**
     * The only mutable member. It is public, static and non-final, so any code can change it at
     * run time and every later reader sees the new value.
     */
    public static boolean INITIALIZE_WITH_SYSTEM_DB = true;
}
