package co.valmera.app.data.model.peerchallenge

/** The test a peer-challenge page asks to attempt. */
class BatchDetailModel {
    var batchTestId: Int? = null
}
