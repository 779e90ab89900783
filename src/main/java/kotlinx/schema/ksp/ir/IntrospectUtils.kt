/*
 * Maps KSP types onto schema IR nodes. Each handle* function deals with one kind of type and
 * returns null when the type is not its kind, so a caller can try them in turn. All of them share
 * a `nodes` map keyed by TypeId and a `visiting` set, and they register nodes there through
 * processWithCycleDetection, so each type is built once even when types refer to themselves.
 * Descriptions come from description annotations first, then from KDoc.
 */
package kotlinx.schema.ksp.ir

import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.isPublic
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.KSValueParameter
import com.google.devtools.ksp.symbol.Nullability
import kotlinx.schema.generator.core.ir.Discriminator
import kotlinx.schema.generator.core.ir.EnumNode
import kotlinx.schema.generator.core.ir.ObjectNode
import kotlinx.schema.generator.core.ir.PolymorphicNode
import kotlinx.schema.generator.core.ir.Property
import kotlinx.schema.generator.core.ir.SubtypeRef
import kotlinx.schema.generator.core.ir.TypeId
import kotlinx.schema.generator.core.ir.TypeNode
import kotlinx.schema.generator.core.ir.TypeRef

/**
 * defaultValue is always null here, so the default's value is never recorded; hasDefaultValue only
 * says that one exists.
 */
internal fun createProperty(name: String, type: TypeRef, description: String?, hasDefaultValue: Boolean): Property {
    return Property(
        name = name,
        type = type,
        description = description,
        hasDefaultValue = hasDefaultValue,
        defaultValue = null
    )
}

/**
 * The first annotation that yields a description wins. The lambda is called only when no
 * annotation does, so KDoc is parsed lazily.
 */
internal fun extractDescription(
    annotated: KSAnnotated,
    kdocFallback: () -> String?
): String? {
    var desc = annotated.annotations
        .mapNotNull { it.descriptionOrNull() }
        .firstOrNull()
    if (desc == null) desc = kdocFallback()
    return desc
}

internal fun extractPropertyDescription(
    annotated: KSAnnotated,
    propertyName: String,
    parentKdoc: String?,
    kdocTagName: String,
    elementKdocFallback: () -> String?
): String? {
    var desc = annotated.annotations
        .mapNotNull { it.descriptionOrNull() }
        .firstOrNull()
    if (desc == null) desc = elementKdocFallback()
    if (desc == null) desc = extractTagDescriptionFromKdoc(parentKdoc, kdocTagName, propertyName)
    return desc
}

private fun extractConstructorParamDescription(
    param: KSValueParameter,
    paramName: String,
    classKdoc: String?
): String? {
    param.annotations
        .mapNotNull { it.descriptionOrNull() }
        .firstOrNull()?.let { return it }

    extractTagDescriptionFromKdoc(classKdoc, "param", paramName)?.let { return it }
    return extractTagDescriptionFromKdoc(classKdoc, "property", paramName)
}

/**
 * Builds and stores the node for [id] unless it is already known or currently being built
 * (which would indicate a recursive type). Returns true if a node was built.
 */
internal inline fun processWithCycleDetection(
    decl: KSClassDeclaration,
    id: TypeId,
    nodes: MutableMap<TypeId, TypeNode>,
    visiting: MutableSet<KSClassDeclaration>,
    nodeBuilder: () -> TypeNode
): Boolean {
    // A declaration found in `visiting` is one whose own builder is still running further up the
    // stack. Returning false leaves that outer build to store the node, while the caller still
    // returns a Ref to the id.
    if (nodes.containsKey(id) || visiting.contains(decl)) return false

    visiting.add(decl)
    // The finally block removes the declaration even if nodeBuilder throws, so a failed build does
    // not make a later lookup of the same type look recursive.
    try {
        // The node is stored only after the builder returns. Nested lookups made during the build
        // therefore find the declaration in `visiting`, not in `nodes`.
        nodes[id] = nodeBuilder()
    } finally {
        visiting.remove(decl)
    }
    return true
}

internal fun resolveBasicTypeOrNull(
    type: KSType,
    recursiveMapper: (KSType) -> TypeRef?
): TypeRef? {
    // Primitives become inline refs that keep the type's nullability. Collections pass
    // recursiveMapper down for their element types. A null result lets the caller try the next
    // handler.
    val nullable = type.nullability == Nullability.NULLABLE
    val prim = KspTypeMappers.primitiveFor(type)
    if (prim != null) return TypeRef.Inline(prim, nullable)

    return KspTypeMappers.collectionTypeRefOrNull(type, recursiveMapper)
}

