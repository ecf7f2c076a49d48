package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;

import java.net.URI;

/** One unit of indexer work: a file and the operation it needs. */
public class ApexIndexerOperationForUri {

    /** The file on disk; null for a deletion. */
    public final URI sourceUri;
    /** Null for a deletion. */
    public final String namespace;
    /** The index entry of the file; null when it is not indexed yet. */
    public final IApexResourceFile apexResourceFile;
    public final ApexIndexerOperationEnum operation;
    /**
     * ANY for deletions, where the group does not matter.
     */
    public final SourceGroupEnum sourceGroup;
    /**
     * Kept as given, independent of the group.
     */
    public final boolean isTrustedSource;
    /** The file name the index holds; null when it is not indexed yet. */
    public final String apexResourceFilePath;

    public ApexIndexerOperationForUri(URI sourceUri,
                                      String namespace,
                                      IApexResourceFile apexResourceFile,
                                      ApexIndexerOperationEnum operation,
                                      SourceGroupEnum sourceGroup,
                                      boolean isTrustedSource,
                                      String apexResourceFilePath) {
        this.sourceUri = sourceUri;
        this.namespace = namespace;
        this.apexResourceFile = apexResourceFile;
        this.operation = operation;
        this.sourceGroup = sourceGroup;
        this.isTrustedSource = isTrustedSource;
        this.apexResourceFilePath = apexResourceFilePath;
    }

    /**
     * The getters let comparators sort by operation and then by group.
     */
    public ApexIndexerOperationEnum getOperation() {
        return operation;
    }

    public SourceGroupEnum getSourceGroup() {
        return sourceGroup;
    }

    /**
     * True for every operation except NO_CHANGE, including DELETE.
     */
    public boolean requiresChange() {
        return operation != ApexIndexerOperationEnum.NO_CHANGE;
    }
}
