/*
 * Shows a tutor the results of one batch test and lets them edit marks, update the test or delete
 * it. onCreate reads the test, batch and co-owner settings from the launching intent, injects the
 * presenter and asks it for the test's stats. onStatsLoaded then places either TestStatsFragment
 * or EditTestMarksFragment in frame_layout. Both fragments call back into this activity to refetch
 * stats or to save and submit marks, and an upload or stats change ends in a new fetchTestStats
 * call. The edit and delete menu actions first pass isActive, which blocks tutors whose batch
 * owner lacks premium status, and then hasEditPermission, which allows the owner or a co-owner
 * with test permission.
 */
package co.valmera.app.ui.tutor.testdetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog;
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment;
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;
import co.valmera.app.utils.AppConstants;

import mvp.MvpPresenter;
import mvp.TestPerformanceView;

import listeners.ConfirmDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Inject;

import helpers.ActivityUtils;
import helpers.DateUtils2;

import analytics.Analytics;

public class TestPerformanceActivity extends BaseActivity implements TestPerformanceView, TestStatsFragment.StatsListener, EditTestMarksFragment.EditMarksListener {

    /**
     * Set by injectAndBind, so it stays null when onCreate rejects the intent; onDestroy checks
     * for that.
     */
    @Inject
    public MvpPresenter<TestPerformanceView> presenter;

    /**
     * Holds the most recent transaction built by showEditMarksFragment or showTestStatsFragment.
     */
    public FragmentTransaction fragmentTransaction;
    /**
     * Null until the first onStatsLoaded, which is why the edit menu action checks it before
     * opening the update screen.
     */
    public BatchStats stats;
    public TestBaseModel test;
    public BatchBaseModel batch;
    public BatchCoownerSettings coownerSettings;
    /**
     * Built once in initScreen and shown again for each delete request.
     */
    public CommonMessageDialog messageDialog;

