/*
 * Plugs the schema generator into KSP. The provider hands the code generator to a processor that,
 * for every class annotated with kotlinx.schema.Schema, builds a fresh type graph and writes its
 * toString text as a resource file.
 */
package kotlinx.schema.ksp

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import kotlinx.schema.ksp.ir.KspTypeMapper
import kotlinx.schema.ksp.ir.typeId

/** The entry point that KSP loads through META-INF/services. */
class SchemaProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor =
        SchemaProcessor(environment.codeGenerator)
}

/** Writes the type graph of each `@Schema` class as the resource `schema/<qualified name>.txt`. */
internal class SchemaProcessor(private val codeGenerator: CodeGenerator) : SymbolProcessor {
    override fun process(resolver: Resolver): List<KSAnnotated> {
        resolver.getSymbolsWithAnnotation("kotlinx.schema.Schema").filterIsInstance<KSClassDeclaration>().forEach {
            // A new mapper per class keeps one root's nodes out of another root's graph.
            val graph = KspTypeMapper().build(it)
            // The output depends on this class's source file only, not aggregating; the !! throws
            // if the declaration has no containing file.
            codeGenerator.createNewFileByPath(Dependencies(false, it.containingFile!!), "schema/${it.typeId().value}", "txt")
                .bufferedWriter().use { out -> out.write(graph.toString()) }
        }
        // Returning no symbols defers nothing to a later round.
        return emptyList()
    }
}
