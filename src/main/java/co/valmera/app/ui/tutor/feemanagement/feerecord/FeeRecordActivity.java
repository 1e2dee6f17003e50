/*
 * Collects a fee record in a ButterKnife-bound form: students from a server list, a name, a date,
 * a GST type, a structure returned by FeeStructureActivity, a discount and a handling-charge
 * choice. FeeRecordMvpPresenter holds the form's state: students, selection, date, structure and
 * EzCredit status. FeeStructurePresenter loads the fee settings on every resume and reports them
 * through onFeeSettingsLoaded and onTaxPercentLoaded. onNextClicked checks that students and a
 * structure are chosen, turns the state into one JSON object and sends it. Toggling EzCredit asks
 * the server first and applies the status only once onEzCredStatusUpdated confirms it.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import co.valmera.app.R;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.batch.list.GetBatchesModel;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity;
import co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity;
import co.valmera.app.utils.AppConstants;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import feestructure.FeeStructurePresenter;
import feestructure.FeeStructureView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.inject.Inject;

import mvp.FeeRecordMvpPresenter;
import mvp.FeeRecordMvpView;

/**
 * The fee record form: student, name, date, GST type, fee structure, discount, handling charge,
 * and the EzCredit switch of the fee settings (optional extra CARETAKER_TUTOR_ID: the tutor a
 * caretaker records for). The fee settings come from the fee-structure screen's presenter. Next sends the
 * record to the server, which keeps it as the students' fee records, and closes with RESULT_OK.
 */
public class FeeRecordActivity extends BaseActivity implements FeeRecordMvpView, FeeStructureView {

    /**
     * Request code for the fee-structure screen; onActivityResult reads only replies carrying it.
     */
    public static final int REQUEST_FEE_STRUCTURE = 70;

    public TextView tv_student_name;
    public EditText et_transaction_name;
    public TextView tv_select_date;
    public TextView tv_gst_type;
    public TextView tv_gst_label;
    public TextView tv_fee_structure;
    public TextView tvDiscountAdjustment;
    public EditText et_discount;
    public Spinner spinner_handling_charge;
    public LinearLayout llEzCreditLearnMore;
    public TextView tvEzCreditLearnMore;
    public TextView tvEzCredStatus;
    public LinearLayout llEzCreditContainer;
    public TextView tvEmiSchemes;
    public CheckBox cbAllowEzCredit;
    public LinearLayout ll_help_videos;

    @Inject
    public FeeRecordMvpPresenter<FeeRecordMvpView> presenter;
    @Inject
    public FeeStructurePresenter<FeeStructureView> feeSettingsPresenter;

