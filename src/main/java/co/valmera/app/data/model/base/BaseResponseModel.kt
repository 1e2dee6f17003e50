package co.valmera.app.data.model.base

/** A server answer that carries only a message. */
open class BaseResponseModel {
    var message: String? = null
}
