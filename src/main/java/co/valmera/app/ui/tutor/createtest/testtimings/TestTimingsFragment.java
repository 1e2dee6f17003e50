/*
 * Lets a tutor set when a test runs and how its results are released, and passes each choice to
 * the hosting activity through TestTimingsListener. initViews unpacks the arguments packed by
 * newInstance, fills the labels and chooses one of two layouts. Online CMS tests (CLP_CMS or
 * TB_CMS source) use a start, an end and an optional result date-time, while other tests use one
 * date plus one time. Each picker callback writes into one of the shared Calendar fields and, once
 * a full value is chosen, passes it to the listener. onDoneClicked validates the current state and
 * then submits, for CMS tests by way of saveTest, which also sends attempts, SMS flags and, in
 * edit mode, result settings and any start or end time whose flag is still unset.
 */
package co.valmera.app.ui.tutor.createtest.testtimings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Unbinder;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment;
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment;
import co.valmera.app.utils.AppConstants;

import utils.ViewUtils;

import timings.TimingsPresenter;

import java.util.Calendar;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Needs a host implementing TestTimingsListener, which onAttach checks, and a TimingsPresenter
 * injected in bindViews that formats every label and answers the time comparisons used in
 * validation.
 */
public class TestTimingsFragment extends BaseFragment {
    public static final String TAG = TestTimingsFragment.class.getSimpleName();
    /**
     * Argument keys read back in initViews; PARAM_NOA is also read again in onNoaCbClicked to
     * recover the attempts count the fragment was created with.
     */
    private static final String PARAM_BATCH_DETAILS = "param_batch_details";
    private static final String PARAM_TEST = "param_test";
    private static final String PARAM_DATE = "param_date";
    private static final String PARAM_TIME = "param_time";
    private static final String PARAM_START_TIME = "PARAM_START_TIME";
    private static final String PARAM_END_TIME = "PARAM_END_TIME";
    private static final String PARAM_RESULT_TIME = "PARAM_RESULT_TIME";
    private static final String PARAM_NOA = "PARAM_NOA";
    private static final String PARAM_IS_EDIT = "PARAM_IS_EDIT";

    @BindView(R.id.tv_select_time)
    public TextView tv_select_time;
    @BindView(R.id.tv_select_date)
    public TextView tv_select_date;
    @BindView(R.id.tv_select_start_time)
    public TextView tv_select_start_time;

    @BindView(R.id.tv_select_end_time)
    public TextView tv_select_end_time;

    @BindView(R.id.tv_specific_date)
    public TextView tv_specific_date;


    @BindView(R.id.cb_send_sms_test)
    public CheckBox cb_send_sms_test;
    @BindView(R.id.cb_remind_sms_test)
    public CheckBox cb_remind_sms_test;
    @BindView(R.id.cb_noa)
    public CheckBox cb_noa;
    @BindView(R.id.b_done)
    public TextView b_done;
    /**
     * Date and time section, shown for offline tests and for online tests from the PRO_PROFS
     * source.
     */
    @BindView(R.id.ll_offline_proprofs_time)
    public View ll_offline_proprofs_time;
    /**
     * Start and end section, hidden by initViews for offline tests.
     */
    @BindView(R.id.ll_cms_time)
    public View ll_cms_time;
    @BindView(R.id.et_no_of_attempts)
    public EditText et_no_of_attempts;
    @Inject
    public TimingsPresenter<Object> presenter;

    @BindView(R.id.swToShowTestResult)
    public SwitchCompat swToShowTestResult;

    @BindView(R.id.tv_testbook_info)
    public TextView tv_testbook_info;

    @BindView(R.id.rb_deadline)
    public RadioButton rb_deadline;

    @BindView(R.id.rb_specific_date)
    public RadioButton rb_specific_date;

    @BindView(R.id.ll_test_specific_time)
    public LinearLayout ll_test_specific_time;

    @BindView(R.id.tvOnSpecificDate)
    public TextView tvOnSpecificDate;