    /* Lifecycle methods */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_batch);

        // All four extras must be present; if any is missing, the screen shows an error toast and
        // closes without injecting, so the presenter is never attached.
        if (getIntent() != null && getIntent().getParcelableExtra("param_test") != null
                && getIntent().getParcelableExtra("param_batch_details") != null
                && getIntent().getParcelableExtra("param_coowner_settings") != null
                && getIntent().hasExtra("param_is_ongoing")) {
            test = getIntent().getParcelableExtra("param_test");
            // The start, end and result times are passed through normalizeDateTime before any
            // other code reads the test.
            test.setStartTime(normalizeDateTime(test.getStartTime()));
            test.setEndTime(normalizeDateTime(test.getEndTime()));
            test.setResultTime(normalizeDateTime(test.getResultTime()));

            batch = getIntent().getParcelableExtra("param_batch_details");
            // Copies the batch's id onto the test, so later uses of the test model carry it.
            test.setBatchId(batch.getBatchId());

            coownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
            getIntent().getBooleanExtra("param_is_ongoing", true);

            // Injection must run before initScreen, because initScreen calls the presenter.
            injectAndBind();
            initScreen();
            // Returning here skips the error toast and finish below.
            return;
        }
        showToast(R.string.error_showing_stats_exclamation_try_again);
        finish();
    }

    public final void injectAndBind() {
        getActivityComponent().inject(this);
        setUnbinder(ButterKnife.bind(this));
        presenter.onAttach(this);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }

    /**
     * The delete dialog is built before any menu click can show it. The closing isActive call
     * brings up the upgrade or expiry prompt as soon as the screen opens.
     */
    public final void initScreen() {
        setupToolbar();
        showDeleteConfirmation();
        // onStatsChanged, onRetryStats and onMarksUploaded repeat this same fetch.
        presenter.fetchTestStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
        isActive();
    }

    /* Toolbar setup and callback methods */
    public final void setupToolbar(){
        Toolbar toolbar = findViewById(co.valmera.cryst.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(R.string.test_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the activity.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        } else if (item.getItemId() == R.id.option_edit){
            // Editing needs an active batch and loaded stats; otherwise the click is consumed with
            // no action.
            if(isActive() && stats != null) {
                // Only practice tests are tracked, and the event name depends on whether the stats
                // report the test as still editable.
                if(test.getTestType() == AppConstants.TestMode.Practice.getValue()) {
                    if(stats.getIsEditable() == AppConstants.TriState.YES.getValue())
                        trackBatchEvent("batch_dpp_edit_click", batch);
                    else
                        trackBatchEvent("batch_dpp_after_attempt_edit_click", batch);
                }
                openUpdateTest();
            }
            return true;
        } else if (item.getItemId() == R.id.option_delete){
            // This only shows the confirmation; the actual delete request is sent from the
            // dialog's positive callback.
            if(isActive()) {
                if (hasEditPermission()) {
                    messageDialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
                } else
                    showError(R.string.faculty_access_error);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        return true;
    }

    @Override
    public BatchStats getStats() {
        return stats;
    }

    @Override
    public void onStatsLoaded(BatchStats stats) {
        // Example: for an online or practice test with 3 students appeared, the stats fragment
        // gets the stats and isOnline true. With 0 appeared it gets null stats and false. Other
        // test types show stats with isOnline false when anyone appeared, and open the marks
        // editor when nobody did.
        this.stats = stats;
        int totalStudentsAppeared = this.stats.getAppearedStudents();
        if(test.getTestType() == AppConstants.TestMode.Online.getValue() || test.getTestType() == AppConstants.TestMode.Practice.getValue()){
            if(totalStudentsAppeared > 0) {
                showTestStatsFragment(this.stats, true);
            } else {
                showTestStatsFragment(null, false);
            }
        } else {
            if(totalStudentsAppeared > 0) {
                showTestStatsFragment(this.stats, false);
            } else {
                showEditMarksFragment(this.stats);
            }
        }
    }

    @Override
    public void onFetchError() {
        showToast(R.string.error_fetching_stats_try_again);
        finish();
    }

    @Override
    public void onStatsChanged() {
        presenter.fetchTestStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
    }

    @Override
    public void onRetryStats() {
        presenter.fetchTestStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
    }

    @Override
    public void onMarksUploaded(boolean isAutosave) {
        // The refetch makes onStatsLoaded choose the fragment again from the updated counts.
        showToast(R.string.marks_uploaded_successfully_exclamation);
        presenter.fetchTestStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
    }

    @Override
    public void saveMarks(int testId, ArrayList<TestSections> testSections, int position) {
        // Adds the activity's own test model to the fragment's arguments.
        presenter.saveTestMarks(testId, testSections, position, test);
    }

    @Override
    public void submitMarks(int testId, int sectionId, ArrayList<StudentMarks> studentMarks, boolean isAutoSubmit, HashSet<Integer> unselectedStudentIds) {
        presenter.submitStudentMarks(testId, sectionId, studentMarks, isAutoSubmit, unselectedStudentIds, test.getOnlineTestType());
    }

    @Override
    public void onEditMarksRequested() {
        showEditMarksFragment(stats);
    }

    /* Utility methods */
    @Override
    public boolean isActive() {
        // Only tutors are checked, so non-tutors always get true. For a tutor whose batch owner
        // has premium status NO, the owner sees the upgrade sheet and everyone else sees a
        // message, and the method returns false.
        if (presenter.isTutor()) {
            if (batch.getOwnerPremiumStatus() == AppConstants.TriState.NO.getValue()) {
                if (presenter.isBatchOwner(batch.getOwnerId()))
                    new UpgradeProTutorFragment().show(getSupportFragmentManager(), UpgradeProTutorFragment.TAG);
                else
                    showMessage(R.string.premium_expired_purchase_again, false);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasEditPermission() {
        // The owner passes at once; anyone else needs the co-owner test permission set to YES.
        return presenter.isBatchOwner(batch.getOwnerId()) || (coownerSettings.getTestPermission() == AppConstants.TriState.YES.getValue());
    }

    @Override
    public void onBackPressed() {
        // Finishing here closes the screen in one step instead of popping the fragments that were
        // added to the back stack.
        finish();
    }

    public final void openUpdateTest() {
        if (hasEditPermission()) {
            // The all-selected flag must be copied onto the test before the test goes into the
            // intent, or UpdateTestActivity would receive the old value.
            syncAllSelected(stats, test);
            Intent intent = new Intent(this, UpdateTestActivity.class);
            intent.putExtra("param_batch_details", batch);
            intent.putExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", stats.getIsEditable());
            intent.putExtra("param_test", test);
            intent.putExtra("param_students_in_test", stats.getTotalStudents());
            intent.putIntegerArrayListExtra("param_selected_student_ids", stats.getSelectedStudentsIds());
            intent.putIntegerArrayListExtra("param_unselected_student_ids", stats.getUnselectedStudentsIds());
            // Practice-test extras are sent only when the test details and their marks exist, and
            // attachment URLs only when they are non-null.
            if(stats.getTestDetails() != null && stats.getTestDetails().getMarks() != null){
                intent.putExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", stats.getTestDetails().getNumberOfQuestions());
                intent.putExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", stats.getTestDetails().getMarks().getPositive());
                intent.putExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", stats.getTestDetails().getMarks().getNegative());
                intent.putExtra(UpdateTestActivity.BATCH_ID_KEY, stats.getTestDetails().getBatchId());
                intent.putExtra(UpdateTestActivity.TEST_ID_KEY, stats.getTestDetails().getTestId());
                if(stats.getTestDetails().getPracticeTestUrls() != null)
                    intent.putExtra(UpdateTestActivity.ATTACHMENT_URLS_KEY, stats.getTestDetails().getPracticeTestUrls());
            }
            // onActivityResult matches this same request code.
            startActivityForResult(intent, 1016);
        } else {
            showError(R.string.faculty_access_error);
        }
    }

    public final void syncAllSelected(BatchStats stats, TestBaseModel test) {
        test.setIsAllSelected(stats.getIsAllSelected());
    }

    public final void trackBatchEvent(String eventName, BatchBaseModel batch){
        // Any exception while building or sending the event is logged and swallowed, so an
        // analytics failure cannot break the menu handling that calls this.
        try {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("batch_id", batch.getBatchId());
            properties.put("batch_name", batch.getName());
            if (presenter.isTutor()) {
                properties.put("tutor_id", presenter.getCurrentUser().getId());
            }

            Analytics.INSTANCE.trackEvent(eventName, properties,this);

        } catch(Exception e) {
            ActivityUtils.logException(e);
        }
    }

    /* Fragment transaction methods */
    public final void showEditMarksFragment(BatchStats stats){
        // Each call replaces whatever fragment is in frame_layout, so after a marks upload the
        // refetch can swap the editor for the stats fragment.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction
                .replace(R.id.frame_layout, EditTestMarksFragment.newInstance(test, stats), EditTestMarksFragment.TAG)
                .addToBackStack(EditTestMarksFragment.TAG);
        fragmentTransaction.commit();
    }

    public final void showTestStatsFragment(BatchStats stats, boolean isOnline){
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction
                .replace(R.id.frame_layout, TestStatsFragment.newInstance(stats, test, isOnline), TestStatsFragment.TAG)
                .addToBackStack(TestStatsFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 5022 for this request updates the test time and closes the screen; any other
        // result leaves it open.
        if (requestCode == 1016) {
            if (resultCode == 5022) {
                updateTestTime(data.getStringExtra("param_test_time"));
                finish();
            }
        }
    }

    public final void updateTestTime(String newTime) {
        // Converts from DateUtils2's default format to the ISO-style pattern. Offline tests take
        // the new value as their start time, and every other type takes it as the end time.
        newTime = DateUtils2.INSTANCE.convertDateFormat(newTime,
                DateUtils2.INSTANCE.getDefaultFormat(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if(test.getTestType() == AppConstants.TestMode.Offline.getValue()) {
            test.setStartTime(newTime);
        } else {
            test.setEndTime(newTime);
        }
    }

    /* Dialog for delete confirmation */
    public final void showDeleteConfirmation() {
        // The positive button asks the presenter to delete the test and dismisses the dialog; the
        // negative button only dismisses it.
        messageDialog = CommonMessageDialog.newInstance(getString(R.string.cancel),getString(R.string.delete_test),
                getString(R.string.are_you_sure_you_want_to_delete_this_test), null);
        messageDialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onPositiveClick() {
                presenter.deleteTest(test.getBatchTestId(), test.getBatchCode(), test.getOnlineTestType());
                messageDialog.dismiss();
            }

            @Override
            public void onNegativeClick() {
                messageDialog.dismiss();
            }
        });
    }

    @Override
    public void onTestDeleted() {
        // Dismisses again in case the dialog is still showing, then sets a result before closing.
        messageDialog.dismiss();
        showToast(R.string.test_deletion_successful_exclamation);
        finishWithResult();
    }

    public final void finishWithResult(){
        // RESULT_TEST_DELETED with an empty intent lets the caller tell a deletion apart from a
        // plain close.
        setResult(BatchTestsActivity.RESULT_TEST_DELETED, new Intent());
        finish();
    }

    /**
     * Re-formats a date/time string using the "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" pattern
     * before it is stored on the test model.
     */
    public final String normalizeDateTime(String dateTime) {
        // onCreate applies this to the test's start, end and result times.
        return DateUtils2.INSTANCE.convertDateFormat(
                dateTime,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        );
    }
}
