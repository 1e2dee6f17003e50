/*
 * Drives the homework detail screen. It loads a homework's details, pages through its students
 * with an optional search and status filter, changes the status of selected students, and deletes
 * a homework. Each request reads the access token from the data manager, runs on the io scheduler,
 * delivers results on the ui scheduler, and is added to the shared CompositeDisposable. Handlers
 * return early when no view is attached. Error handlers save the call's arguments in a Bundle
 * under an operation key and pass RetrofitException failures to handleError, and retryApiCall
 * reads the same keys to repeat the call.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail;

import android.os.Bundle;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.homework.AssignmentDetailModel;
import co.valmera.app.data.model.homework.AssignmentStudentModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import data.DataManager;

import homework.HomeworkPresenter;
import homework.HomeworkView;

import java.util.ArrayList;

import javax.inject.Inject;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.reactivex.disposables.CompositeDisposable;

import schedulers.SchedulerProvider;

public class HomeworkDetailPresenter<V extends HomeworkView> extends BasePresenter<V> implements HomeworkPresenter<V> {

    /**
     * Number of students already loaded. It is sent as the offset of the next page and advances by
     * pageSize after each full page.
     */
    public int offset = 0;
    public int pageSize = 20;
    /**
     * Cleared when a page comes back shorter than pageSize. The view reads it through
     * hasMoreItems.
     */
    public boolean hasMore = true;
    /**
     * True while a student page request is in flight. Both student handlers clear it.
     */
    public boolean loading = false;

    @Inject
    public HomeworkDetailPresenter(DataManager mDataManager, SchedulerProvider mSchedulerProvider, CompositeDisposable mCompositeDisposable) {
        super(mDataManager, mSchedulerProvider, mCompositeDisposable);
    }

    @Override
    public void deleteHomework(final int hwId) {
        // showLoading is called with no attached check, so a view must be attached when
        // deleteHomework is called. The same holds for the other fetch methods.
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .deleteHomework(getDataManager().getAccessToken(), hwId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onHomeworkDeleted(baseResponseModel),
                        throwable -> onHomeworkDeleteError(hwId, throwable))
        );
    }

    private void onHomeworkDeleted(BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        getMvpView().onHomeworkDeleted();
    }

    /**
     * Only a RetrofitException reaches handleError. Any other failure just hides the loading
     * indicator and shows nothing else.
     */
    private void onHomeworkDeleteError(int hwId, Throwable throwable) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();

        Bundle data = new Bundle();
        data.putInt("PARAM_HW_ID", hwId);

        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, data, "API_HW_DELETE");
        }

    }

    @Override
    public void fetchHomeworkDetails(final int hwId, final String batchCode) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .getHomeworkDetails(getDataManager().getAccessToken(),hwId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(assignmentDetailModel -> onDetailsLoaded(assignmentDetailModel),
                        throwable -> onDetailsError(hwId, batchCode, throwable))
        );
    }

    private void onDetailsLoaded(AssignmentDetailModel assignmentModel) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        getMvpView().showHomeworkDetails(assignmentModel.getData());
    }

    /**
     * For any failure the view gets a toast and onHomeworkDetailsError, whether or not handleError
     * is called.
     */
    private void onDetailsError(int hwId, String batchCode, Throwable throwable) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        getMvpView().showToast(R.string.error_loading);

        Bundle data = new Bundle();
        data.putInt("PARAM_HW_ID", hwId);
        data.putString("PARAM_BATCH_CODE", batchCode);

        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, data, "API_HW_DETAILS");
        }
        getMvpView().onHomeworkDetailsError();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void resetPagination() {
        offset = 0;
        setHasMore(true);
    }

    @Override
    public boolean hasMoreItems() {
        return this.hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void fetchHomeworkStudents(final boolean clear, final int hwId, final String mSearch, final String mFilterStatus) {
        if (clear) {
            resetPagination();
        }
        setLoading(true);
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .getHomeworkStudents(getDataManager().getAccessToken(), hwId, pageSize, offset, mSearch, mFilterStatus)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(assignmentStudentModel -> onStudentsLoaded(clear, assignmentStudentModel),
                        throwable -> onStudentsError(hwId, mSearch, mFilterStatus, clear, throwable))
        );
    }

    private void onStudentsLoaded(boolean isClear, AssignmentStudentModel studentModel) throws Exception {
        if (!isViewAttached()) return;
        setLoading(false);
        // If data or its student list is null, offset and hasMore stay as they were and
        // showStudents is not called.
        if (studentModel.getData() == null || studentModel.getData().getStudents() == null) {
            getMvpView().hideLoading();
            return;
        }
        // A short page means there is nothing more to load
        if (studentModel.getData().getStudents().size() < pageSize) {
            setHasMore(false);
        } else {
            setHasMore(true);
            // Example with pageSize 20: offset 0 and a full page of 20 give offset 20 for the next
            // call. A later page of 7 sets hasMore to false and leaves offset at 20.
            offset += pageSize;
        }
        getMvpView().hideLoading();
        getMvpView().showStudents(isClear, studentModel.getData());
    }

    private void onStudentsError(int hwId, String mSearch, String mFilterStatus, boolean clear, Throwable throwable) throws Exception {
        // loading is cleared before the attached check, so a failed request does not leave the
        // presenter marked as loading after the view detaches.
        setLoading(false);
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        getMvpView().showToast(R.string.error_loading);
        Bundle data = new Bundle();
        data.putInt("PARAM_HW_ID", hwId);
        data.putString("PARAM_HW__STUDENT_SEARCH", mSearch);
        data.putString("PARAM_HW__STUDENT_STATUS", mFilterStatus);
        // clear is saved so that a retry repeats the list reset if the original call asked for
        // one.
        data.putBoolean("PARAM_STUDENT_CLEAR", clear);
        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, data, "API_HW_STUDENTS");
        }
    }

    /**
     * Repeats the API call named by the key with the parameters saved in the bundle.
     */
    @Override
    public void retryApiCall(Bundle data, String operationByApi) {
        // operationByApi must not be null, because a switch on a null String throws
        // NullPointerException. A key not listed here does nothing. Each key and bundle name must
        // match the ones the error handlers write.
        switch (operationByApi) {
            case "API_HW_DETAILS":
                fetchHomeworkDetails(data.getInt("PARAM_HW_ID"), data.getString("PARAM_BATCH_CODE"));
                break;
            case "API_HW_STUDENTS":
                fetchHomeworkStudents(data.getBoolean("PARAM_STUDENT_CLEAR"), data.getInt("PARAM_HW_ID"),
                        data.getString("PARAM_HW__STUDENT_SEARCH"),
                        data.getString("PARAM_HW__STUDENT_STATUS"));
                break;
            case "API_CHANGE_STATUS":
                changeStatus(data.getIntegerArrayList("PARAM_STUDENT_IDS"),
                        data.getInt("PARAM_HW_ID"),
                        data.getBoolean("PARAM_SEND_SMS"));
                break;
            case "API_HW_DELETE":
                deleteHomework(data.getInt("PARAM_HW_ID"));
                break;
        }
    }

    /**
     * studentIds must not be null, since buildStatusBody iterates over it. The same list goes into
     * the retry bundle if the call fails.
     */
    public void changeStatus(ArrayList<Integer> studentIds, int hwId, boolean sendSMS) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager()
                .updateStudentsStatus(getDataManager().getAccessToken(), hwId,buildStatusBody(studentIds,sendSMS))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(baseResponseModel -> onStatusChanged(sendSMS, baseResponseModel),
                        throwable -> onStatusChangeError(hwId, studentIds, sendSMS, throwable))
        );
    }

    private void onStatusChanged(boolean sendSMS, BaseResponseModel baseResponseModel) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        getMvpView().onStatusUpdated(sendSMS);
    }

    /**
     * As with deletion, a failure here produces no toast. Only a RetrofitException is passed to
     * handleError.
     */
    private void onStatusChangeError(int hwId, ArrayList<Integer> studentIds, boolean sendSMS, Throwable throwable) throws Exception {
        if (!isViewAttached()) return;
        getMvpView().hideLoading();
        Bundle data = new Bundle();
        data.putInt("PARAM_HW_ID", hwId);
        data.putIntegerArrayList("PARAM_STUDENT_IDS", studentIds);
        data.putBoolean("PARAM_SEND_SMS", sendSMS);

        if (throwable instanceof RetrofitException) {
            handleError((RetrofitException) throwable, data, "API_CHANGE_STATUS");
        }
    }

    /**
     * Example: ids [4, 9] with sendSMS true give {"sendSMS":1,"students":[4,9]}. An empty list
     * gives an empty students array.
     */
    public final JsonObject buildStatusBody(ArrayList<Integer> studentIds, boolean sendSMS) {
        JsonObject params = new JsonObject();
        params.addProperty("sendSMS", sendSMS ? 1 : 0);
        JsonArray students = new JsonArray();
        for (Integer studentId : studentIds) {
            students.add(studentId);
        }
        params.add("students", students);
        return params;
    }
}
