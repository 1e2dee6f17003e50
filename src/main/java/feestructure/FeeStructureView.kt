/*
 * Callbacks a fee-structure presenter makes on its screen: tax percent, batches and fee settings
 * loaded, or close.
 */
package feestructure

import co.valmera.app.data.model.batch.list.GetBatchesModel
import co.valmera.app.data.model.payments.settings.FeeSettingsModel

/** The screen a [FeeStructurePresenter] reports to. */
interface FeeStructureView {
    fun onTaxPercentLoaded()
    fun closeScreen()
    fun onBatchesLoaded(model: GetBatchesModel.BatchesModel)
    fun onFeeSettingsLoaded(model: FeeSettingsModel)
}