internal fun handleAnyFallback(
    type: KSType,
    nodes: MutableMap<TypeId, TypeNode>
): TypeRef? {
    // Applies to any declaration that is not a class, or to a class without a qualified name. All
    // such types share one `kotlin.Any` object node, which is created only the first time.
    val anyFallback =
        type.declaration !is KSClassDeclaration || type.declaration.qualifiedName == null
    if (!anyFallback) return null
    val anyId = TypeId("kotlin.Any")
    if (!nodes.containsKey(anyId)) {
        nodes[anyId] = ObjectNode("kotlin.Any", emptyList(), emptySet(), null)
    }
    // Like every other handler, the reference keeps the nullability of type.
    return TypeRef.Ref(anyId, type.nullability == Nullability.NULLABLE)
}

internal fun handleSealedClass(
    type: KSType,
    nullable: Boolean,
    nodes: MutableMap<TypeId, TypeNode>,
    visiting: MutableSet<KSClassDeclaration>,
    toRef: (KSType) -> TypeRef
): TypeRef? {
    // A null from the lookup means this handler does not apply, and it returns null for the next
    // one.
    val decl = sealedClassDeclOrNull(type) ?: return null
    val id = decl.typeId()
    processWithCycleDetection(decl, id, nodes, visiting) {
        val subs = decl.getSealedSubclasses().toList()
        val subtypes = subs.map { SubtypeRef(it.typeId()) }
        // Keys are simple names. If two subclasses share a simple name, associate keeps the later
        // one.
        val disc = subs.associate { it.simpleName.asString() to it.typeId() }
        // Register every subclass so its node is generated as well
        subs.forEach { sub -> toRef(sub.asType(emptyList())) }
        PolymorphicNode(
            decl.simpleName.asString(),
            subtypes,
            discriminator = Discriminator("type", true, disc),
            extractDescription(decl) { decl.descriptionFromKdoc() }
        )
    }
    // The Ref is returned even when no node was built, because the node either already exists or
    // is still being built higher up.
    return TypeRef.Ref(id, nullable)
}

internal fun handleEnum(
    type: KSType,
    nullable: Boolean,
    nodes: MutableMap<TypeId, TypeNode>,
    visiting: MutableSet<KSClassDeclaration>
): TypeRef? {
    val decl = enumClassDeclOrNull(type) ?: return null
    val id = decl.typeId()
    processWithCycleDetection(decl, id, nodes, visiting) {
        // Only nested declarations of kind ENUM_ENTRY are kept, in declaration order. Other nested
        // classes are ignored.
        val entries = decl.declarations.filterIsInstance<KSClassDeclaration>()
            .filter { it.classKind == ClassKind.ENUM_ENTRY }
            .map { it.simpleName.asString() }.toList()
        EnumNode(decl.qualifiedName?.asString() ?: decl.simpleName.asString(), entries, extractDescription(decl) { decl.descriptionFromKdoc() })
    }
    return TypeRef.Ref(id, nullable)
}

internal fun handleObjectOrClass(
    type: KSType,
    nullable: Boolean,
    nodes: MutableMap<TypeId, TypeNode>,
    visiting: MutableSet<KSClassDeclaration>,
    toRef: (KSType) -> TypeRef
): TypeRef? {
    // Any class declaration is accepted, sealed and enum classes included. They get their own node
    // kinds only if their handlers ran before this one.
    val decl = type.declaration as? KSClassDeclaration ?: return null
    val id = decl.typeId()

    processWithCycleDetection(decl, id, nodes, visiting) {
        val props = mutableListOf<Property>()
        val required = mutableSetOf<String>()

        fun addProperty(name: String, type: KSType, description: String?, hasDefaultValue: Boolean) {
            // Example: `class A(val x: Int, val y: Int = 0)` yields properties x and y, with
            // required = {x}.
            if (!hasDefaultValue) required += name
            props += createProperty(name, toRef(type), description, hasDefaultValue)
        }

        // Named primary-constructor parameters take precedence, and unnamed ones are skipped.
        // Declared properties are read only when the primary constructor is missing or has no
        // parameters.
        val params = decl.primaryConstructor?.parameters.orEmpty()
        if (params.isNotEmpty()) {
            params.forEach { p ->
                p.name?.asString()?.let { paramName ->
                    val description = extractConstructorParamDescription(p, paramName, decl.docString)
                    addProperty(paramName, p.type.resolve(), description, p.hasDefault)
                }
            }
        } else {
            // Only public properties declared on this class are read, not inherited ones. Each is
            // passed hasDefaultValue = false, so every one ends up required.
            decl.getDeclaredProperties().filter { it.isPublic() }.forEach { prop ->
                val propName = prop.simpleName.asString()
                val description = extractPropertyDescription(
                    prop,
                    propName,
                    decl.docString,
                    "property",
                    elementKdocFallback = { prop.descriptionFromKdoc() }
                )
                addProperty(propName, prop.type.resolve(), description, false)
            }
        }

        ObjectNode(
            decl.qualifiedName?.asString() ?: decl.simpleName.asString(),
            props,
            required,
            extractDescription(decl) { decl.descriptionFromKdoc() }
        )
    }
    return TypeRef.Ref(id, nullable)
}
