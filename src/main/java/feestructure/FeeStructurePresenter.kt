package feestructure

import co.valmera.app.data.model.base.BatchBaseModel

/** The fee-structure template screen's presenter: fee settings and tax percent, the organisation's batches, EzCredit. */
interface FeeStructurePresenter<V> {
    fun onAttach(view: V)
    fun onDetach()

    /** The fee tax percent, -1 until fee settings have loaded once. */
    fun getTaxPercent(): Float?
    fun getOrgId(): Int
    fun fetchFeeSettings(orgId: Int)
    fun fetchBatches(orgId: Int)
    fun getBatchesText(batches: ArrayList<BatchBaseModel>): String
    fun openEzCreditDetails(a: Any?)
    fun updateEzEmiAvailability(feeSettingsId: Int, flag: Int, orgId: Int)
}
