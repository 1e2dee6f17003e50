package co.valmera.app.data.model.notifications

/** The batches and courses a tutor can send a notification (or a video) to, as the server lists them. */
class NotificationRecipientsModel {
    var data: Data? = null

    class Data {
        var responseData: ResponseData? = null
    }

    class ResponseData {
        var batchData: ArrayList<RecipientModel>? = null
        var courseData: ArrayList<RecipientModel>? = null
    }
}
