package telriren.components.internal

import telriren.schemas.Schema

/** The component behind a file-like editor (image): [multi] says whether it holds many files. */
interface AbstractFileComponent : Schema {
    /**
     * FileComponent sets this from its constructor, so it counts in that data class's equals and
     * hashCode.
     */
    val multi: Boolean
}

/** A file component made from an id and a multi flag. */
data class FileComponent(override val id: String, override val multi: Boolean) : AbstractFileComponent
