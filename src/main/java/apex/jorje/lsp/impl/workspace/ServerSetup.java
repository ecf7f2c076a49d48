/*
 * Holds the server's settings in volatile fields with plain getters and setters, so a value
 * written on one thread, such as during initialize, is visible to later reads on other threads
 * without locking. Each field is volatile on its own, so a reader of several fields gets no
 * consistent snapshot and may see some updated and others not. No value is checked, split or
 * trimmed here; each string is kept exactly as the setter receives it.
 */
package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.client.ExtendedLanguageClient;

/**
 * The settings of the running server: the workspace root and the initialization options that
 * {@code initialize} reads, and the client once connected. Before that every value is null or
 * false.
 */
public class ServerSetup {

    /**
     * Null until setRootPath runs; it is stored and returned unchanged.
     */
    private volatile String rootPath;
    private volatile boolean enableEmbeddedSoqlCompletion;
    /**
     * Read through isEnableSynchronizedInitJobs, so it is false until set.
     */
    private volatile boolean enableSynchronizedInitJobs;
    /**
     * Read through isErrorEnabledToTelemetry, whose name differs from the field's.
     */
    private volatile boolean enableErrorToTelemetry;
    /**
     * Null until a client connects, so code that reads it earlier must handle null.
     */
    private volatile ExtendedLanguageClient languageClient;

    // Comma-separated modifier or annotation names that make an element eligible for Apex OAS
    private volatile String apexOASClassAccessModifiers;
    private volatile String apexOASClassDefinitionModifiers;
    private volatile String apexOASMethodAccessModifiers;
    private volatile String apexOASMethodDefinitionModifiers;
    private volatile String apexOASPropAccessModifiers;
    private volatile String apexOASPropDefinitionModifiers;
    /**
     * The three annotation strings are separate from the modifier strings above; one setter per
     * string replaces the whole list, so to change one name the full comma-separated text must be
     * written again.
     */
    private volatile String apexOASClassRestAnnotations;
    private volatile String apexOASMethodRestAnnotations;
    private volatile String apexOASMethodAnnotations;
    /**
     * The general settings are held apart from the apexOAS ones and follow the same rule: one
     * comma-separated string each, null until set.
     */
    private volatile String generalClassAccessModifiers;
    private volatile String generalMethodAccessModifiers;
    private volatile String generalPropAccessModifiers;

    /**
     * Returns null before the root is set, so callers that build paths from it need a check.
     */
    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setEnableEmbeddedSoqlCompletion(boolean enableEmbeddedSoqlCompletion) {
        this.enableEmbeddedSoqlCompletion = enableEmbeddedSoqlCompletion;
    }

    public boolean isEnableSynchronizedInitJobs() {
        return enableSynchronizedInitJobs;
    }

    public void setEnableSynchronizedInitJobs(boolean enableSynchronizedInitJobs) {
        this.enableSynchronizedInitJobs = enableSynchronizedInitJobs;
    }

    public boolean isErrorEnabledToTelemetry() {
        return enableErrorToTelemetry;
    }

    public void setEnableErrorToTelemetry(boolean enableErrorToTelemetry) {
        this.enableErrorToTelemetry = enableErrorToTelemetry;
    }

    /**
     * Callers that run before the client connects receive null.
     */
    public ExtendedLanguageClient getLanguageClient() {
        return languageClient;
    }

    public void setLanguageClient(ExtendedLanguageClient languageClient) {
        this.languageClient = languageClient;
    }

    public String getApexOASClassAccessModifiers() {
        return apexOASClassAccessModifiers;
    }

    /**
     * Stored as given; null or an empty string is accepted without error.
     */
    public void setApexOASClassAccessModifiers(String value) {
        this.apexOASClassAccessModifiers = value;
    }

    public String getApexOASClassDefinitionModifiers() {
        return apexOASClassDefinitionModifiers;
    }

    public void setApexOASClassDefinitionModifiers(String value) {
        this.apexOASClassDefinitionModifiers = value;
    }

    public String getApexOASMethodAccessModifiers() {
        return apexOASMethodAccessModifiers;
    }

    public void setApexOASMethodAccessModifiers(String value) {
        this.apexOASMethodAccessModifiers = value;
    }

    public String getApexOASMethodDefinitionModifiers() {
        return apexOASMethodDefinitionModifiers;
    }

    public void setApexOASMethodDefinitionModifiers(String value) {
        this.apexOASMethodDefinitionModifiers = value;
    }

    public String getApexOASPropAccessModifiers() {
        return apexOASPropAccessModifiers;
    }

    public void setApexOASPropAccessModifiers(String value) {
        this.apexOASPropAccessModifiers = value;
    }

    public String getApexOASPropDefinitionModifiers() {
        return apexOASPropDefinitionModifiers;
    }

    public void setApexOASPropDefinitionModifiers(String value) {
        this.apexOASPropDefinitionModifiers = value;
    }

    public String getApexOASClassRestAnnotations() {
        return apexOASClassRestAnnotations;
    }

    public void setApexOASClassRestAnnotations(String value) {
        this.apexOASClassRestAnnotations = value;
    }

    public String getApexOASMethodRestAnnotations() {
        return apexOASMethodRestAnnotations;
    }

    public void setApexOASMethodRestAnnotations(String value) {
        this.apexOASMethodRestAnnotations = value;
    }

    public String getApexOASMethodAnnotations() {
        return apexOASMethodAnnotations;
    }

    public void setApexOASMethodAnnotations(String value) {
        this.apexOASMethodAnnotations = value;
    }

    public String getGeneralClassAccessModifiers() {
        return generalClassAccessModifiers;
    }

    public void setGeneralClassAccessModifiers(String value) {
        this.generalClassAccessModifiers = value;
    }

    public String getGeneralMethodAccessModifiers() {
        return generalMethodAccessModifiers;
    }

    public void setGeneralMethodAccessModifiers(String value) {
        this.generalMethodAccessModifiers = value;
    }

    public String getGeneralPropAccessModifiers() {
        return generalPropAccessModifiers;
    }

    public void setGeneralPropAccessModifiers(String value) {
        this.generalPropAccessModifiers = value;
    }
}
