package co.valmera.app.data.model.tests

/** One row of a leaderboard (Gson): equal marks share a [rank]. */
class LeaderboardEntry {
    var rank: Int = 0
    var userId: Int? = null
    var name: String? = null
    var marks: Double? = null
    var maxMarks: Double? = null
}
