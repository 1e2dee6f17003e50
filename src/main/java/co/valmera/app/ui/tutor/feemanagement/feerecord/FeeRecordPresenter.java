/*
 * Keeps the fee record screen's selections (date, all students, selected students, a selected
 * name, fee structure and an int status) in plain fields with getters and setters. It also sends
 * an EzCred availability setting to the server. updateEzCredStatus shows loading and runs the
 * request on the io scheduler, then handles the result on the ui scheduler. On success the view is
 * notified and loading is hidden. On error, loading is hidden, the arguments are packed into a
 * Bundle and passed to handleError under an API name, and retryEzCredUpdate reads that Bundle back
 * to repeat the call.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord;

import android.os.Bundle;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;

import com.google.gson.JsonObject;

import mvp.FeeRecordMvpPresenter;
import mvp.FeeRecordMvpView;

import data.DataManager;

import io.reactivex.disposables.CompositeDisposable;
import schedulers.SchedulerProvider;

public class FeeRecordPresenter<V extends FeeRecordMvpView> extends BasePresenter<V> implements FeeRecordMvpPresenter<V> {
    /**
     * Every selection field stays null, or 0 for status, until its setter is called.
     */
    public Calendar date;
    public ArrayList<StudentBaseModel> students;
    public String selectedName;
    public FeeStructure feeStructure;
    public int status;
    public ArrayList<StudentBaseModel> selectedStudents;

    @Inject
    public FeeRecordPresenter(DataManager dataManager, SchedulerProvider schedulerProvider,
                              CompositeDisposable compositeDisposable) {
        super(dataManager, schedulerProvider, compositeDisposable);

    }

    @Override
    public void setDate(Calendar date) {
        this.date = date;
    }

    @Override
    public void onFeeStructuresLoaded(ArrayList<FeeStructure> feeStructures) {

    }

    @Override
    public void setSelectedStudents(ArrayList<StudentBaseModel> selectedStudents) {
        this.selectedStudents = selectedStudents;
    }

    @Override
    public ArrayList<StudentBaseModel> getSelectedStudents() {
        return selectedStudents;
    }

    @Override
    public ArrayList<StudentBaseModel> getStudents() {
        return students;
    }

    @Override
    public void setSelectedName(String name) {
        this.selectedName = name;
    }

    @Override
    public String getSelectedName() {
        return selectedName;
    }

    @Override
    public void setFeeStructure(FeeStructure feeStructure) {
        this.feeStructure = feeStructure;
    }

    @Override
    public void setStudents(ArrayList<StudentBaseModel> students) {
        this.students = students;
    }

    @Override
    public Calendar getDate() {
        return date;
    }

    @Override
    public FeeStructure getFeeStructure() {
        return feeStructure;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int getStatus() {
        return status;
    }

    // EzCred Implementation
    @Override
    public void updateEzCredStatus(int settingsId, int status, int adminId) {
        // Loading is shown before the request. Whichever callback runs hides it again, but only if
        // the view is still attached.
        getMvpView().showLoading();
        
        // An adminId of -1 is sent as null, so -1 gives null and 42 gives 42. The subscription is
        // added to the composite disposable so it can be disposed together with the presenter's
        // other work.
        getCompositeDisposable().add(
            getDataManager().updateEzCredSettings(getDataManager().getAccessToken(), buildEzCredParams(settingsId, status), adminId == -1 ? null : adminId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> onEzCredUpdateSuccess(adminId, response), e -> onEzCredUpdateError(settingsId, status, adminId, e)));
    }

    @Override
    public void retryEzCredUpdate(Bundle data, String apiName) {
        // Only retries that carry this API name are handled; any other name, or null, is ignored.
        if (apiName == null || !apiName.equals("API_UPDATE_EZCRED_STATUS")) {
            return;
        }

        // The keys must match the ones written in onEzCredUpdateError; a missing key reads as 0.
        int settingsId = data.getInt("PARAM_SETTINGS_ID");
        int status = data.getInt("PARAM_STATUS");
        int adminId = data.getInt("CARETAKER_TUTOR_ID");

        updateEzCredStatus(settingsId, status, adminId);
    }

    /**
     * Builds the request body from the two ints. For example, settingsId 7 and status 1 give
     * {"id":7,"ezEMIAvailable":1}.
     */
    public final JsonObject buildEzCredParams(int settingsId, int status) {
        JsonObject formParams = new JsonObject();
        formParams.addProperty("id", settingsId);
        formParams.addProperty("ezEMIAvailable", status);
        return formParams;
    }

    private void onEzCredUpdateSuccess(int adminId, BaseResponseModel response) throws Exception {
        // The view may detach while the request is in flight; in that case nothing is updated.
        if (!isViewAttached()) return;
        getMvpView().onEzCredStatusUpdated(adminId);
        getMvpView().hideLoading();
    }

    private void onEzCredUpdateError(int settingsId, int status, int adminId, Throwable throwable) throws Exception {
        if (!isViewAttached()) return;
        
        getMvpView().hideLoading();
        
        // Keep the request arguments so the call can be retried
        Bundle bundle = new Bundle();
        // The adminId is stored as passed, including -1, so a retry converts it to null again.
        bundle.putInt("PARAM_SETTINGS_ID", settingsId);
        bundle.putInt("PARAM_STATUS", status);
        bundle.putInt("CARETAKER_TUTOR_ID", adminId);
        
        // Only RetrofitException errors reach handleError; any other throwable ends here with just
        // the loading indicator hidden.
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, bundle, "API_UPDATE_EZCRED_STATUS");
        }
    }
}
