package co.valmera.app.data.model.videostore.recommendCourse

import java.io.Serializable

/** A user a course can be recommended to. */
class RecommendUser(var id: Int = 0, var name: String? = null) : Serializable
