package filenames

/** Names for a file saved again under the same title: "title (n)". */
object FileNameBuilder {
    fun build(title: String, number: Int): String = "$title ($number)"
}
