package apex.jorje.lsp.api.index.converter;

import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;

import com.google.inject.Singleton;

/**
 * Creates the converters that store compiler types in the index.
 */
@Singleton
public class ConverterFactory {

    /**
     * A converter that adds types to the given file, which must have its name set.
     */
    public TypeInfoConverter createTypeInfoConverter(IApexResourceFile resourceFile) {
        // Each call makes a new converter bound to that one file.
        return new TypeInfoConverter(resourceFile);
    }
}
