/*
 * Edits an existing test by reading the batch, the test, the student selection and practice-test
 * settings from the launching intent, then showing a test-type step followed by either a timings
 * step or, for practice tests, a question-paper step. The fragments report each user choice
 * through listener callbacks, which store calendars, marks, attempts and attachments in fields of
 * this activity. submitTest, or the practice upload path, turns those fields into the final test
 * values and passes them to the presenter. The presenter reports success through onTestUpdated,
 * which returns result code 5022 and closes the screen. Practice attachments that have only a
 * local file are uploaded first, and failed uploads lead to a retry dialog.
 */
package co.valmera.app.ui.tutor.testdetails.testupdate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;
import co.valmera.app.ui.tutor.createtest.practiceTest.PracticeTestQuestionUploadFragment;
import co.valmera.app.ui.tutor.createtest.section.ClassTestSectionFragment;
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment;
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment;
import co.valmera.app.utils.AppConstants;

import dialogs.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;

import testupdate.UpdateTestPresenter;
import testupdate.UpdateTestView;

import helpers.ActivityUtils;
import helpers.DateUtils2;

import uploads.AttachmentUploader;

public class UpdateTestActivity extends BaseActivity implements UpdateTestView, TestTimingsFragment.TestTimingsListener, TestTypeFragment.TestTypeListener, PracticeTestQuestionUploadFragment.QuestionUploadListener, ClassTestSectionFragment.SectionListener {

    /**
     * Intent extra keys for the practice batch id, test id and attachment list read in onCreate.
     */
    public static String BATCH_ID_KEY = "PARAM_PRACTICE_TEST_BATCH_ID";
    public static String TEST_ID_KEY = "PARAM_PRACTICE_TEST_ID";
    public static String ATTACHMENT_URLS_KEY = "PARAM_PRACTICE_TEST_ATTACHMENT_URLS";

    @Inject
    public UpdateTestPresenter<UpdateTestView> presenter;

    /**
     * Starts as YES; onCreate replaces it with the intent value, which defaults to 1.
     */
    public int practiceTestEditable = AppConstants.TriState.YES.getValue();
    public ArrayList<Attachment> practiceAttachments;
    /**
     * Read in onCreate as float extras and widened to double, so each is -1 when the extra is
     * absent.
     */
    public double correctMarks;
    public double incorrectMarks;
    public double unattemptedMarks;
    public int totalQuestions;
    public int practiceBatchId;
    public int practiceTestId;

    public BatchBaseModel batch;
    public TestBaseModel test;

