/*
 * Loads the tutors linked to the caretaker account, passes them to the attached view, and records
 * which tutor was picked. fetchCaretakerTutors starts an RxJava request with the stored access
 * token on the io scheduler. It delivers the result on the ui scheduler to onTutorsLoaded or
 * onTutorsError, and both return early if the view has detached. Errors go through handleError
 * under the tag API_GET_CARETAKER_TUTORS, which retryApiCall maps back to another fetch.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.os.Bundle;

import co.valmera.app.data.model.caretaker.GetTutorsModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.utils.AppConstants;

import javax.inject.Inject;

import data.DataManager;
import pe.CaretakerTutorsMvpPresenter;
import pe.CaretakerTutorsMvpView;

public class CaretakerTutorsPresenter<V extends CaretakerTutorsMvpView> extends BasePresenter<V> implements CaretakerTutorsMvpPresenter<V> {
    @Inject
    public CaretakerTutorsPresenter(DataManager manager, schedulers.SchedulerProvider schedulerProvider, io.reactivex.disposables.CompositeDisposable compositeDisposable) {
        super(manager, schedulerProvider, compositeDisposable);
    }

    @Override
    public void fetchCaretakerTutors() {
        getMvpView().showLoading();
        // The subscription is added to the shared CompositeDisposable so it is disposed together
        // with the presenter's other requests.
        getCompositeDisposable().add(getDataManager().getCaretakerTutors(getDataManager().getAccessToken()).subscribeOn(getSchedulerProvider().io()).observeOn(getSchedulerProvider().ui()).subscribe(this::onTutorsLoaded, this::onTutorsError));
    }

    @Override
    public int getTutorId() {
        // Only a user whose type matches the tutor role has a tutor id of their own; any other
        // role gets -1.
        if (getDataManager().getCurrentUserType() == AppConstants.UserRole.TUTOR.getValue()) {
            return getDataManager().getCurrentUserId();
        }
        return -1;
    }

    @Override
    public void setSelectedTutorId(int tutorId) {
        getDataManager().setSelectedTutorId(tutorId);
    }

    private void onTutorsLoaded(GetTutorsModel getTutorsModel) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        getMvpView().setTutors(getTutorsModel);
    }

    private void onTutorsError(Throwable throwable) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        // Only a RetrofitException reaches handleError; any other throwable just ends the loading
        // state with no message.
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, null, "API_GET_CARETAKER_TUTORS");
        }
    }

    @Override
    public void retryApiCall(Bundle bundle, String apiTag) {
        // Any tag other than API_GET_CARETAKER_TUTORS is ignored, so a retry does nothing for it.
        switch (apiTag) {
            case "API_GET_CARETAKER_TUTORS":
                fetchCaretakerTutors();
        }
    }
}