    /**
     * Stays -1 until the fee settings load, and onEzCreditSwitched sends it with each status
     * change.
     */
    public int feeSettingsId = -1;
    /**
     * The CARETAKER_TUTOR_ID extra, -1 when absent. The student and record requests send -1 as
     * null, while the EzCredit update gets it unchanged.
     */
    public int adminId = -1;
    /** The EzCredit status last asked for; the presenter's status once the server has taken it. */
    public int requestedStatus;
    /** The GST type chosen (AppConstants.TaxType value); null keeps the fee structure's. */
    public Integer taxType;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_record);
        setTitle(R.string.fee_record_title);
        // Binding comes before any listener is set, since the listeners go on the bound views.
        setUnbinder(ButterKnife.bind(this));
        // Injection must come before onAttach, because the presenter fields are null until then.
        getActivityComponent().inject(this);
        presenter.onAttach(this);
        feeSettingsPresenter.onAttach(this);

        adminId = getIntent().getIntExtra("CARETAKER_TUTOR_ID", -1);
        // showDate reads the presenter's date, so the date is set to now first.
        presenter.setDate(Calendar.getInstance());
        showDate();
        // If a percent other than -1 is already held, the label is filled at once; otherwise it
        // waits for onTaxPercentLoaded.
        if (feeSettingsPresenter.getTaxPercent() != -1) onTaxPercentLoaded();
        cbAllowEzCredit.setOnClickListener(v -> onEzCreditSwitched());
        tvEzCreditLearnMore.setOnClickListener(v -> feeSettingsPresenter.openEzCreditDetails(null));
        tvEmiSchemes.setOnClickListener(v -> startActivity(new Intent(this, EzCreditSchemesActivity.class)));
        spinner_handling_charge.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.fee_record_handling_charges)));
        // Until this reply reaches presenter.setStudents, the student picker opens nothing.
        disposables.add(((ValmeraApplication) getApplication()).getDataManager().fetchFeeStudents(adminId == -1 ? null : adminId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(presenter::setStudents, this::onCallError));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the EzCredit switch and message when the user comes
        // back from another screen.
        feeSettingsPresenter.fetchFeeSettings(feeSettingsPresenter.getOrgId());
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        presenter.onDetach();
        feeSettingsPresenter.onDetach();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply with data replaces the structure; cancelling keeps the one chosen
        // before.
        if (requestCode == REQUEST_FEE_STRUCTURE && resultCode == Activity.RESULT_OK && data != null) {
            FeeStructure feeStructure = data.getParcelableExtra("param_fee_structure");
            presenter.setFeeStructure(feeStructure);
            tv_fee_structure.setText(feeStructure.getName());
        }
    }

    public void onSelectDateClicked() {
        Calendar date = presenter.getDate();
        // The picker opens on the presenter's date. DatePickerDialog and Calendar both count
        // months from 0, so month passes straight through.
        new DatePickerDialog(this, (picker, year, month, day) -> {
            // The picked day keeps the current time of day, since only year, month and day are
            // set.
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            presenter.setDate(picked);
            showDate();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void onSelectGstTypeClicked() {
        AppConstants.TaxType[] types = AppConstants.TaxType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) names[i] = types[i].getName();
        // The tapped index selects the type at the same position, since names was built in
        // values() order.
        new AlertDialog.Builder(this).setItems(names, (dialog, which) -> {
            taxType = types[which].getValue();
            tv_gst_type.setText(names[which]);
        }).show();
    }

    /** Picks among the students the form holds; nothing to pick until they are set. */
    public void onSelectStudentClicked() {
        ArrayList<StudentBaseModel> students = presenter.getStudents();
        if (students == null || students.isEmpty()) return;
        String[] names = new String[students.size()];
        // Every opening starts with all boxes unchecked, so OK replaces the earlier choice rather
        // than adding to it. Checking nothing and pressing OK leaves an empty selection, which
        // Next rejects. Dismissing the dialog without OK keeps the previous selection.
        boolean[] checked = new boolean[students.size()];
        for (int i = 0; i < names.length; i++) names[i] = students.get(i).getName();
        new AlertDialog.Builder(this)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ArrayList<StudentBaseModel> selected = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) if (checked[i]) selected.add(students.get(i));
                    presenter.setSelectedStudents(selected);
                    ArrayList<String> selectedNames = new ArrayList<>();
                    for (StudentBaseModel student : selected) selectedNames.add(student.getName());
                    tv_student_name.setText(TextUtils.join(", ", selectedNames));
                })
                .show();
    }

    /** The fee-structure screen makes (or, with the form's structure, edits) the structure and hands it back. */
    public void onSelectFeeStructureClicked() {
        Intent intent = new Intent(this, FeeStructureActivity.class);
        if (presenter.getFeeStructure() != null) intent.putExtra("param_fee_structure", presenter.getFeeStructure());
        startActivityForResult(intent, REQUEST_FEE_STRUCTURE);
    }

    /** Sends the record once a student and a fee structure are chosen; the screen closes when the server has it. */
    public void onNextClicked() {
        // The name is stored before validation, so it is kept even when Next refuses.
        presenter.setSelectedName(et_transaction_name.getText().toString());
        if (presenter.getSelectedStudents() == null || presenter.getSelectedStudents().isEmpty()) {
            showError(R.string.fee_record_no_student);
            return;
        }
        if (presenter.getFeeStructure() == null) {
            showError(R.string.fee_record_no_structure);
            return;
        }
        JsonObject record = new JsonObject();
        JsonArray studentIds = new JsonArray();
        // Only the student ids go into the record, in selection order.
        for (StudentBaseModel student : presenter.getSelectedStudents()) studentIds.add(student.getStudentId());
        record.add("studentIds", studentIds);
        record.addProperty("name", presenter.getSelectedName());
        // Locale.US keeps the date digits ASCII whatever the device locale.
        record.addProperty("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(presenter.getDate().getTime()));
        // A GST type never chosen is written as JSON null, which Gson's addProperty produces for a
        // null number.
        record.addProperty("taxType", taxType);
        // Gson serialises the whole structure from its fields.
        record.add("feeStructure", new Gson().toJsonTree(presenter.getFeeStructure()));
        // For example, an empty field gives 0 and "12.5" gives 12.5.
        String discount = et_discount.getText().toString();
        // The decimal field also takes a lone "."; what holds no digit counts as no discount.
        record.addProperty("discount", discount.matches(".*\\d.*") ? Double.parseDouble(discount) : 0);
        // The first handling-charge entry sends 1; any other position sends 0.
        record.addProperty("handlingChargeOnStudent", spinner_handling_charge.getSelectedItemPosition() == 0 ? 1 : 0);
        // Sends the status as last loaded or confirmed, not a request still pending.
        record.addProperty("ezEMIAvailable", presenter.getStatus());
        // On success the caller gets RESULT_OK with no data. A failure keeps the form open and
        // shows the error.
        disposables.add(((ValmeraApplication) getApplication()).getDataManager().recordFee(record, adminId == -1 ? null : adminId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    setResult(Activity.RESULT_OK);
                    finish();
                }, this::onCallError));
    }

    private void onCallError(Throwable error) {
        // Only a RetrofitException carries a server message; any other failure reaches onError
        // with null.
        onError(error instanceof RetrofitException ? ((RetrofitException) error).getErrorMessage() : null);
    }

    public void onEzCreditSwitched() {
        // The box has already toggled when the click arrives, so its new state is the status asked
        // for. That status waits in requestedStatus until the server answers.
        requestedStatus = cbAllowEzCredit.isChecked() ? AppConstants.YesNoFlags.yesFlag : AppConstants.YesNoFlags.noFlag;
        presenter.updateEzCredStatus(feeSettingsId, requestedStatus, adminId);
    }

    @Override
    public void onEzCredStatusUpdated(int adminId) {
        // Only now does the presenter take the new status, which Next will send.
        presenter.setStatus(requestedStatus);
        showEzCredStatus();
    }

    @Override
    public void onFeeSettingsLoaded(FeeSettingsModel feeSettingsModel) {
        FeeSettingsModel.FeeSettings settings = feeSettingsModel.getFeeSettings();
        // Without settings nothing changes, so feeSettingsId stays -1 on a first load.
        if (settings == null) return;
        feeSettingsId = settings.getId();
        // Each load overwrites the status with the server's value.
        presenter.setStatus(settings.getEzEMIAvailable());
        // The org flag is compared with YesNoValues, while the status uses YesNoFlags. Both the
        // switch box and the learn-more row hide when EMI is not allowed.
        int visibility = settings.getOrgEMIAllowed() == AppConstants.YesNoValues.yesValue ? View.VISIBLE : View.GONE;
        llEzCreditContainer.setVisibility(visibility);
        llEzCreditLearnMore.setVisibility(visibility);
        // An empty message leaves the learn-more text the layout already had.
        if (!TextUtils.isEmpty(settings.getEzEMIMsg())) tvEzCreditLearnMore.setText(settings.getEzEMIMsg());
        showEzCredStatus();
    }

    @Override
    public void onTaxPercentLoaded() {
        tv_gst_label.setText(getString(R.string.gst_percent, feeSettingsPresenter.getTaxPercent()));
    }

    /**
     * Nothing here uses batches; this method only completes FeeStructureView.
     */
    @Override
    public void onBatchesLoaded(GetBatchesModel.BatchesModel batchesModel) {
    }

    public final void showEzCredStatus() {
        boolean on = presenter.getStatus() == AppConstants.YesNoFlags.yesFlag;
        // setChecked fires no OnClickListener, so showing a status sends no update.
        cbAllowEzCredit.setChecked(on);
        tvEzCredStatus.setText(on ? R.string.fee_record_ezcred_on : R.string.fee_record_ezcred_off);
    }

    public final void showDate() {
        // Formats in the device locale as day, short month name and four-digit year.
        tv_select_date.setText(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(presenter.getDate().getTime()));
    }
}
