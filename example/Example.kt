/*
 * Sample `@Schema` classes that the processor test compiles, each one exercising how descriptions,
 * required sets, nullability or nested types are mapped.
 */
package example

import kotlinx.schema.Description
import kotlinx.schema.Schema

/**
 * A user account.
 * @param id the user's id,
 *   never reused
 * @param name not used: the annotation wins
 * @property email where mail goes
 * @property age ignored: the @param tag wins
 * @param age years
 */
@Schema
class User(
    val id: Long,
    @Description("Shown name") val name: String,
    val email: String? = null,
    val age: Int,
    val tags: List<String>?,
    val scores: Map<String, Int>,
    val role: Role,
)

/**
 * not used: the annotation wins
 * @property title the title
 * @property pages not used: the property's KDoc wins
 */
@Description("A book")
@Schema
class Book {
    /** Page count. */
    val pages: Int = 0
    /** @see pages */
    val title: String = ""
    /** not used: the annotation wins */
    @Description("Author's name") val author: String? = null
}

/** A role. */
@Schema
enum class Role { ADMIN, EDITOR, GUEST }

/**
 * Its two nested subclasses become the subtypes, keyed in the discriminator mapping by the simple
 * names Circle and Square.
 */
@Schema
sealed class Shape {
    class Circle(val radius: Double) : Shape()
    class Square(val side: Double) : Shape()
}

/**
 * The unbound T ends up as a nullable Ref to the shared kotlin.Any node.
 */
@Schema
class Box<T>(val value: T?)

/**
 * children points back to Tree's own node through a Ref rather than inlining it again.
 */
@Schema
class Tree(val label: String, val children: List<Tree>)
