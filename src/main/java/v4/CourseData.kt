package v4

/** A course with downloaded content: its id, name and how many files are downloaded. */
class CourseData(val id: Int, val name: String?, val fileCount: Int)
