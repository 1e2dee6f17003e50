/*
 * Connects TestTimingsFragment's fields to the views of its layout and routes view events to its
 * methods. The constructor looks up each view by id, casts it and stores it on the fragment. Six
 * views get debounced click listeners and two checkboxes get checked-change listeners, and those
 * eight views are also kept here. unbind must run once after the fragment is done with its views;
 * it nulls the fragment's fields and detaches the listeners through the kept views.
 */
package co.valmera.app.ui.tutor.createtest.testtimings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

/**
 * Binds the views of TestTimingsFragment (written by hand, as ButterKnife's processor would): its fields, the six
 * click handlers and the two checked-change handlers; unbind clears them.
 */
public class TestTimingsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. It is null after unbind, which is how a second unbind is detected.
   */
  public TestTimingsFragment target;

  /**
   * Each of these fields keeps a view that got a listener, so unbind can remove that listener
   * after the fragment's own fields are cleared.
   */
  public View selectTimeView;

  public View selectDateView;

  public View selectStartTimeView;

  public View selectEndTimeView;

  public View specificDateView;

  public View sendSmsView;

  public View noaView;

  public View doneView;

  /**
   * findRequiredView throws an IllegalStateException naming the field and method when the id is
   * missing from source, and castView throws when the view has another type. A layout change
   * therefore fails here rather than as a later null.
   */
  public TestTimingsFragment_ViewBinding(final TestTimingsFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_select_time, "field 'tv_select_time' and method 'onSelectTimeClicked'");
    target.tv_select_time = Utils.castView(view, R.id.tv_select_time, "field 'tv_select_time'", TextView.class);
    selectTimeView = view;
    // DebouncingOnClickListener drops clicks that arrive before its posted re-enable runs on the
    // main thread, so a double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectTimeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_select_date, "field 'tv_select_date' and method 'onSelectDateClicked'");
    target.tv_select_date = Utils.castView(view, R.id.tv_select_date, "field 'tv_select_date'", TextView.class);
    selectDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectDateClicked();
      }
    });
    // The start-time view calls onSelectStartDateClicked, and the end-time view calls
    // onSelectEndDateClicked.
    view = Utils.findRequiredView(source, R.id.tv_select_start_time, "field 'tv_select_start_time' and method 'onSelectStartDateClicked'");
    target.tv_select_start_time = Utils.castView(view, R.id.tv_select_start_time, "field 'tv_select_start_time'", TextView.class);
    selectStartTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectStartDateClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_select_end_time, "field 'tv_select_end_time' and method 'onSelectEndDateClicked'");
    target.tv_select_end_time = Utils.castView(view, R.id.tv_select_end_time, "field 'tv_select_end_time'", TextView.class);
    selectEndTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectEndDateClicked();
      }
    });
    // Taps on the specific-date view go to onSelectResultDate.
    view = Utils.findRequiredView(source, R.id.tv_specific_date, "field 'tv_specific_date' and method 'onSelectResultDate'");
    target.tv_specific_date = Utils.castView(view, R.id.tv_specific_date, "field 'tv_specific_date'", TextView.class);
    specificDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectResultDate();
      }
    });
    // Checkboxes report through CompoundButton's checked-change listener, which passes the button
    // and its new state. It also fires when the state is set from code.
    view = Utils.findRequiredView(source, R.id.cb_send_sms_test, "field 'cb_send_sms_test' and method 'onSendSmsCheck'");
    target.cb_send_sms_test = Utils.castView(view, R.id.cb_send_sms_test, "field 'cb_send_sms_test'", CheckBox.class);
    sendSmsView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onSendSmsCheck(button, isChecked);
      }
    });
    // The reminder checkbox has no handler, so it is only stored on the fragment and needs no kept
    // view.
    target.cb_remind_sms_test = Utils.findRequiredViewAsType(source, R.id.cb_remind_sms_test, "field 'cb_remind_sms_test'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.cb_noa, "field 'cb_noa' and method 'onNoaCbClicked'");
    target.cb_noa = Utils.castView(view, R.id.cb_noa, "field 'cb_noa'", CheckBox.class);
    noaView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onNoaCbClicked(button, isChecked);
      }
    });
    // The done button is bound as a TextView, so the layout may use any TextView subclass for it.
    view = Utils.findRequiredView(source, R.id.b_done, "field 'b_done' and method 'onDoneClicked'");
    target.b_done = Utils.castView(view, R.id.b_done, "field 'b_done'", TextView.class);
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDoneClicked();
      }
    });
    // These two containers are bound as plain View, so any view type in the layout satisfies them.
    target.ll_offline_proprofs_time = Utils.findRequiredView(source, R.id.ll_offline_proprofs_time, "field 'll_offline_proprofs_time'");
    target.ll_cms_time = Utils.findRequiredView(source, R.id.ll_cms_time, "field 'll_cms_time'");
    target.et_no_of_attempts = Utils.findRequiredViewAsType(source, R.id.et_no_of_attempts, "field 'et_no_of_attempts'", EditText.class);
    // The remaining views are found and typed in one step, and none of them gets a listener.
    target.swToShowTestResult = Utils.findRequiredViewAsType(source, R.id.swToShowTestResult, "field 'swToShowTestResult'", SwitchCompat.class);
    target.tv_testbook_info = Utils.findRequiredViewAsType(source, R.id.tv_testbook_info, "field 'tv_testbook_info'", TextView.class);
    target.rb_deadline = Utils.findRequiredViewAsType(source, R.id.rb_deadline, "field 'rb_deadline'", RadioButton.class);
    target.rb_specific_date = Utils.findRequiredViewAsType(source, R.id.rb_specific_date, "field 'rb_specific_date'", RadioButton.class);
    target.ll_test_specific_time = Utils.findRequiredViewAsType(source, R.id.ll_test_specific_time, "field 'll_test_specific_time'", LinearLayout.class);
    target.tvOnSpecificDate = Utils.findRequiredViewAsType(source, R.id.tvOnSpecificDate, "field 'tvOnSpecificDate'", TextView.class);
    target.tvDeadline = Utils.findRequiredViewAsType(source, R.id.tvDeadline, "field 'tvDeadline'", TextView.class);
    target.ll_test_result_settings = Utils.findRequiredViewAsType(source, R.id.ll_test_result_settings, "field 'll_test_result_settings'", LinearLayout.class);
    target.tvNote = Utils.findRequiredViewAsType(source, R.id.tvNote, "field 'tvNote'", TextView.class);
    target.ll_noa = Utils.findRequiredView(source, R.id.ll_noa, "field 'll_noa'");
  }

  /**
   * target is cleared first, so a second call fails the check and throws.
   */
  @Override
  public void unbind() {
    TestTimingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every fragment field the constructor set, so the fragment holds no views once
    // unbound.
    target.tv_select_time = null;
    target.tv_select_date = null;
    target.tv_select_start_time = null;
    target.tv_select_end_time = null;
    target.tv_specific_date = null;
    target.cb_send_sms_test = null;
    target.cb_remind_sms_test = null;
    target.cb_noa = null;
    target.b_done = null;
    target.ll_offline_proprofs_time = null;
    target.ll_cms_time = null;
    target.et_no_of_attempts = null;
    target.swToShowTestResult = null;
    target.tv_testbook_info = null;
    target.rb_deadline = null;
    target.rb_specific_date = null;
    target.ll_test_specific_time = null;
    target.tvOnSpecificDate = null;
    target.tvDeadline = null;
    target.ll_test_result_settings = null;
    target.tvNote = null;
    target.ll_noa = null;

    // The listeners hold the fragment, so they are removed from the views before the kept
    // references are dropped.
    selectTimeView.setOnClickListener(null);
    selectTimeView = null;
    selectDateView.setOnClickListener(null);
    selectDateView = null;
    selectStartTimeView.setOnClickListener(null);
    selectStartTimeView = null;
    selectEndTimeView.setOnClickListener(null);
    selectEndTimeView = null;
    specificDateView.setOnClickListener(null);
    specificDateView = null;
    ((CompoundButton) sendSmsView).setOnCheckedChangeListener(null);
    sendSmsView = null;
    ((CompoundButton) noaView).setOnCheckedChangeListener(null);
    noaView = null;
    // The done button's click listener goes last; after this, no view refers back to the fragment
    // through this binding.
    doneView.setOnClickListener(null);
    doneView = null;
  }
}
