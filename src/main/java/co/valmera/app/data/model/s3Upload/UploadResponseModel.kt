package co.valmera.app.data.model.s3Upload

/** Signed upload URLs (signed-URLs call), one per requested file. */
class UploadResponseModel {
    var data: ArrayList<UploadData>? = null

    class UploadData {
        var uploadSignedUrl: String? = null
        var key: String? = null
    }
}
