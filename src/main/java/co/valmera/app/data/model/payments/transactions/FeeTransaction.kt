package co.valmera.app.data.model.payments.transactions

import co.valmera.app.data.model.base.StudentBaseModel

/** An instalment of a student's fee record; [dueDate] in UTC ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"). Equal when the ids are. */
class FeeTransaction {
    var id: Int = 0
    @set:JvmName("setIsSelected")
    var isSelected: Boolean = false
    var transactionName: String? = null
    var student: StudentBaseModel? = null
    var discountedAmount: Double = 0.0
    var taxType: Int = 0
    var taxValue: Double = 0.0
    var instalmentNumber: Int = 0
    @get:JvmName("getIsActive")
    var isActive: Int = 0
    var dueDate: String? = null
    var ezEMIActive: Int = 0

    override fun equals(other: Any?): Boolean = other is FeeTransaction && other.id == id

    override fun hashCode(): Int = id
}