    @BindView(R.id.tvDeadline)
    public TextView tvDeadline;

    @BindView(R.id.ll_test_result_settings)
    public LinearLayout ll_test_result_settings;

    @BindView(R.id.tvNote)
    public TextView tvNote;

    @BindView(R.id.ll_noa)
    public View ll_noa;

    /**
     * Single date and time used by non-CMS tests; time can only be picked once date is set.
     */
    public Calendar time, date;
    public BatchBaseModel batchModel;
    public TestBaseModel testModel;
    public TestTimingsListener listener;
    /**
     * Start, end and result moments of CMS online tests; each is null until it is passed as an
     * argument or first picked.
     */
    public Calendar startTime, endTime, resultTime;
    /**
     * The *Set flags decide whether edit-mode pickers open at the stored value and whether
     * saveTest re-sends start and end. A flag becomes true once its value is shown from arguments
     * or its picker has opened in edit mode.
     */
    public boolean startTimeSet = false;
    public boolean endTimeSet = false;
    public boolean resultTimeSet = false;
    /**
     * True only when the caller passed a result time; showResultTimePicker branches on it.
     */
    public boolean hasResultTime = false;
    /**
     * -1 means unlimited attempts, with cb_noa checked; 0 means no count was given, and the
     * attempts field then keeps its laid-out text.
     */
    public long attemptsCount = 0;
    public boolean isEdit = false;

