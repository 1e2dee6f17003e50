package sidepanel

import co.valmera.app.data.model.base.UserBaseModel

/**
 * Wrapper of the Flyy rewards SDK, which is not served here: the organisation's keys and the
 * signed-in user are handed to it and nothing else happens.
 */
object FlyyUtils {
    fun setKeys(keys: String) {}

    fun setUserId(user: UserBaseModel) {}
}
