package kotlinx.schema

/** Marks a class whose schema the processor writes. */
@Target(AnnotationTarget.CLASS)
annotation class Schema

/** A description that wins over KDoc. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class Description(val value: String)
