/*
 * Declares the operations of the Apex index database. These cover locating the database and tools
 * paths, checking setup and system built-in types, and getting or creating type ids. They also
 * cover finding type ids exactly, fuzzily or by namespace, finding resource files, references and
 * test methods, and inserting compiled code units and type info. insertCodeUnit returns a list of
 * ReferenceInfo, and clearCache and getDb expose cache and database control.
 */
package apex.jorje.lsp.api.db.interfaces;

import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public interface IApexIndex {

  IApexResourceFile getResourceFile(String path);

  boolean checkIfDbSetup();

  boolean checkIfSystemBuiltInTypesExist();

  File getDBFile();

  IApexTypeId getOrCreateApexTypeId(Namespace namespace, String name, String sobjectName);

  IApexTypeId findExactTypeId(String fullTypeName);

  IApexTypeId fuzzyFindTypeId(String query);

  List<IApexTypeId> fuzzyFindTypeIds(String query);

  List<IApexTypeId> findTypeIdsByNamespace(String query);

  List<IApexResourceFile> fuzzyFindResourceFiles(String query);

  List<String> getFilesWithErrors();

  IApexResourceFile findResourceFile(String fileName);

  List<IApexReference> findReferencesBySymbolName(String symbolName);

  List<? extends IApexMethod> getTestMethods();

  IDb getDb();

  void clearCache();

  List<ReferenceInfo> insertCodeUnit(CodeUnit codeUnit);

  IApexResourceFile insertTypeInfo(CodeUnit codeUnit, TypeInfo typeInfo);

  Path getToolsStoragePath();

  Path getApexDBPath();

  boolean isNewDb();

}
