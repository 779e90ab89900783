/*
 * Defines the schema graph: type nodes stored in a map keyed by TypeId, linked through TypeRefs
 * that either embed a node in place or point at one by id. Because a use can point at a stored
 * node, a recursive type can refer back to its own entry instead of expanding forever.
 */
package kotlinx.schema.generator.core.ir

/** A type's qualified name, the key of its node in a [TypeGraph]. */
data class TypeId(val value: String)

/**
 * Sealed, so a when over nodes can be exhaustive within this module.
 */
sealed interface TypeNode

/** A use of a type: its node written in place, or a reference to a node of the graph. */
sealed interface TypeRef {
    /**
     * Nullability belongs to the use, not the node, so one node can be used both nullable and
     * non-null.
     */
    data class Inline(val node: TypeNode, val nullable: Boolean) : TypeRef
    data class Ref(val id: TypeId, val nullable: Boolean) : TypeRef
}

enum class PrimitiveKind { STRING, BOOLEAN, INTEGER, NUMBER }

data class PrimitiveNode(val kind: PrimitiveKind) : TypeNode

/** A null reference stands for an element type that could not be mapped, such as `*`. */
data class ListNode(val element: TypeRef?) : TypeNode

data class MapNode(val key: TypeRef?, val value: TypeRef?) : TypeNode

/**
 * required holds property names; in the tests a property with a default value is left out of it.
 */
data class ObjectNode(
    val name: String, val properties: List<Property>, val required: Set<String>, val description: String?,
) : TypeNode

/**
 * hasDefaultValue tells a default of null apart from no default at all, which defaultValue alone
 * could not.
 */
data class Property(
    val name: String,
    val type: TypeRef,
    val description: String?,
    val hasDefaultValue: Boolean,
    val defaultValue: Any?,
)

data class EnumNode(val name: String, val entries: List<String>, val description: String?) : TypeNode

data class PolymorphicNode(
    val name: String, val subtypes: List<SubtypeRef>, val discriminator: Discriminator, val description: String?,
) : TypeNode

data class SubtypeRef(val id: TypeId)

/** [mapping] maps each discriminator value to the subtype it selects. */
data class Discriminator(val name: String, val required: Boolean, val mapping: Map<String, TypeId>)

/** A root reference with every node that it reaches. */
data class TypeGraph(val root: TypeRef, val nodes: Map<TypeId, TypeNode>)