    public FragmentTransaction transaction;
    public Calendar dateCalendar;
    public Calendar timeCalendar;
    /**
     * The start, end and result calendars are used only for CMS online tests; dateCalendar and
     * timeCalendar serve other online tests and offline tests.
     */
    public Calendar startTimeCalendar;
    public Calendar endTimeCalendar;
    public Calendar resultTimeCalendar;
    /**
     * -1 when the launching intent did not supply a count.
     */
    public int studentsInTest;
    public long numberOfAttempts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_batch);

        // Both ID lists are required; if either list, the batch or the test is missing, the screen
        // shows an error and finishes at once.
        ArrayList<Integer> selectedStudents = getIntent().getIntegerArrayListExtra("param_selected_student_ids");
        ArrayList<Integer> unSelectedStudents = getIntent().getIntegerArrayListExtra("param_unselected_student_ids");
        studentsInTest = getIntent().getIntExtra("param_students_in_test", -1);

        if (getIntent() != null && getIntent().getParcelableExtra("param_batch_details") != null
                && getIntent().getParcelableExtra("param_test") != null && selectedStudents != null &&
                unSelectedStudents != null) {
            batch = getIntent().getParcelableExtra("param_batch_details");
            test = getIntent().getParcelableExtra("param_test");
            // The selection from the intent overwrites whatever selection the parcelled test
            // carried.
            test.setUnselectedIds(unSelectedStudents);
            test.setSelectedIds(selectedStudents);
            numberOfAttempts = test.getNumberOfAttempts();

            practiceTestEditable = getIntent().getIntExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", 1);
            practiceAttachments = getIntent().getParcelableArrayListExtra(ATTACHMENT_URLS_KEY);
            correctMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", -1);
            incorrectMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", -1);
            totalQuestions = getIntent().getIntExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", 0);
            practiceBatchId = getIntent().getIntExtra(BATCH_ID_KEY, 0);
            practiceTestId = getIntent().getIntExtra(TEST_ID_KEY, 0);

            if (batch != null)
                test.setBatchId(batch.getBatchId());
            // The presenter is injected and attached before the first fragment is shown, because
            // fragment callbacks lead straight to presenter calls.
            setUpInjection();
            prefillTestDetails();
        } else {
            showMessage(R.string.error_updating_test_try_again);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the question-paper fragment, when present, under the tag
        // used in showPracticePaperFragment.
        PracticeTestQuestionUploadFragment fragment = (PracticeTestQuestionUploadFragment) getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        // 101 is the request code from openCmsTest; when the CMS page reports the listing screen
        // state, the screen finishes with 5022, the same code onTestUpdated uses.
        if (requestCode == 101) {
            if (data != null && data.getStringExtra("PARAM_TEST_STATE").equals(AppConstants.TestScreen.TEST_LISTING_SCREEN.getValue())) {
                setResult(5022, new Intent());
                finish();
            }
        }
    }

    /**
     * Which calendars get filled depends on the mode: CMS online tests parse start, end and result
     * times; other online tests use the end time; offline tests use the start time; practice tests
     * leave all calendars null.
     */
    public final void prefillTestDetails() {
        setUpToolbar(getString(R.string.edit_test));

        if (test.getTestType() == AppConstants.TestMode.Online.getValue()) {
            if (test.getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue()
                    || test.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue()) {
                startTimeCalendar = DateUtils2.INSTANCE.parseCalendar(test.getStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                endTimeCalendar = DateUtils2.INSTANCE.parseCalendar(test.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                resultTimeCalendar = DateUtils2.INSTANCE.parseCalendar(test.getResultTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            } else {
                // dateCalendar and timeCalendar point to one Calendar object until setDate or
                // setTime replaces one of them.
                dateCalendar = timeCalendar = DateUtils2.INSTANCE.parseCalendar(test.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            }
        } else if (test.getTestType() == AppConstants.TestMode.Offline.getValue()) {
            dateCalendar = timeCalendar = DateUtils2.INSTANCE.parseCalendar(test.getStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }

        showTestTypeFragment();
    }

    public final void showTestTypeFragment() {
        // Not added to the back stack, so this first step is the screen's base content.
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, TestTypeFragment.newInstance(test, null, batch, true,
                studentsInTest), TestTypeFragment.TAG);
        transaction.commit();
    }

    /**
     * A pending attachment is one with a blank URL. If any exist, their files are size-checked,
     * uploaded, then the test is submitted; with none pending, the update goes straight to the
     * presenter.
     */
    @Override
    public void uploadAndSubmitPracticeTest() {
        ArrayList<Attachment> attachments = new ArrayList<>();
        ArrayList<String> attachment = getPendingLocalPaths();
        if(attachment.size()>0){
            if(areAttachmentFilesValid(attachment)){
                // Kept so the callback can tell a total failure from a partial one: with 3
                // pending, 3 failures show the "all failed" text and 1 failure shows "1" followed
                // by the partial text.
                int attachmentCount = attachment.size();
                new AttachmentUploader(this, attachment, presenter.getDataManager(), new AttachmentUploader.AttachmentUploadCallback() {
                    @Override
                    public void onUploadCancelled() {
                        showMessage(R.string.attachment_upload_cancelled);
                    }

                    @Override
                    public void onUploadComplete(ArrayList<Attachment> attachments) {
                        int uploadFailedCount = countFailedUploads(attachments);
                        if(uploadFailedCount > 0){
                            if(uploadFailedCount == attachmentCount)
                                showUploadFailedDialog(uploadFailedCount, true);
                            else
                                showUploadFailedDialog(uploadFailedCount, false);
                        } else {
                            // Submits the practiceAttachments field, not the list handed to this
                            // callback.
                            submitPracticeTest(practiceAttachments);
                        }
                    }
                }, false).show();
            } else {
                showMessage(R.string.file_should_be_1kb_40mb);
            }
        } else {
                presenter.updatePracticeTest(practiceAttachments, test, correctMarks, incorrectMarks, unattemptedMarks, totalQuestions, test.getBatchTestId(), practiceTestId, practiceBatchId);
        }
    }

    /**
     * Returns an empty list, never null, when there are no practice attachments.
     */
    public final ArrayList<String> getPendingLocalPaths() {
        ArrayList<String> filePaths = new ArrayList<>();
        if (practiceAttachments != null) {
            filePaths.addAll(collectLocalPaths(practiceAttachments));
        }
        return filePaths;
    }

    /**
     * Paths whose file does not exist are skipped, so only existing files can fail the size check.
     */
    public final Boolean areAttachmentFilesValid(ArrayList<String> attachments) {
        for (String path : attachments) {
            File file = new File(path);
            if (file.exists()) {
                if (!ActivityUtils.isFileSizeValid(file))
                    return false;
            }
        }
        return true;
    }

    public final void showUploadFailedDialog(int count, boolean isAllFailed) {
        String title = getString(R.string.failed_to_upload);
        String message = isAllFailed ? getString(R.string.selected_files_failed_to_upload) : count + getString(R.string.x_files_failed_to_upload);
        // The positive button retries the upload and the negative button only closes the dialog.
        new ConfirmDialog(this, 3, R.drawable.ic_error, title, message, getString(R.string.try_again_caps),
                new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(int requestCode) {
                        retryUpload();
                    }

                    @Override
                    public void onNegativeClick(int requestCode) {
                    }
                }, true, getString(R.string.dismiss), true).show();
    }

    /**
     * Recomputes the pending paths from practiceAttachments. Any failure on a retry is reported as
     * partial, never as all failed, and submission goes ahead when nothing is left pending.
     */
    public final void retryUpload() {
        getPendingLocalPaths();
        ArrayList<String> attachmentPathsToBeSent = getPendingLocalPaths();
        if (attachmentPathsToBeSent.size() > 0) {
            new AttachmentUploader(this, attachmentPathsToBeSent, presenter.getDataManager(), new AttachmentUploader.AttachmentUploadCallback() {
                @Override
                public void onUploadCancelled() {
                    showMessage(R.string.attachment_upload_cancelled);
                }

                @Override
                public void onUploadComplete(ArrayList<Attachment> attachments) {
                    int uploadFailedCount = countFailedUploads(attachments);
                    if (uploadFailedCount > 0)
                        showUploadFailedDialog(uploadFailedCount, false);
                    else
                        submitPracticeTest(practiceAttachments);
                }
            }, false).show();
        } else {
            submitPracticeTest(practiceAttachments);
        }
    }

    /**
     * Besides counting UPLOAD_FAILED entries, it pushes each result into the question-paper
     * fragment so that fragment shows each file's new status; this requires the fragment to be
     * attached under that tag.
     */
    public final int countFailedUploads(ArrayList<Attachment> uploads) {
        int failedCount = 0;
        for (Attachment attachment : uploads) {
            if (attachment.getIsUploaded() == AppConstants.UploadStatus.UPLOAD_FAILED.getValue()) {
                failedCount++;
            }
            ((PracticeTestQuestionUploadFragment) getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment")).updateAttachment(attachment);
        }
        return failedCount;
    }

    /**
     * An attachment's URL must be non-null here; a URL that is empty after trimming marks a file
     * not yet uploaded.
     */
    public final ArrayList<String> collectLocalPaths(ArrayList<Attachment> attachments) {
        ArrayList<String> localPaths = new ArrayList<>();
        for (Attachment attachment : attachments) {
            if (TextUtils.isEmpty(attachment.getUrl().trim()))
                localPaths.add(attachment.getLocalPath());
        }
        return localPaths;
    }

    public final void submitPracticeTest(ArrayList<Attachment> attachments) {
        presenter.updatePracticeTest(attachments, test, correctMarks, incorrectMarks, unattemptedMarks, totalQuestions, test.getBatchTestId(), practiceTestId, practiceBatchId);
    }

    /**
     * Back closes the whole screen instead of popping the timings or question-paper step.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Ignored here; the batch cannot be changed while editing.
     */
    @Override
    public void onBatchSelected(BatchBaseModel batch) {

    }

    /**
     * Ignored here; module selection has no effect on an edit.
     */
    @Override
    public void onModuleSelected(int module) {

    }

    /**
     * Non-practice tests go on to the timings step. A practice test that cannot be edited is
     * updated at once with no attachments; otherwise the question-paper step opens.
     */
    @Override
    public void onTestTypeSelected(TestBaseModel test) {
        this.test = test;
        if (test.getTestType() != AppConstants.TestMode.Practice.getValue()) {
            setUpToolbar(getString(R.string.edit_test_timings));
            showTestTimingsFragment();
        } else {
            if (practiceTestEditable == AppConstants.TriState.NO.getValue()) {
                presenter.updatePracticeTest(null, test, correctMarks, incorrectMarks, unattemptedMarks, totalQuestions, test.getBatchTestId(), practiceTestId, practiceBatchId);
            } else {
                showPracticePaperFragment();
                setUpToolbar(getString(R.string.upload_que_paper));
            }
        }
    }

    /**
     * Ignored here; editing works on a single batch.
     */
    @Override
    public void onBatchesSelected(ArrayList<BatchBaseModel> batches) {

    }

    @Override
    public void onTestUpdated(String testTime) {
        test.getTestType();
        AppConstants.TestMode.Offline.getValue();
        Intent intent = new Intent();
        intent.putExtra("param_test_time", testTime);
        setResult(5022, intent);
        finish();
    }

    @Override
    public void setRemindSms(boolean isRemindSms) {
        // The boolean is stored as 1 or 0 on the test.
        if (isRemindSms) {
            test.setResultSMS(1);
        } else {
            test.setResultSMS(0);
        }
    }

    @Override
    public void setSendSms(boolean isSendSms) {
        test.setSendSMS(isSendSms);
    }

    @Override
    public void setDate(Calendar date) {
        dateCalendar = date;
    }

    @Override
    public void setAttemptsCount(long attemptCount) {
        numberOfAttempts = attemptCount;
    }

    @Override
    public void setStartTime(Calendar startTime) {
        startTimeCalendar = startTime;
    }

    @Override
    public void setEndTime(Calendar endTime) {
        endTimeCalendar = endTime;
    }

    @Override
    public void setResultTime(Calendar resultTime) {
        resultTimeCalendar = resultTime;
    }

    @Override
    public void setResultCheck(int resultCheck) {
        test.setResultCheck(resultCheck);
    }

    /**
     * For CMS online tests, the start and end times are formatted from their calendars, the result
     * time is kept only when result checking is YES and a calendar exists, and the attempt count
     * is copied. Every other test merges the date and time calendars into one instant, which is
     * sent as endTime while startTime stays null.
     */
    @Override
    public void submitTest() {
        int testType = test.getTestType();
        String endTime = null;
        String startTime = null;

        if (testType == AppConstants.TestMode.Online.getValue() && (test.getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue()
                || test.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue())) {
            test.setStartTime(DateUtils2.INSTANCE.formatDate(startTimeCalendar.getTime().getTime()));
            test.setEndTime(DateUtils2.INSTANCE.formatDate(endTimeCalendar.getTime().getTime()));
            if (test.getResultCheck() == AppConstants.TriState.YES.getValue() && resultTimeCalendar != null) {
                test.setResultTime(DateUtils2.INSTANCE.formatDate(resultTimeCalendar.getTime().getTime()));
            } else {
                test.setResultTime(null);
            }
            endTime = test.getEndTime();
            test.setNumberOfAttempts(numberOfAttempts);
            startTime = test.getStartTime();
        } else {
            // calendar is an alias, so dateCalendar itself is changed; when both fields share one
            // object, as after prefill, these sets change nothing.
            Calendar calendar = dateCalendar;
            // Only the hour and minute come from timeCalendar: a date calendar at 09:00:27 and a
            // time calendar at 14:30 give 14:30:27 on the same day.
            calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));

            endTime = DateUtils2.INSTANCE.formatDate(dateCalendar.getTime().getTime());
            // The merged instant is stored as the end time for online tests and as the start time
            // for offline tests.
            if (test.getTestType() == AppConstants.TestMode.Online.getValue()) {
                test.setEndTime(endTime);
            } else {
                test.setStartTime(endTime);
            }
        }

        presenter.updateTest(test, endTime, startTime);
    }

    public final void showTestTimingsFragment() {
        transaction = getSupportFragmentManager().beginTransaction();
        // Added to the back stack; all five calendars are passed so the step opens with the
        // current values.
        transaction.replace(R.id.frame_layout, TestTimingsFragment.newInstance(batch, test, dateCalendar, timeCalendar, startTimeCalendar, endTimeCalendar, resultTimeCalendar, true), TestTimingsFragment.TAG)
                .addToBackStack(TestTimingsFragment.TAG);
        transaction.commit();
    }

    public final void showPracticePaperFragment() {
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, PracticeTestQuestionUploadFragment.newInstance(batch, test, true, practiceTestEditable, practiceAttachments, correctMarks, incorrectMarks, totalQuestions), "PracticeTestQuestionPaperFragment")
                .addToBackStack("PracticeTestQuestionPaperFragment");
        transaction.commit();

    }

    @Override
    public void onSectionsUpdated(ArrayList<TestSections> sections, String total, boolean replace) {
        // total must be a decimal integer string, or parseInt throws NumberFormatException; the
        // replace flag is not used.
        int totalQues = Integer.parseInt(total);
        presenter.updateTestSections(test, sections, totalQues);
    }

    /**
     * Views are bound first, then dependencies are injected, and only then is the presenter given
     * this view.
     */
    public final void setUpInjection() {
        setUnbinder(ButterKnife.bind(this));
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    public final void setUpToolbar(String title) {
        Toolbar toolbar = findViewById(co.valmera.cryst.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, the same as back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTime(Calendar timeCalendar) {
        this.timeCalendar = timeCalendar;
    }

    @Override
    public void setAttachments(ArrayList<Attachment> attachments) {
        this.practiceAttachments = attachments;
    }

    @Override
    public void setCorrectMarks(double marks) {
        this.correctMarks = marks;
    }

    @Override
    public void openCmsTest(String url) {
        Intent intent = new Intent(this, CMSWebviewActivity.class);
        intent.putExtra("PARAM_CMS_URL", url);
        // Request code 101 is the one onActivityResult checks for the CMS page's result.
        startActivityForResult(intent, 101);
    }

    @Override
    public void setIncorrectMarks(double marks) {
        this.incorrectMarks = marks;
    }

    @Override
    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    @Override
    public void setUnattemptedMarks(double marks) {
        this.unattemptedMarks = marks;
    }
}
