package co.valmera.app.data.model.tests

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings

/** A batch's tests as its tutor sees them (Gson): the batch, what its co-owners may do, its tests. */
class BatchTestsModel {
    var batch: BatchBaseModel? = null
    var coownerSettings: BatchCoownerSettings? = null
    var tests: ArrayList<TestBaseModel> = ArrayList()
}