    /**
     * Calendars may be null and are read back as null. model must be non-null for
     * getNumberOfAttempts, and putBoolean unboxes isEdit, so a null Boolean throws
     * NullPointerException.
     */
    public static TestTimingsFragment newInstance(BatchBaseModel batch, TestBaseModel model, Calendar date, Calendar time,
                                                  Calendar startTime, Calendar endTime, Calendar resultTime, Boolean isEdit) {
        Bundle params = new Bundle();
        params.putParcelable(PARAM_BATCH_DETAILS, batch);
        params.putParcelable(PARAM_TEST, model);
        params.putSerializable(PARAM_DATE, date);
        params.putSerializable(PARAM_TIME, time);
        params.putSerializable(PARAM_START_TIME, startTime);
        params.putSerializable(PARAM_END_TIME, endTime);
        params.putSerializable(PARAM_RESULT_TIME, resultTime);
        params.putLong(PARAM_NOA, model.getNumberOfAttempts());
        params.putBoolean(PARAM_IS_EDIT, isEdit);
        TestTimingsFragment fragment = new TestTimingsFragment();
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * Order matters: the views are bound first, injection then fills presenter, and only after
     * that can attachView be called on it.
     */
    public final void bindViews(View view) {
        Unbinder unbinder = ButterKnife.bind(this, view);
        setUnbinder(unbinder);
        getFragmentComponent().inject(this);
        presenter.attachView(this);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initViews(View view) {
        // Without arguments every model field stays null and the views stay as inflated.
        if (getArguments() == null)
            return;
        batchModel = getArguments().getParcelable(PARAM_BATCH_DETAILS);
        testModel = getArguments().getParcelable(PARAM_TEST);
        date = (Calendar) getArguments().getSerializable(PARAM_DATE);
        time = (Calendar) getArguments().getSerializable(PARAM_TIME);
        startTime = (Calendar) getArguments().getSerializable(PARAM_START_TIME);
        endTime = (Calendar) getArguments().getSerializable(PARAM_END_TIME);
        resultTime = (Calendar) getArguments().getSerializable(PARAM_RESULT_TIME);
        // Recorded before any picking, so it reflects only whether the caller supplied a result
        // time.
        hasResultTime = resultTime != null;
        attemptsCount = getArguments().getLong(PARAM_NOA);
        isEdit = getArguments().getBoolean(PARAM_IS_EDIT, false);

        // Online tests prefill the start, end and result labels; other modes prefill date and
        // time.
        if (testModel.getTestType() == AppConstants.TestMode.Online.getValue()) {
            if (startTime != null)
                updateStartTimeText();
            if (endTime != null)
                updateEndTimeText();
            if (resultTime != null) {
                updateResultTimeText();
            }
            ll_offline_proprofs_time.setVisibility(ViewUtils.toVisibility(testModel.getOnlineTestType() == AppConstants.TestSource.PRO_PROFS.getValue()));
            // TB_CMS tests are pinned to one attempt: the field shows 1 and is disabled, and the
            // unlimited checkbox is hidden.
            if (testModel.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue()) {
                et_no_of_attempts.setEnabled(false);
                et_no_of_attempts.setText("1");
                cb_noa.setVisibility(View.GONE);
                tv_testbook_info.setVisibility(View.VISIBLE);
            }
        } else {
            ll_cms_time.setVisibility(View.GONE);
            ll_offline_proprofs_time.setVisibility(View.VISIBLE);
            if (date != null)
                updateDateText();
            if (time != null)
                updateTimeText();
        }

        // Editing a test with unlimited attempts (-1) locks both controls in the unlimited state.
        // Otherwise a positive count is shown, so 3 gives "3".
        if (isEdit && attemptsCount == -1) {
            cb_noa.setEnabled(false);
            cb_noa.setChecked(true);
            et_no_of_attempts.setEnabled(false);
        } else if (attemptsCount > 0)
            et_no_of_attempts.setText("" + attemptsCount);
        // The send-SMS box starts from the stored preference, not from the test model.
        cb_send_sms_test.setChecked(ViewUtils.isTrue(presenter.getDataManager().getSendSmsPreference()));
        setupResultViews(testModel);
        // The button reads Next only for a new offline test when the presenter enables a next
        // step; every other case uses the assign-test label.
        if (presenter.isNextStepEnabled() && testModel.getTestType() == AppConstants.TestMode.Offline.getValue() && !isEdit) {
            b_done.setText(R.string.label_next);
        } else {
            b_done.setText(R.string.assign_test);
        }
    }



    @SuppressLint("SetTextI18n")
    public final void setupResultViews(final TestBaseModel model) {


        // CMS means an online test from CLP_CMS or TB_CMS. Only these tests get the deadline or
        // specific-date choice for releasing results.
        boolean isCmsTest = (model.getTestType() == AppConstants.TestMode.Online.getValue()) && ((model.getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue() || model.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue()));

        // The note is hidden only for TB_CMS tests.
        tvNote.setVisibility(ViewUtils.toVisibility(model.getOnlineTestType() != AppConstants.TestSource.TB_CMS.getValue()));

        if (isCmsTest) {
            swToShowTestResult.setText(getString(R.string.fragment_test_timings_sw_test_result_text));
            tvNote.setText(R.string.result_combination_msg);
        } else {
            swToShowTestResult.setText(R.string.show_rank);
            tvNote.setText(R.string.push_toggle_to_give_rank);
        }


        // resultCheck 0 leaves results off with the reminder box disabled, and 1 turns results on.
        // Any other value leaves the controls unchanged.
        switch (model.getResultCheck()) {
            case 0:
                swToShowTestResult.setChecked(false);
                cb_remind_sms_test.setChecked(false);
                cb_remind_sms_test.setEnabled(false);
                break;
            case 1:
                swToShowTestResult.setChecked(true);
                cb_remind_sms_test.setEnabled(true);

                if (isCmsTest) {
                    ll_test_result_settings.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(model.getResultTime())) {
                        // A stored result time equal to the end time (compared as text, ignoring
                        // case) means results are released at the deadline. Any other non-empty
                        // value counts as a specific date.
                        if (model.getResultTime().equalsIgnoreCase(model.getEndTime())) {
                            rb_deadline.setChecked(true);
                        } else {
                            rb_specific_date.setChecked(true);
                            ll_test_specific_time.setVisibility(View.VISIBLE);
                            if (resultTime != null)
                                tv_specific_date.setText(presenter.formatDisplayDateTime(resultTime));
                        }
                    }
                }
                // The reminder is checked only when resultSMS equals TriState.YES.
                cb_remind_sms_test.setChecked(model.getResultSMS() == AppConstants.TriState.YES.getValue());
                break;
        }

        // Registered after the setChecked calls above, so those calls do not trigger it. Only
        // later toggles change the model's resultCheck.
        swToShowTestResult.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    cb_remind_sms_test.setEnabled(true);
                    cb_remind_sms_test.setChecked(true);
                    if (isCmsTest) {

                        ll_test_result_settings.setVisibility(View.VISIBLE);

                        // Here an empty model result time selects the deadline; a present one
                        // selects a specific date and shows the date row.
                        if (TextUtils.isEmpty(model.getResultTime())) {
                            rb_deadline.setChecked(true);
                        } else {
                            rb_specific_date.setChecked(true);
                            ll_test_specific_time.setVisibility(View.VISIBLE);
                            // Reads the fragment's resultTime as it is when the switch is toggled;
                            // it is null if no result date has been picked or passed.
                            if (getResultTime(TestTimingsFragment.this) != null)
                                tv_specific_date.setText(presenter.formatDisplayDateTime(getResultTime(TestTimingsFragment.this)));
                        }
                    }
                    model.setResultCheck(1);
                } else {
                    cb_remind_sms_test.setChecked(false);
                    cb_remind_sms_test.setEnabled(false);
                    model.setResultCheck(0);
                    ll_test_result_settings.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the label beside a radio button checks that button, which then runs its listener
        // below.
        tvDeadline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rb_deadline.setChecked(true);
            }
        });

        // These two listeners keep the radio buttons exclusive, each one unchecking the other.
        rb_deadline.setOnCheckedChangeListener(this::onDeadlineChecked);

        tvOnSpecificDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rb_specific_date.setChecked(true);
            }
        });

        rb_specific_date.setOnCheckedChangeListener(this::onSpecificDateChecked);
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement TestTimingsListener,
     * because picker callbacks and submit paths call listener without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TestTimingsListener) {
            listener = (TestTimingsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_timings, container, false);
        bindViews(view);
        return view;
    }

    /**
     * listener is cleared here and again in onDetach, whichever of the two runs.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
        }
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Has two paths. CMS online tests are checked step by step and finished by saveTest. Other
     * tests need both the date and time labels changed from their placeholders.
     */
    @OnClick(R.id.b_done)
    public void onDoneClicked() {
        if (testModel.getTestType() == AppConstants.TestMode.Online.getValue()
                && (testModel.getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue() || testModel.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue())) {
            // A label still showing its placeholder text means that value was never picked or
            // prefilled.
            if (tv_select_start_time.getText().equals(getString(R.string.select_start_date_time)) || tv_select_end_time.getText().equals(getString(R.string.select_end_date_time))) {
                showToast(getString(R.string.select_start_end_date_time));
                return;
            }
            // Checks run in order (start against now, end against now, then end after start), and
            // each returns on failure.
            if (presenter.isBeforeNow(startTime)) {
                showError(getString(R.string.test_start_time_should_be_after_current_time));
                return;
            }
            if (presenter.isBeforeNow(endTime)) {
                showError(getString(R.string.test_time_should_be_after_current_time));
                return;
            }
            if (!presenter.isEndAfterStart(startTime, endTime)) {
                showError(getString(R.string.end_time_should_after_start_time));
                return;
            }
            // Attempts are read from the field only when unlimited is off; with cb_noa checked,
            // attemptsCount stays -1.
            if (!cb_noa.isChecked()) {
                if (TextUtils.isEmpty(et_no_of_attempts.getText().toString())) {
                    showToast(getString(R.string.select_attempts));
                    return;
                }
                long attempts;
                try {
                    // Text such as "abc", or a number beyond the long range, throws and is
                    // reported as a minimum-attempts error.
                    attempts = Long.parseLong(et_no_of_attempts.getText().toString());
                } catch (NumberFormatException e) {
                    showError(getString(R.string.minimum_attempts_alert));
                    return;
                }
                // Rejects zero and negatives, so "0" and "-2" both fail here.
                if (!isPositiveNumber(attempts)) {
                    showError(getString(R.string.minimum_attempts_alert));
                    return;
                } else {
                    // When editing, the count may not drop below the stored one: with 3 stored,
                    // typing 2 is refused and typing 5 is kept.
                    if (isEdit) {
                        if (attempts < attemptsCount) {
                            showError(getString(R.string.minimum_attempts_message));
                            return;
                        } else {
                            attemptsCount = attempts;
                        }
                    } else {
                        attemptsCount = attempts;
                    }
                }
            }

            // With results on, one release option must be chosen.
            if (swToShowTestResult.isChecked()) {
                if (!rb_deadline.isChecked() && !rb_specific_date.isChecked()) {
                    showError(getString(R.string.select_result_date));
                    return;
                }
                if (rb_deadline.isChecked()) {
                    // The assignment shares the endTime Calendar, so any later change to endTime
                    // also moves resultTime.
                    resultTime = endTime;
                    listener.setResultTime(resultTime);
                }
                if (rb_specific_date.isChecked()) {
                    // Choosing a specific date without picking one is refused.
                    if (resultTime == null)
                    {
                        showError(getString(R.string.select_result_date));
                        return;
                    }

                    if(presenter.isEndAfterStart(resultTime,endTime))
                    {
                        showError(getString(R.string.result_date_after_end_date_msg));
                        return;
                    }
                }
            }
            saveTest();
        } else if (!tv_select_date.getText().equals(getString(R.string.select_date)) && !tv_select_time.getText().equals(getString(R.string.select_time))) {
            // time is non-null here, because its label leaves the placeholder only through
            // updateTimeText, which is called only with time set. The past-time check applies to
            // online tests only.
            if (presenter.isTimeBeforeNow(date, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)) && testModel.getTestType() == AppConstants.TestMode.Online.getValue()) {
                showError(getString(R.string.online_test_time_should_after_current_time));
            } else {
                if(swToShowTestResult.isChecked())
                {
                    if(rb_deadline.isChecked())
                    {
                        // Deadline release copies the model's end time text into its result time.
                        testModel.setResultTime(testModel.getEndTime());
                    }
                }
                // Unlike saveTest, this path sets only the model's resultSMS and the send-SMS flag
                // before submitting.
                testModel.setResultSMS(cb_remind_sms_test.isChecked() ? 1 : 0);
                listener.setSendSms(cb_send_sms_test.isChecked());
                listener.submitTest();
            }
        } else {
            showToast(getString(R.string.select_date_time));
        }
    }

    /**
     * Matches the decimal text of input against a pattern that needs a leading digit 1 to 9. So 7
     * and 120 match, 0 fails, and -5 fails on its minus sign, which makes the result the same as
     * input > 0.
     */
    public static boolean isPositiveNumber(long input) {
        Pattern pattern = Pattern.compile("[1-9][0-9]*", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(String.valueOf(input)).matches();
    }

    private void onTimeSelected(int hour, int minute) {
        // time is created before the check, so a rejected first pick still leaves a non-null time
        // holding the current clock. A past time for an online test shows the error and reopens
        // the picker, which then starts from time.
        if (time == null) time = Calendar.getInstance();
        if (presenter.isTimeBeforeNow(date, hour, minute) && testModel.getTestType() == AppConstants.TestMode.Online.getValue()) {
            showError(getString(R.string.online_test_time_should_after_current_time));
            onSelectTimeClicked();
        } else {
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            listener.setTime(time);
            updateTimeText();
        }
    }

    @OnClick(R.id.tv_select_time)
    public void onSelectTimeClicked() {
        // A date is needed first, because the past-time check in onTimeSelected combines date with
        // the chosen hour and minute.
        if (date == null) {
            showToast(getString(R.string.select_date_first));
            return;
        }
        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        if (time != null) {
            dialog.setTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false);
        }
        dialog.setTimeSetListener(this::onTimeSelected);
        dialog.show(getChildFragmentManager(), TimePickerDialogFragment.TAG);
    }

    public final void updateTimeText() {
        tv_select_time.setText(presenter.formatTime(time));
    }

    @OnCheckedChanged(R.id.cb_send_sms_test)
    public void onSendSmsCheck(CompoundButton button, boolean isChecked) {
        if (!isChecked)
            showError(getString(R.string.sms_will_not_be_sent));
    }

    @OnCheckedChanged(R.id.cb_noa)
    @SuppressLint("SetTextI18n")
    public void onNoaCbClicked(CompoundButton button, boolean checked) {
        // Checking switches to unlimited (-1) and locks the field. The hint to uncheck is skipped
        // only when editing a test that already had -1.
        if (checked) {
            if (!isEdit || attemptsCount != -1)
                showError(getString(R.string.uncheck_to_set_attempts_limit));
            et_no_of_attempts.setText(getString(R.string.unlimited));
            et_no_of_attempts.setEnabled(false);
            attemptsCount = -1;
        } else {
            // Unchecking restores a usable count. In edit mode this is the original PARAM_NOA
            // floored at 1 (-1 gives 1, 4 gives 4); otherwise it is 1.
            attemptsCount = isEdit && getArguments() != null ? Math.max(1, getArguments().getLong(PARAM_NOA)) : 1;
            et_no_of_attempts.setText("" + attemptsCount);
            et_no_of_attempts.setEnabled(true);
        }
    }

    @OnClick(R.id.tv_select_date)
    public void onSelectDateClicked() {
        DatePickerDialogFragment p = new DatePickerDialogFragment();
        if (date != null) {
            p.setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        // Offline tests may not be dated before the batch's creation date; online tests have no
        // lower bound here.
        if (testModel.getTestType() == AppConstants.TestMode.Offline.getValue()) {
            p.setMinDate(presenter.getDateInMillis(batchModel.getCreatedDate()));
        }
        p.setDateSetListener(this::onDateSet);
        p.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }

    @OnClick(R.id.tv_select_start_time)
    public void onSelectStartDateClicked() {
        // Opens at the current start date when one exists; picking a date continues to the
        // start-time picker through onStartDateSet.
        DatePickerDialogFragment p = new DatePickerDialogFragment();
        if (startTime != null) {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(startTime.getTimeInMillis());

            p.setDate(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH));
        }
        p.setDateSetListener(this::onStartDateSet);
        p.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }



    @OnClick(R.id.tv_specific_date)
    public void onSelectResultDate() {
        DatePickerDialogFragment p = new DatePickerDialogFragment();
        if (resultTime != null) {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(resultTime.getTimeInMillis());

            p.setDate(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH));
        }
        p.setDateSetListener(this::onResultDateSet);
        p.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }

    /**
     * Static accessor for resultTime, used by the switch listener in setupResultViews.
     */
    public static Calendar getResultTime(TestTimingsFragment instance) {
        return instance.resultTime;
    }

    @OnClick(R.id.tv_select_end_time)
    public void onSelectEndDateClicked() {
        DatePickerDialogFragment p = new DatePickerDialogFragment();
        if (endTime != null) {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(endTime.getTimeInMillis());

            p.setDate(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH));
        }
        p.setDateSetListener(this::onEndDateSet);
        p.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }

    /**
     * Only year, month and day are replaced, so a reused Calendar keeps its earlier time of day.
     * The new date goes to the listener at once.
     */
    private void onDateSet(int year, int month, int day) {
        if (date == null)
            date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        listener.setDate(date);
        updateDateText();
    }

    /**
     * Date half of a two-step pick; the time picker opened next completes startTime and notifies
     * the listener. A Calendar created here keeps the seconds and milliseconds of the moment it
     * was made, since only date, hour and minute are ever set.
     */
    private void onStartDateSet(int year, int month, int day) {
        if (startTime == null) {
            startTime = Calendar.getInstance();
        }
        startTime.set(Calendar.YEAR, year);
        startTime.set(Calendar.MONTH, month);
        startTime.set(Calendar.DAY_OF_MONTH, day);
        showStartTimePicker();
    }

    /**
     * Same two-step flow for endTime, finished in onEndTimeSet.
     */
    private void onEndDateSet(int year, int month, int day) {
        if (endTime == null) {
            endTime = Calendar.getInstance();
        }
        endTime.set(Calendar.YEAR, year);
        endTime.set(Calendar.MONTH, month);
        endTime.set(Calendar.DAY_OF_MONTH, day);
        showEndTimePicker();
    }

    /**
     * Same two-step flow for resultTime, finished in onResultTimeSet.
     */
    private void onResultDateSet(int year, int month, int day) {
        if (resultTime == null) {
            resultTime = Calendar.getInstance();
        }
        resultTime.set(Calendar.YEAR, year);
        resultTime.set(Calendar.MONTH, month);
        resultTime.set(Calendar.DAY_OF_MONTH, day);
        showResultTimePicker();
    }

    // In edit mode the first picker opens at the current time instead of the saved one
    public final void showStartTimePicker() {
        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        if (startTime != null) {
            Calendar instance = Calendar.getInstance();
            // The flag is flipped on the first edit-mode open, so every later open in edit mode
            // shows startTime.
            if (isEdit) {
                if (!startTimeSet) {
                    startTimeSet = true;
                } else {
                    instance.setTimeInMillis(startTime.getTimeInMillis());
                }
            } else {
                instance.setTimeInMillis(startTime.getTimeInMillis());
            }
            dialog.setTime(instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE), false);
        }
        dialog.setTimeSetListener(this::onStartTimeSet);
        dialog.show(getChildFragmentManager(), TimePickerDialogFragment.TAG);
    }

    public final void showEndTimePicker() {
        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        if (endTime != null) {
            Calendar instance = Calendar.getInstance();
            // Same rule as the start picker, keyed on endTimeSet.
            if (isEdit) {
                if (!endTimeSet) {
                    endTimeSet = true;
                } else {
                    instance.setTimeInMillis(endTime.getTimeInMillis());
                }
            } else {
                instance.setTimeInMillis(endTime.getTimeInMillis());
            }
            dialog.setTime(instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE), false);
        }
        dialog.setTimeSetListener(this::onEndTimeSet);
        dialog.show(getChildFragmentManager(), TimePickerDialogFragment.TAG);
    }

    public final void showResultTimePicker() {
        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        if (resultTime != null) {
            Calendar instance = Calendar.getInstance();
            if (isEdit) {
                // Reversed from start and end: the stored value is used when no result time came
                // in the arguments or resultTimeSet is already true. Only the first open for a
                // passed-in time with the flag unset starts at now and sets the flag.
                if (!hasResultTime || resultTimeSet) {
                    instance.setTimeInMillis(resultTime.getTimeInMillis());
                } else {
                    resultTimeSet = true;
                }
            } else {
                instance.setTimeInMillis(resultTime.getTimeInMillis());
            }
            dialog.setTime(instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE), false);
        }
        dialog.setTimeSetListener(this::onResultTimeSet);
        dialog.show(getChildFragmentManager(), TimePickerDialogFragment.TAG);
    }

    /**
     * startTime is created by onStartDateSet before this picker opens, so it is non-null here.
     */
    @SuppressLint("SetTextI18n")
    private void onStartTimeSet(int hour, int minute) {
        startTime.set(Calendar.HOUR_OF_DAY, hour);
        startTime.set(Calendar.MINUTE, minute);
        listener.setStartTime(startTime);
        tv_select_start_time.setText(presenter.formatDisplayDateTime(startTime));

    }

    @SuppressLint("SetTextI18n")
    private void onEndTimeSet(int hour, int minute) {
        endTime.set(Calendar.HOUR_OF_DAY, hour);
        endTime.set(Calendar.MINUTE, minute);
        listener.setEndTime(endTime);
        tv_select_end_time.setText(presenter.formatDisplayDateTime(endTime));
    }

    @SuppressLint("SetTextI18n")
    private void onResultTimeSet(int hour, int minute) {
        resultTime.set(Calendar.HOUR_OF_DAY, hour);
        resultTime.set(Calendar.MINUTE, minute);
        listener.setResultTime(resultTime);
        tv_specific_date.setText(presenter.formatDisplayDateTime(resultTime));
    }

    /**
     * Used for values from arguments. Setting startTimeSet makes edit-mode pickers open at the
     * stored start and stops saveTest from re-sending it.
     */
    @SuppressLint("SetTextI18n")
    public final void updateStartTimeText() {
        tv_select_start_time.setText(presenter.formatDateTime(startTime));
        if (!startTimeSet)
            startTimeSet = true;
    }


    @SuppressLint("SetTextI18n")
    public final void updateEndTimeText() {
        tv_select_end_time.setText(presenter.formatDateTime(endTime));
        if (!endTimeSet)
            endTimeSet = true;
    }


    /**
     * initViews calls this for online tests whenever a result time is passed, so the first-open
     * branch in showResultTimePicker is then not taken.
     */
    @SuppressLint("SetTextI18n")
    public final void updateResultTimeText() {
        tv_specific_date.setText(presenter.formatDateTime(resultTime));
        if (!resultTimeSet)
            resultTimeSet = true;
    }

    /**
     * Deadline release needs an end time. With one, the specific-date button is cleared and
     * endTime is sent as the result time. Without one, the button is unchecked again and an error
     * is shown; that uncheck re-enters here with b false and does nothing.
     */
    private void onDeadlineChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            if (endTime != null) {
                rb_specific_date.setChecked(false);
                listener.setResultTime(endTime);
            } else {
                rb_deadline.setChecked(false);
                showError(getString(R.string.select_valid_date));
            }
        }
    }

    /**
     * Shows the specific-date row while checked and clears the deadline button; unchecking hides
     * the row but keeps resultTime.
     */
    private void onSpecificDateChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            ll_test_specific_time.setVisibility(View.VISIBLE);
            rb_deadline.setChecked(false);
        } else
            ll_test_specific_time.setVisibility(View.GONE);
    }

    /**
     * In edit mode, start or end is re-sent only while its flag is false, and the result check
     * plus result time follow testModel's resultCheck. Attempts, both SMS flags and the model's
     * resultSMS are sent every time, and then the host submits.
     */
    public final void saveTest() {

        if (isEdit) {
            if (!endTimeSet)
                listener.setEndTime(endTime);

            if (!startTimeSet)
                listener.setStartTime(startTime);

            if (testModel.getResultCheck() == AppConstants.TriState.YES.getValue()) {
                listener.setResultCheck(AppConstants.TriState.YES.getValue());
                listener.setResultTime(resultTime);

            } else {
                listener.setResultCheck(AppConstants.TriState.NO.getValue());
            }
        }

        listener.setAttemptsCount(attemptsCount);
        listener.setSendSms(cb_send_sms_test.isChecked());
        testModel.setResultSMS(cb_remind_sms_test.isChecked() ? 1 : 0);
        listener.setRemindSms(cb_remind_sms_test.isChecked());
        listener.submitTest();
    }

    @SuppressLint("SetTextI18n")
    public final void updateDateText() {
        tv_select_date.setText(presenter.formatDate(date));
    }

    /**
     * Implemented by the host activity. It receives each value as it is picked and gets submitTest
     * once the input is accepted. The Calendars passed are the fragment's own objects, and
     * setAttemptsCount gets -1 for unlimited.
     */
    public interface TestTimingsListener {
        void setRemindSms(boolean isChecked);

        void setSendSms(boolean isChecked);

        void setDate(Calendar date);

        void setTime(Calendar time);

        void submitTest();

        void setStartTime(Calendar startTime);

        void setEndTime(Calendar endTime);

        void setResultCheck(final int resultCheck);

        void setAttemptsCount(long attemptsCount);

        void setResultTime(Calendar resultTime);
    }
}
