package co.valmera.app.data.model.batch.list

import co.valmera.app.data.model.base.BatchBaseModel

/** The organisation's batches (the batches call). */
class GetBatchesModel {
    class BatchesModel {
        var batchesList: ArrayList<BatchBaseModel> = ArrayList()
    }
}
