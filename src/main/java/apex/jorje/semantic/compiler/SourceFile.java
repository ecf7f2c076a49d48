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
    private final Version version;
    private final boolean trusted;
    private final boolean fileBased;
    private final String allPackageId;

    private SourceFile(Builder builder) {
        this.body = builder.body;
        this.knownName = builder.knownName;
        this.namespace = builder.namespace;
        this.version = builder.version;
        this.trusted = builder.trusted;
        this.fileBased = builder.fileBased;
        this.allPackageId = builder.allPackageId;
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

    public Version getVersion() {
        return version;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public boolean isFileBased() {
        return fileBased;
    }

    public String getAllPackageId() {
        return allPackageId;
    }

    public static final class Builder {
        private String body = "";
        private String knownName;
        private Namespace namespace = Namespaces.EMPTY;
        private Version version = Version.CURRENT;
        private boolean trusted;
        private boolean fileBased;
        private String allPackageId;

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setKnownName(String knownName) {
            this.knownName = knownName;
            return this;
        }

        public Builder setNamespace(Namespace namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setVersion(Version version) {
            this.version = version;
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

        public Builder setAllPackageId(String allPackageId) {
            this.allPackageId = allPackageId;
            return this;
        }

        public SourceFile build() {
            return new SourceFile(this);
        }
    }
}
