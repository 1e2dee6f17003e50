// Stand-in for the WebEngage Android SDK (not served here), with only the members the app calls: the user the
// drawer signs in and describes. Nothing is sent anywhere; the profile and attributes are kept in memory.
package com.webengage.sdk.android

import java.util.Date

class WebEngage private constructor() {
    private val user = User()

    fun user(): User = user

    companion object {
        private val instance = WebEngage()

        @JvmStatic
        fun get(): WebEngage = instance
    }
}

class User internal constructor() {
    var userId: String? = null
        private set
    var profile: UserProfile? = null
        private set
    val attributes = HashMap<String, Any?>()

    fun login(userId: String) {
        this.userId = userId
    }

    fun setUserProfile(profile: UserProfile) {
        this.profile = profile
    }

    fun setAttribute(key: String, value: String?) {
        attributes[key] = value
    }

    fun setAttribute(key: String, value: Number?) {
        attributes[key] = value
    }

    fun setAttribute(key: String, value: Boolean?) {
        attributes[key] = value
    }

    fun setAttribute(key: String, value: Date?) {
        attributes[key] = value
    }
}

class UserProfile private constructor(val firstName: String?, val email: String?, val phoneNumber: String?) {

    class Builder {
        private var firstName: String? = null
        private var email: String? = null
        private var phoneNumber: String? = null

        fun setFirstName(firstName: String?) = apply { this.firstName = firstName }

        fun setEmail(email: String?) = apply { this.email = email }

        fun setPhoneNumber(phoneNumber: String?) = apply { this.phoneNumber = phoneNumber }

        fun build() = UserProfile(firstName, email, phoneNumber)
    }
}
