package validation

/** Folder names: letters, digits, spaces and simple punctuation only. */
object FolderNameValidator {
    private val allowed = Regex("^[\\p{L}\\p{N} _.,:()&'-]*$")

    fun containsSpecialCharacters(name: String): Boolean = !allowed.matches(name)
}
