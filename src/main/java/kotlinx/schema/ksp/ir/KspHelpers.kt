/*
 * Helpers for the type mapper. They read descriptions from a Description annotation or from KDoc
 * text and tags, name class nodes, recognise sealed and enum classes, and map built-in primitive
 * and collection types to inline nodes. The collection mapper takes the caller's recursive mapper,
 * so element, key and value types pass through the same mapping as any other type.
 */
package kotlinx.schema.ksp.ir

import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.Modifier
import com.google.devtools.ksp.symbol.Nullability
import kotlinx.schema.generator.core.ir.ListNode
import kotlinx.schema.generator.core.ir.MapNode
import kotlinx.schema.generator.core.ir.PrimitiveKind
import kotlinx.schema.generator.core.ir.PrimitiveNode
import kotlinx.schema.generator.core.ir.TypeId
import kotlinx.schema.generator.core.ir.TypeRef

/** The `value` of a `kotlinx.schema.Description` annotation; null for any other annotation. */
internal fun KSAnnotation.descriptionOrNull(): String? {
    // The short name is checked first so that other annotations are not resolved.
    if (shortName.asString() != "Description" ||
        annotationType.resolve().declaration.qualifiedName?.asString() != "kotlinx.schema.Description"
    ) return null
    // Only the argument named value is read; a value that is not a String yields null.
    return arguments.firstOrNull { it.name?.asString() == "value" }?.value as? String
}

/** The text of the tag `@tagName name` in [kdoc], up to the next tag; null when absent or empty. */
internal fun extractTagDescriptionFromKdoc(kdoc: String?, tagName: String, name: String): String? {
    if (kdoc == null) return null
    // A tag's text runs on over the following lines until a line starts with the next tag.
    val tag = Regex("""(?m)^\s*@${Regex.escape(tagName)}\s+${Regex.escape(name)}(?!\w)(.*(?:\n(?!\s*@).*)*)""")
    // Whitespace runs, newlines included, collapse to single spaces, so "the user's id,\n  never
    // reused" becomes "the user's id, never reused". The (?!\w) in the pattern keeps @param id
    // from matching @param idx, and a tag with no text gives null.
    return tag.find(kdoc)?.groupValues?.get(1)?.replace(Regex("""\s+"""), " ")?.trim()?.ifEmpty { null }
}

/** The KDoc text before its first tag, trimmed; null when there is none. */
internal fun KSDeclaration.descriptionFromKdoc(): String? =
    docString?.lines()?.takeWhile { !it.trimStart().startsWith("@") }
        // KSP keeps the blank after each line's `*`; dropping it keeps any deeper indentation.
        ?.joinToString("\n") { it.removePrefix(" ") }?.trim()?.ifEmpty { null }

/**
 * Falls back to the simple name when the declaration has no qualified name.
 */
internal fun KSClassDeclaration.typeId(): TypeId =
    TypeId(qualifiedName?.asString() ?: simpleName.asString())

internal fun sealedClassDeclOrNull(type: KSType): KSClassDeclaration? =
    (type.declaration as? KSClassDeclaration)?.takeIf { Modifier.SEALED in it.modifiers }

internal fun enumClassDeclOrNull(type: KSType): KSClassDeclaration? =
    (type.declaration as? KSClassDeclaration)?.takeIf { it.classKind == ClassKind.ENUM_CLASS }

internal object KspTypeMappers {
    /**
     * Read-only and mutable List, Set, Collection and Iterable, plus Array, all become a ListNode,
     * which carries no uniqueness flag.
     */
    private val listTypes = listOf("List", "Set", "Collection", "Iterable")
        .flatMap { listOf("kotlin.collections.$it", "kotlin.collections.Mutable$it") } + "kotlin.Array"
    private val mapTypes = listOf("kotlin.collections.Map", "kotlin.collections.MutableMap")

    /**
     * Char maps to STRING and all four integer widths to INTEGER; unsigned types and any other
     * declaration give null.
     */
    fun primitiveFor(type: KSType): PrimitiveNode? = when (type.declaration.qualifiedName?.asString()) {
        "kotlin.String", "kotlin.Char" -> PrimitiveKind.STRING
        "kotlin.Boolean" -> PrimitiveKind.BOOLEAN
        "kotlin.Byte", "kotlin.Short", "kotlin.Int", "kotlin.Long" -> PrimitiveKind.INTEGER
        "kotlin.Float", "kotlin.Double" -> PrimitiveKind.NUMBER
        else -> null
    }?.let(::PrimitiveNode)

    /**
     * Matching goes by declaration name only, and a type argument with no type, such as a star
     * projection, leaves a null element, key or value rather than failing.
     */
    fun collectionTypeRefOrNull(type: KSType, recursiveMapper: (KSType) -> TypeRef?): TypeRef? {
        // Arguments are mapped only once the type is known to be a collection, since mapping
        // registers nodes.
        fun arg(i: Int) = type.arguments[i].type?.resolve()?.let(recursiveMapper)
        val node = when (type.declaration.qualifiedName?.asString()) {
            in listTypes -> ListNode(arg(0))
            in mapTypes -> MapNode(arg(0), arg(1))
            else -> return null
        }
        // Nullability comes from the outer type, so List<String>? is nullable while its String
        // element stays non-null, as the User.tags test expects.
        return TypeRef.Inline(node, type.nullability == Nullability.NULLABLE)
    }
}
