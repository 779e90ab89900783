/*
 * Maps KSP types to TypeRefs while collecting named nodes in one map that becomes the graph.
 * Because that map and the visiting set live in the instance, one mapper serves exactly one root.
 */
package kotlinx.schema.ksp.ir

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.Nullability
import kotlinx.schema.generator.core.ir.TypeGraph
import kotlinx.schema.generator.core.ir.TypeId
import kotlinx.schema.generator.core.ir.TypeNode
import kotlinx.schema.generator.core.ir.TypeRef

/** Joins the handlers into one mapper; one instance builds the graph of one root. */
internal class KspTypeMapper {
    private val nodes = mutableMapOf<TypeId, TypeNode>()
    /**
     * Passed to the class handlers with nodes; both hold state shared across the recursive toRef
     * calls.
     */
    private val visiting = mutableSetOf<KSClassDeclaration>()

    /**
     * Each handler returns null to pass the type on, and the final !! throws if none accepts it.
     */
    fun toRef(type: KSType): TypeRef {
        val nullable = type.nullability == Nullability.NULLABLE
        // The fallback comes before the class handlers, which need a class with a qualified name.
        return resolveBasicTypeOrNull(type, ::toRef)
            ?: handleAnyFallback(type, nodes)
            ?: handleSealedClass(type, nullable, nodes, visiting, ::toRef)
            ?: handleEnum(type, nullable, nodes, visiting)
            ?: handleObjectOrClass(type, nullable, nodes, visiting, ::toRef)!!
    }

    /**
     * The root becomes a type with no type arguments; for Box this leaves value typed by T, which
     * the tests see mapped to the Any node.
     */
    fun build(root: KSClassDeclaration): TypeGraph = TypeGraph(toRef(root.asType(emptyList())), nodes)
}
