package apex.jorje.semantic.compiler;

import apex.jorje.services.Version;

/**
 * One Apex source to compile, with where it came from. Trusted sources (the standard library and
 * sObject faux classes) may use names that user code may not.
 */
public final class SourceFile {
    private final String body;
    private final String knownName;
    private final Namespace namespace;
    private final boolean trusted;
    private final boolean fileBased;

    /**
     * Copies the builder's fields, so later setter calls on the same builder do not change a built
     * SourceFile.
     */
    private SourceFile(Builder builder) {
        this.body = builder.body;
        this.knownName = builder.knownName;
        this.namespace = builder.namespace;
        this.trusted = builder.trusted;
        this.fileBased = builder.fileBased;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBody() {
        return body;
    }

    public String getKnownName() {
        return knownName;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public boolean isFileBased() {
        return fileBased;
    }

    public static final class Builder {
        /**
         * By default the body is empty, the namespace is EMPTY, knownName is null and both flags
         * are false.
         */
        private String body = "";
        private String knownName;
        private Namespace namespace = Namespaces.EMPTY;
        private boolean trusted;
        private boolean fileBased;

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setKnownName(String knownName) {
            this.knownName = knownName;
            return this;
        }

        /**
         * Stores whatever it is given. Unlike Namespaces.create, it does not turn null into EMPTY.
         */
        public Builder setNamespace(Namespace namespace) {
            this.namespace = namespace;
            return this;
        }

        /**
         * Sources compile at the one version there is, so this changes nothing.
         */
        public Builder setVersion(Version version) {
            return this;
        }

        public Builder setTrusted(boolean trusted) {
            this.trusted = trusted;
            return this;
        }

        public Builder setFileBased(boolean fileBased) {
            this.fileBased = fileBased;
            return this;
        }

        /**
         * Nothing reads a package id, so this changes nothing.
         */
        public Builder setAllPackageId(String allPackageId) {
            return this;
        }

        /**
         * May be called more than once. Each call gives a new SourceFile with the values set so
         * far.
         */
        public SourceFile build() {
            return new SourceFile(this);
        }
    }
}
