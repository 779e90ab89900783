/*
 * Runs KSP2 once before all tests over the example sources, with the providers found through
 * ServiceLoader, then checks substrings of the written schema text. The assertions match
 * data-class toString output, so renaming or reordering a field of the graph classes breaks them.
 * The last test calls the KDoc tag reader directly.
 */
package kotlinx.schema.ksp

import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.KspGradleLogger
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import kotlinx.schema.ksp.ir.extractTagDescriptionFromKdoc
import java.io.File
import java.util.ServiceLoader
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Each job runs through the registered provider, in one KSP2 run over the README's example. */
class SchemaProcessorTest {
    companion object {
        /**
         * Used as every KSP output and cache directory, so each schema is written under
         * out/schema.
         */
        private val out = File("target/ksp-test")

        @JvmStatic
        @BeforeAll
        fun runKsp() {
            // Cleared first so that stale schema files from an earlier run cannot satisfy the
            // assertions.
            out.deleteRecursively()
            val config = KSPJvmConfig.Builder().apply {
                moduleName = "example"; jvmTarget = "17"; languageVersion = "2.3"; apiVersion = "2.3"
                // target/classes must hold the compiled annotations, since the example sources
                // import kotlinx.schema.
                sourceRoots = listOf(File("example")); libraries = listOf(File("target/classes"))
                projectBaseDir = File("."); outputBaseDir = out; cachesDir = out; classOutputDir = out
                kotlinOutputDir = out; javaOutputDir = out; resourceOutputDir = out
            }.build()
            // Loads whatever providers are registered on the test classpath, which checks the
            // service registration as well.
            val providers = ServiceLoader.load(SymbolProcessorProvider::class.java).toList()
            val logger = KspGradleLogger(KspGradleLogger.LOGGING_LEVEL_WARN)
            // A non-OK exit fails the setup, so every test in the class fails.
            assertEquals(KotlinSymbolProcessing.ExitCode.OK, KotlinSymbolProcessing(config, providers, logger).execute())
        }

        /**
         * Follows the processor's naming, so User is read from
         * target/ksp-test/schema/example.User.txt.
         */
        private fun schema(name: String) = File(out, "schema/example.$name.txt").readText()
    }

    @Test
    fun `constructor parameters, described by annotation, then param tag, then property tag`() {
        val user = schema("User")
        assertContains(user, "ObjectNode(name=example.User, ")
        // email is left out because it has a default, while the nullable tags, which has none,
        // stays required.
        assertContains(user, "required=[id, name, age, tags, scores, role]")
        // The @param text spans two KDoc lines, joined here by a single space.
        assertContains(user, "description=the user's id, never reused, hasDefaultValue=false")
        assertContains(user, "description=Shown name,")
        assertContains(user, "description=where mail goes, hasDefaultValue=true")
        // The @param tag for age wins over the earlier @property tag.
        assertContains(user, "description=years,")
        assertContains(user, "description=A user account.)")
    }

    @Test
    fun `declared properties, all required, described by annotation, then own KDoc, then property tag`() {
        val book = schema("Book")
        // The declared properties all have initializers, yet all three are listed as required.
        assertContains(book, "required=[pages, title, author], description=A book)")
        assertContains(book, "description=Page count.,")
        // The title's KDoc holds tags only, so the class's @property tag is read.
        assertContains(book, "description=the title,")
        assertContains(book, "description=Author's name,")
    }

    @Test
    fun `enum keeps its entries in order`() {
        assertContains(schema("Role"), "EnumNode(name=example.Role, entries=[ADMIN, EDITOR, GUEST], description=A role.)")
    }

    @Test
    fun `sealed class lists, maps and builds its subclasses`() {
        val shape = schema("Shape")
        assertContains(shape, "subtypes=[SubtypeRef(id=TypeId(value=example.Shape.Circle)), SubtypeRef(id=TypeId(value=example.Shape.Square))]")
        // The discriminator values are the subclasses' simple names.
        assertContains(shape, "mapping={Circle=TypeId(value=example.Shape.Circle), Square=TypeId(value=example.Shape.Square)}")
        // The subclass nodes sit in the graph's node map, keyed by their TypeId.
        assertContains(shape, "example.Shape.Circle)=ObjectNode(")
        assertContains(shape, "example.Shape.Square)=ObjectNode(")
    }

    @Test
    fun `primitives and collections are inline and keep nullability`() {
        val user = schema("User")
        // Prefix shared by the assertions below; each one completes it with its own nullable
        // value.
        val string = "Inline(node=PrimitiveNode(kind=STRING), nullable"
        assertContains(user, "email, type=$string=true)")
        assertContains(user, "tags, type=Inline(node=ListNode(element=$string=false)), nullable=true)")
        assertContains(user, "scores, type=Inline(node=MapNode(key=$string=false), value=Inline(node=PrimitiveNode(kind=INTEGER), nullable=false)), nullable=false)")
    }

    @Test
    fun `type parameter falls back to the shared Any node`() {
        val box = schema("Box")
        // The fallback node is an object with no properties.
        assertContains(box, "TypeId(value=kotlin.Any)=ObjectNode(name=kotlin.Any, properties=[]")
        assertContains(box, "value, type=Ref(id=TypeId(value=kotlin.Any), nullable=true)")
    }

    @Test
    fun `recursive class refers to its own node`() {
        // The element is a Ref to Tree's own id, so the recursion stops at the node already
        // registered.
        assertContains(schema("Tree"), "children, type=Inline(node=ListNode(element=Ref(id=TypeId(value=example.Tree)")
    }

    @Test
    fun `a KDoc tag matches its whole name and needs text`() {
        // idx does not count as id, because the match needs a non-word character after the name.
        assertNull(extractTagDescriptionFromKdoc(" @param idx the index\n", "param", "id"))
        // A bare @param id with no text gives null, and the following @param idx line is not read
        // as its text.
        assertNull(extractTagDescriptionFromKdoc(" @param id\n @param idx the index\n", "param", "id"))
    }
}
