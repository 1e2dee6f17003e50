package v4

/** A downloaded item's course and the course's expiry (epoch ms; 0 when it does not expire). */
class DownloadedCourse(val courseId: Int, val expiryDateCourse: Long)
