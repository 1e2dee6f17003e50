/*
 * Declares the contract of the fee record form's presenter. Paired setters and getters hold the
 * form's date, student lists, selected name, fee structure and status between view events. Two
 * calls update the EzCredit status, or retry an update from a Bundle and an API name.
 */
package mvp

import android.os.Bundle
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.payments.structure.FeeStructure
import java.util.Calendar

/** The fee record form's presenter (the committed FeeRecordPresenter): the form's state and the EzCredit status switch. */
interface FeeRecordMvpPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun setDate(date: Calendar)
    fun getDate(): Calendar
    fun onFeeStructuresLoaded(list: ArrayList<FeeStructure>)
    fun setSelectedStudents(list: ArrayList<StudentBaseModel>)
    fun getSelectedStudents(): ArrayList<StudentBaseModel>
    fun setStudents(list: ArrayList<StudentBaseModel>)
    fun getStudents(): ArrayList<StudentBaseModel>
    fun setSelectedName(name: String)
    fun getSelectedName(): String
    fun setFeeStructure(s: FeeStructure)
    fun getFeeStructure(): FeeStructure
    fun setStatus(status: Int)
    fun getStatus(): Int
    fun updateEzCredStatus(settingsId: Int, status: Int, adminId: Int)
    fun retryEzCredUpdate(data: Bundle, api: String)
}
