/*
 * A screen for creating or editing a fee structure template: its name, fee amount, tax type,
 * instalment count, target batches, an auto-structure switch and an EMI credit option. An existing
 * FeeStructure passed in the intent fills the fields; otherwise the screen starts empty with no
 * tax. The injected presenter supplies the tax percentage, the batch list and the fee settings
 * through the FeeStructureView callbacks, and the fee settings are fetched again on every resume
 * to drive the EMI credit section. The create button validates the input and builds a
 * FeeStructure, either with evenly split instalments or with the existing ones. It then opens
 * StructureInstallmentsActivity, and an OK result from that screen is passed back to this screen's
 * caller before it closes.
 */
package co.valmera.app.ui.tutor.feemanagement.structure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.batch.list.GetBatchesModel;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.model.payments.structure.StructureInstalment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog;
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity;
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity;
import co.valmera.app.ui.tutor.feemanagement.structure.installments.StructureInstallmentsActivity;
import co.valmera.app.utils.AppConstants;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import dialogs.ConfirmDialog;

import feestructure.FeeStructurePresenter;
import feestructure.FeeStructureView;

import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Implements FeeStructureView so the presenter can report loaded tax, batch and fee-settings data
 * back to this screen.
 */
public class FeeStructureActivity extends BaseActivity implements FeeStructureView {

    @BindView(R.id.toolbar)
    public Toolbar toolbar;
    @BindView(R.id.et_template_name)
    public EditText et_template_name;
    @BindView(R.id.et_fee_amount)
    public EditText et_fee_amount;
    @BindView(R.id.tv_total_amount)
    public TextView tv_total_amount;
    @BindView(R.id.tv_tax_option)
    public TextView tv_tax_option;
    @BindView(R.id.ll_tax_option)
    public View ll_tax_option;
    @BindView(R.id.et_num_installments)
    public EditText et_num_installments;
    @BindView(R.id.spinner_installment_number)
    public Spinner spinner_installment_number;
    @BindView(R.id.btn_create_installments)
    public Button btn_create_installments;
    @BindView(R.id.sw_auto_fee_structure)
    public SwitchCompat sw_auto_fee_structure;
    @BindView(R.id.ll_batches)
    public View ll_batches;
    @BindView(R.id.tv_batches)
    public TextView tv_batches;
    @BindView(R.id.tv_installment_number_label)
    public TextView tv_installment_number_label;
    @Inject
    public FeeStructurePresenter<FeeStructureView> presenter;

    @BindView(R.id.tvEmiSchemes)
    public TextView tvEmiSchemes;
    @BindView(R.id.ll_ez_credit_container)
    public LinearLayout llEzCreditContainer;
    @BindView(R.id.ll_ez_credit_learn_more)
    public LinearLayout llEzCreditLearnMore;
    @BindView(R.id.tv_ezcred_status)
    public TextView tvEzCredStatus;
    @BindView(R.id.tv_ezcred_learn_more)
    public TextView tvEzCreditLearnMore;
    @BindView(R.id.cb_allow_ezcred)
    public CheckBox cbAllowEzCred;


    /**
     * Null until the presenter reports a percentage; updateTotalAmount and the create button
     * return early while it is null.
     */
    public Float taxPercent;
    /**
     * NO_TAX for a new structure, otherwise decoded from the stored tax code; changed only by the
     * tax bottom sheet.
     */
    public AppConstants.TaxType taxType;

    /**
     * Built only by showTaxBottomSheet, so tapping the tax row does nothing until the tax
     * percentage has arrived.
     */
    public BottomSheetDialog taxBottomSheet;

    /**
     * Null means the batches were never fetched, so the first tap on the batches row asks the
     * presenter for them; later it holds the list returned by the picker with its selection flags.
     */
    public ArrayList<BatchBaseModel> batchList;
    /**
     * Batches shown as chosen; starts from the stored structure's batch ids and is replaced after
     * each picker result.
     */
    public ArrayList<BatchBaseModel> selectedBatches;

    /**
     * The structure being edited, or null when creating; it decides the button label, the prefill
     * and whether instalments may be reused.
     */
    public FeeStructure feeStructure;
    /**
     * Recomputed in buildFeeStructure and sent to the instalments screen as PARAM_IS_AUTO_CHANGED.
     */
    public boolean autoStructureChanged = false;

    /**
     * Stays -1 until fee settings load; passed to updateEzEmiAvailability when the EMI service is
     * switched on.
     */
    public int feeSettingsId = -1;
    public int orgEmiAllowed = AppConstants.YesNoValues.noValue;
    /**
     * -1 until fee settings load; updateEzCreditState treats -1 as "show the learn-more block".
     */
    public int ezEmiAvailable = -1;
    /**
     * Fee settings reload on every resume, so this flag makes the checkbox take the stored
     * structure's EMI value only once and later resumes keep the user's choice.
     */
    private boolean ezCredPrefilled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_structure);

        // Without this extra the screen works in create mode and feeStructure stays null.
        if (getIntent().hasExtra("param_fee_structure")) {
            feeStructure = getIntent().getParcelableExtra("param_fee_structure");
        }

        // Views must be bound and the presenter attached before initViews, which fills views and
        // calls presenter.getBatchesText.
        injectDependencies();
        initViews();

        // If the presenter already has a percentage, the tax sheet is built at once; otherwise it
        // waits for the onTaxPercentLoaded callback.
        Float taxPercent = presenter.getTaxPercent();
        if (taxPercent != -1) {
            onTaxPercentLoaded();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on each resume so the EMI credit section reflects settings changed while this
        // screen was in the background.
        presenter.fetchFeeSettings(presenter.getOrgId());
    }

    @Override
    public void onDestroy() {
        // Detaching lets the presenter drop its reference to this view before the activity is torn
        // down.
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of StructureInstallmentsActivity, launched with this code by launchInstallments;
        // on OK the returned structure is handed up to the caller and this screen closes, while a
        // cancel leaves it open for more edits.
        if (requestCode == 69) {
            if (resultCode == Activity.RESULT_OK) {

                FeeStructure feeStructure = data.getParcelableExtra("param_fee_structure");
                setResult(Activity.RESULT_OK, new Intent().putExtra("param_fee_structure", feeStructure));

                finish();
            }
        }
        else {
            // Result of the batch picker opened with code 1234.
            if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    // The returned list replaces batchList so that the next opening of the picker
                    // shows the same ticks.
                    batchList = data.getParcelableArrayListExtra("PARAM_ITEMS");
                    selectedBatches = filterSelectedBatches(batchList);
                    // With at least one batch the spinner is reset to FIRST and kept hidden, which
                    // makes launchInstallments send a payment type of 1.
                    if (selectedBatches.size() > 0) {
                        tv_batches.setText(presenter.getBatchesText(selectedBatches));
                        tv_installment_number_label.setVisibility(View.GONE);
                        spinner_installment_number.setVisibility(View.GONE);
                        spinner_installment_number.setSelection(AppConstants.InstallmentType.FIRST.getIndex());
                    } else {
                        showError(getString(R.string.select_at_least_one_branch));
                        tv_batches.setText(R.string.select_batches);
                        tv_installment_number_label.setVisibility(View.GONE);
                        spinner_installment_number.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Copies the batches flagged as selected into a new list in their original order, leaving the
     * input untouched; an empty input gives an empty list.
     */
    public final ArrayList<BatchBaseModel> filterSelectedBatches(ArrayList<BatchBaseModel> batches) {
        ArrayList<BatchBaseModel> selectedBatches = new ArrayList<>();

        for (BatchBaseModel batch : batches) {
            if (batch.isSelected())
                selectedBatches.add(batch);
        }

        return selectedBatches;
    }

    /**
     * Caches the percentage and rebuilds the tax sheet, whose pre-checked radio button also
     * refreshes the tax label and total.
     */
    @Override
    public void onTaxPercentLoaded() {
        taxPercent = presenter.getTaxPercent();
        showTaxBottomSheet();
    }

    @Override
    public void closeScreen() {
        finish();
    }

    /**
     * Reached after the first tap on the batches row, so it marks the batches already chosen and
     * opens the picker straight away.
     */
    @Override
    public void onBatchesLoaded(GetBatchesModel.BatchesModel batchesModel) {
        batchList = batchesModel.getBatchesList();
        preselectBatches();
        startActivityForResult(new Intent(FeeStructureActivity.this, SelectMultiItemActivity.class)
                .putParcelableArrayListExtra("param_selectable_list", batchList), 1234);    }

    /**
     * Stores the settings id and both EMI flags, then shows the server message and the matching
     * EMI state.
     */
    @Override
    public void onFeeSettingsLoaded(FeeSettingsModel feeSettingsModel) {
        feeSettingsId = feeSettingsModel.getFeeSettings().getId();
        orgEmiAllowed = feeSettingsModel.getFeeSettings().getOrgEMIAllowed();
        ezEmiAvailable = feeSettingsModel.getFeeSettings().getEzEMIAvailable();

        setEzCreditLearnMore(feeSettingsModel.getFeeSettings().getEzEMIMsg());
        updateEzCreditState(orgEmiAllowed, ezEmiAvailable);
    }

    /**
     * Later taps reuse batchList so the selection flags set in the picker survive between
     * openings.
     */
    @OnClick(R.id.ll_batches)
    public void onBatchesListClicked() {

        if (batchList == null)
            presenter.fetchBatches(presenter.getOrgId());
        else {
            startActivityForResult(new Intent(this, SelectMultiItemActivity.class)
                    .putParcelableArrayListExtra("param_selectable_list", batchList), 1234);
        }
    }

    /**
     * Validation runs in order and stops at the first failure: template name, amount of at least
     * 1, at least one instalment, then tax data. A missing tax type or percentage returns without
     * a message.
     */
    @OnClick(R.id.btn_create_installments)
    public void onCreateInstallmentClicked() {

        if (TextUtils.isEmpty(et_template_name.getText().toString())) {
            showToast(getString(R.string.please_enter_a_valid_template_name));
            return;
        }
        else if (TextUtils.isEmpty(et_fee_amount.getText().toString()) || Float.parseFloat(et_fee_amount.getText().toString()) < 1.0f) {
            showToast(getString(R.string.please_enter_a_valid_fee_amount));
            return;
        }
        else if (TextUtils.isEmpty(et_num_installments.getText().toString())
                || Integer.parseInt(et_num_installments.getText().toString()) < 1) {
            showToast(getString(R.string.installments_should_be_more_than_0));
            return;
        }
        else if (taxType == null || taxPercent == null)
            return;

        // When EMI credit is available and ticked, the fee must be at least 15000 with exactly one
        // instalment; for example 20000 split into 3 shows the single-instalment toast and stops.
        if (ezEmiAvailable == AppConstants.YesNoFlags.yesFlag && cbAllowEzCred.isChecked()) {
            String feeAmountString = et_fee_amount.getText().toString();
            if (TextUtils.isEmpty(feeAmountString) || Float.parseFloat(feeAmountString) < 15000.0F) {
                showToast(R.string.ezcred_not_applicable_for_fees_than_15000);
                return;
            }
            String numInstallmentString = et_num_installments.getText().toString();
            if (TextUtils.isEmpty(numInstallmentString) || Integer.parseInt(numInstallmentString) != 1) {
                showToast(R.string.ezcred_applicable_only_installment_is_1);
                return;
            }
        }


        // A new structure always gets freshly split instalments.
        if (feeStructure == null)
            launchInstallments(true);
        else if (feeStructure.getAmount() == Double.parseDouble(et_fee_amount.getText().toString())
                && feeStructure.getInstalments().size() == Integer.parseInt(et_num_installments.getText().toString())) {
            launchInstallments(false);
        }
        else {
            // Confirming rebuilds the instalments from the new values, and cancelling just closes
            // the dialog with the edits still in place.
            CommonMessageDialog dialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.create)
                    , getString(R.string.create_new_instalments),
                    getString(R.string.you_have_changed_accounts_of_instalments));
            dialog.setListener(new listeners.ConfirmDialogListener() {
                @Override
                public void onPositiveClick() {
                    dialog.dismiss();
                    launchInstallments(true);
                }

                @Override
                public void onNegativeClick() {
                    dialog.dismiss();
                }
            });
            dialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
        }
    }

    /**
     * Null until the tax percentage has been loaded.
     */
    @OnClick(R.id.ll_tax_option)
    public void onTaxOptionClicked() {
        if (taxBottomSheet != null)
            taxBottomSheet.show();
    }

    /**
     * Builds the structure from the current fields and opens the instalments screen, whose result
     * returns to onActivityResult with request code 69.
     */
    public final void launchInstallments(boolean rebuildInstalments) {
        // EMI is sent as YES only when the service is available and the box is ticked; in every
        // other case it is NO.
        int ezEmiState = ((ezEmiAvailable == AppConstants.YesNoFlags.yesFlag && cbAllowEzCred.isChecked())
                ? AppConstants.TriState.YES : AppConstants.TriState.NO).getValue();
        // The payment type is 1 when the spinner shows FIRST, otherwise the instalment count, for
        // example 4 for four instalments.
        FeeStructure feeStructure = buildFeeStructure(et_template_name.getText().toString(),
            Double.parseDouble(et_fee_amount.getText().toString()),
            taxType.getValue(), Integer.parseInt(et_num_installments.getText().toString()),
            (sw_auto_fee_structure.isChecked() ? AppConstants.TriState.YES : AppConstants.TriState.NO).getValue(),
            selectedBatches, (spinner_installment_number.getSelectedItem() == AppConstants.InstallmentType.FIRST) ? 1 :
                        Integer.parseInt(et_num_installments.getText().toString()), rebuildInstalments, ezEmiState);

        // PARAM_IS_UPDATING is taken from the field holding the original structure, not from the
        // local one just built, which is never null.
        startActivityForResult(new Intent(FeeStructureActivity.this, StructureInstallmentsActivity.class)
            .putExtra("PARAM_TAX_VALUE", taxPercent)
            .putExtra("PARAM_IS_UPDATING", this.feeStructure != null)
            .putExtra("PARAM_IS_AUTO_CHANGED", autoStructureChanged)
                .putExtra("param_fee_structure", feeStructure),
                69);
    }

    /**
     * Maps the checked radio id to a TaxType and copies that button's label into the tax row; an
     * unknown id leaves taxType as it was but still refreshes the total and closes the sheet.
     */
    private void onTaxOptionSelected(RadioButton rb_no_tax, RadioButton rb_fee_excluding_tax, RadioButton rb_fee_including_tax, RadioGroup rg_tax_options, int checkedId) {
        switch (checkedId) {
            case R.id.radio_btn_no_tax:
                tv_tax_option.setText(rb_no_tax.getText());
                taxType = AppConstants.TaxType.NO_TAX;
                break;
            case R.id.radio_btn_fee_excluding_tax:
                tv_tax_option.setText(rb_fee_excluding_tax.getText());
                taxType = AppConstants.TaxType.FEES_EXCLUDING_TAX;
                break;
            case R.id.radio_btn_fee_including_tax:
                tv_tax_option.setText(rb_fee_including_tax.getText());
                taxType = AppConstants.TaxType.FEES_INCLUDING_TAX;
                break;
        }

        updateTotalAmount(et_fee_amount.getText().toString());
        taxBottomSheet.dismiss();
    }

    /**
     * Closes the sheet without changing the tax type.
     */
    private void onTaxCancelClicked(View v) {
        taxBottomSheet.dismiss();
    }

    /**
     * ButterKnife binding is stored with the base class through setUnbinder; the component injects
     * the presenter, which is then attached to this view.
     */
    public final void injectDependencies() {
        setUnbinder(ButterKnife.bind(this));
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    public final void initViews() {
        setupToolbar();
        setupInstallmentSpinner();

        // Create mode: no tax, the create label, and the batch prompt.
        if (feeStructure == null) {
            taxType = AppConstants.TaxType.NO_TAX;
            btn_create_installments.setText(R.string.activity_fee_structure_btn_create_installments_text);
            tv_batches.setText(R.string.select_batches);
            tv_installment_number_label.setVisibility(View.GONE);
            spinner_installment_number.setVisibility(View.GONE);
        } else {
            taxType = AppConstants.TaxType.valueOfTax(feeStructure.getTaxType());
            et_template_name.setText(feeStructure.getName());
            // The amount is shown through String.valueOf(double), for example "12000.0", which
            // parses back to 12000 in the unchanged-amount check of onCreateInstallmentClicked.
            et_fee_amount.setText(String.valueOf(feeStructure.getAmount()));
            et_num_installments.setText(String.valueOf(feeStructure.getInstalments().size()));
            btn_create_installments.setText(R.string.view_instalments);
            sw_auto_fee_structure.setChecked(feeStructure.getAutoStructure() == AppConstants.TriState.YES.getValue());

            // Stored batch ids may be null, which is handled the same way as create mode.
            selectedBatches = feeStructure.getBatchIds();
            if (selectedBatches == null) {
                tv_batches.setText(R.string.select_batches);
                tv_installment_number_label.setVisibility(View.GONE);
                spinner_installment_number.setVisibility(View.GONE);
            }
            else {
                tv_batches.setText(presenter.getBatchesText(selectedBatches));
                tv_installment_number_label.setVisibility(View.GONE);
                spinner_installment_number.setVisibility(View.GONE);
                // A stored payment type of 1 selects FIRST and any other value selects LAST; the
                // spinner stays hidden in every branch.
                spinner_installment_number.setSelection((feeStructure.getPaymentType() == 1) ?
                        AppConstants.InstallmentType.FIRST.getIndex() : AppConstants.InstallmentType.LAST.getIndex());
            }

        }

        // Added after the prefill, so filling the fields does not trigger it; the total is first
        // shown once a tax option is applied.
        et_fee_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateTotalAmount(editable.toString());
            }
        });

        et_num_installments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field is skipped so that clearing it does not fail the parse.
                if (TextUtils.isEmpty(editable.toString())) return;

                // Values above the maximum are clamped; setText fires this watcher again, but the
                // second value equals the maximum, so the loop stops there.
                if (Integer.parseInt(editable.toString()) > Integer.parseInt(getString(R.string.max_fee_installments))) {
                    et_num_installments.setText(getString(R.string.max_fee_installments));
                    showToast(getString(R.string.max_installments_can_be) + getString(R.string.max_fee_installments));
                }
            }
        });

        // Opens the EMI schemes screen without waiting for a result.
        tvEmiSchemes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FeeStructureActivity.this, EzCreditSchemesActivity.class));
            }
        });

    }

    /**
     * Sets the selected flag on each fetched batch whose id matches a chosen batch; it never
     * clears flags and does nothing when no batches were chosen.
     */
    public final void preselectBatches() {
        if (selectedBatches == null)
            return;
        for (BatchBaseModel batchBaseModel : batchList) {
            for (BatchBaseModel selectedBatchBaseModel : selectedBatches) {
                if (selectedBatchBaseModel.getBatchId() == batchBaseModel.getBatchId()) {
                    batchBaseModel.setIsSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * Falls back to two joined string resources when the server message is null or empty; tapping
     * the text asks the presenter to open the credit details with a null argument.
     */
    public final void setEzCreditLearnMore(String ezCreditLearnMore) {
        String description = TextUtils.isEmpty(ezCreditLearnMore) ? (
                    getString(R.string.ezcred_allows_you_the_flexibility)
                            + getString(R.string.student_upfront_while_they_pay_in_easy_instalments)
            ) : ezCreditLearnMore;

        tvEzCreditLearnMore.setText(description);
        tvEzCreditLearnMore.setOnClickListener(v -> presenter.openEzCreditDetails(null));
    }
    /**
     * Acts only when the organisation allows EMI: an available service shows the active checkbox,
     * an unavailable one shows the disabled state, and -1 shows the learn-more block. Any other
     * organisation value leaves the section as the layout sets it.
     */
    public final void updateEzCreditState(int orgEzCreditState, int ezCreditState) {
        if(orgEzCreditState == AppConstants.YesNoValues.yesValue){
            if (ezCreditState == AppConstants.YesNoFlags.yesFlag) {
                showEzCreditNotApplicableState();
            }
            if (ezCreditState == AppConstants.YesNoFlags.noFlag) {
                showEzCreditDisabledState();
            }
            if (ezCreditState == -1) {
                llEzCreditLearnMore.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Enables the checkbox and, for an edited structure, restores its stored EMI choice on the
     * first call only.
     */
    public final void showEzCreditNotApplicableState() {
        llEzCreditLearnMore.setVisibility(View.GONE);
        llEzCreditContainer.setVisibility(View.VISIBLE);
        cbAllowEzCred.setEnabled(true);
        tvEzCredStatus.setText(R.string.not_applicable_on_fee_less_than_15000);
        if(feeStructure != null && !ezCredPrefilled) {
            ezCredPrefilled = true;
            cbAllowEzCred.setChecked(feeStructure.getEzEMIAllowed().intValue() == AppConstants.TriState.YES.getValue());
        }
    }

    /**
     * Greys out the checkbox and makes both the container and the status text open the switch-on
     * prompt.
     */
    public final void showEzCreditDisabledState() {

        llEzCreditLearnMore.setVisibility(View.GONE);

        llEzCreditContainer.setVisibility(View.VISIBLE);
        cbAllowEzCred.setEnabled(false);

        llEzCreditContainer.setOnClickListener(v -> promptEzCreditEnable());
        // The cast relies on this string resource carrying styling spans, which makes getText
        // return a SpannedString.
        SpannedString spannedString = (SpannedString) getText(R.string.you_have_turned_off_ezcred_services);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannedString);
        // Each annotation keyed "click" gets a ClickableSpan over the same range for the underline
        // and link colour; taps are handled by the status text's own click listener.
        Annotation[] result = spannedString.getSpans(0, spannedString.length(), Annotation.class);
        if(result != null  && result.length > 0) {
            for (Annotation annotation : result) {
                if (annotation.getKey().equals("click")) {
                    spannableStringBuilder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {

                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(true);
                            ds.setColor(ContextCompat.getColor(FeeStructureActivity.this, R.color.link));
                        }
                    }, spannedString.getSpanStart(annotation), spannedString.getSpanEnd(annotation), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        tvEzCredStatus.setText(spannableStringBuilder);
        tvEzCredStatus.setOnClickListener(v -> promptEzCreditEnable());

    }

    /**
     * Prompts only when the service is switched off (value 0); confirming asks the presenter to
     * set availability to the yes flag for this settings id and organisation.
     */
    public final void promptEzCreditEnable() {
        if (ezEmiAvailable == 0) {
            new ConfirmDialog(this, 3, R.drawable.ic_publish_dialog, getString(R.string.ezcred_emi_services), getString(R.string.are_you_sure_ypu_want_to_turn_on_ezcrd_emi_services),
                    getString(R.string.yes_turn_it_on), new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onPositiveClick(int dialogType) {
                    presenter.updateEzEmiAvailability(feeSettingsId, AppConstants.YesNoFlags.yesFlag, presenter.getOrgId());
                }

                @Override
                public void onNegativeClick(int dialogType) {
                }
            }, true, getString(R.string.cancel_caps), true).show();
        }
    }

    /**
     * Works out the total shown to the user; for example a fee of 1000 with an 18 percent tax
     * excluded from the fee becomes 1000 + 0.18 × 1000 = 1180.0, while the including and no-tax
     * options show 1000.0.
     */
    public final void updateTotalAmount(String feeAmount) {
        if (taxPercent == null || taxType == null)
            return;

        if (TextUtils.isEmpty(feeAmount))
            return;

        float totalAmount = Float.valueOf(feeAmount);
        switch (taxType) {
            case FEES_EXCLUDING_TAX:
                totalAmount += (taxPercent / 100) * totalAmount;
                break;
            case FEES_INCLUDING_TAX:
                break;
            case NO_TAX:
                break;
        }

        tv_total_amount.setText(String.valueOf(totalAmount));
    }

    /**
     * Always returns a new object; in edit mode it keeps the stored id and either reuses or
     * rebuilds the instalments, and it records whether the auto-structure flag differs from the
     * stored one.
     */
    public final FeeStructure buildFeeStructure(String name, double amount, int taxType,
                                           int installmentsNumber, int isAutoStructureSet, ArrayList<BatchBaseModel> selectedBatches,
                                           Integer installmentSelected, boolean rebuildInstalments, int ezEMIAllowed) {
        FeeStructure feeStructure = new FeeStructure();
        if (this.feeStructure != null) {
            feeStructure.setId(this.feeStructure.getId());
            if (rebuildInstalments)
                feeStructure.setInstalments(buildInstalments(installmentsNumber, amount));
            else
                feeStructure.setInstalments(this.feeStructure.getInstalments());
            autoStructureChanged = this.feeStructure.getAutoStructure() != isAutoStructureSet;
        }
        else {
            autoStructureChanged = false;
            feeStructure.setInstalments(buildInstalments(installmentsNumber, amount));
        }
        feeStructure.setName(name);
        feeStructure.setAmount(amount);
        feeStructure.setTaxType(taxType);
        feeStructure.setAutoStructure(isAutoStructureSet);
        feeStructure.setBatchIds(selectedBatches);
        feeStructure.setPaymentType(installmentSelected);
        feeStructure.setEzEMIAllowed(ezEMIAllowed);

        return feeStructure;
    }

    /**
     * Splits the fee into whole-number instalments; for example 1000 over 3 gives remainder 1, so
     * the first instalment is (int)(333.33 + 1) = 334 and the other two are 333 each, adding up to
     * 1000.
     */
    public final ArrayList<StructureInstalment> buildInstalments(int installmentsNumber, double feeAmount) {
        ArrayList<StructureInstalment> instalments = new ArrayList<>();
        // The remainder of the split is added to the first instalment
        int firstInstalmentExtraAmount = (int) (feeAmount % installmentsNumber);

        for (int i = 0; i < installmentsNumber; i++) {
            StructureInstalment instalment = new StructureInstalment();
            if (i == 0) {
                instalment.setAmount((int) ((feeAmount / installmentsNumber) + firstInstalmentExtraAmount));
                // The first instalment falls due on the joining date, and each instalment i after
                // it is due i months after joining.
                instalment.setTrigger(AppConstants.TriggerType.DATE_OF_JOINING.getValue());
                instalment.setTriggerValue(0);
            }
            else {
                instalment.setAmount((int) (feeAmount / installmentsNumber));
                instalment.setTrigger(AppConstants.TriggerType.NUMBER_OF_MONTHS_AFTER_DOJ.getValue());
                instalment.setTriggerValue(i);
            }
            instalments.add(instalment);
        }

        return instalments;
    }

    /**
     * The back arrow set here is handled as the home item in onOptionsItemSelected, which performs
     * a back press.
     */
    public final void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.fee_structure);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Builds a new sheet on each call, replacing the old one, and shows the tax percentage in the
     * labels of both taxed options.
     */
    public final void showTaxBottomSheet() {
        taxBottomSheet = new BottomSheetDialog(this);
        View v = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_fee_tax, null);

        final RadioGroup rg_tax_options = v.findViewById(R.id.radio_group_tax_options);
        final RadioButton rb_no_tax = v.findViewById(R.id.radio_btn_no_tax);
        final RadioButton rb_fee_excluding_tax = v.findViewById(R.id.radio_btn_fee_excluding_tax);
        final RadioButton rb_fee_including_tax = v.findViewById(R.id.radio_btn_fee_including_tax);

        rb_no_tax.setText(String.format(Locale.getDefault(), getString(R.string.s), rb_no_tax.getText()));
        rb_fee_excluding_tax.setText(String.format(Locale.getDefault(), getString(R.string.s_f), rb_fee_excluding_tax.getText(), taxPercent));
        rb_fee_including_tax.setText(String.format(Locale.getDefault(), getString(R.string.s_f), rb_fee_including_tax.getText(), taxPercent));

        // The listener is attached before the matching button is pre-checked, so building the
        // sheet already sets the tax label and total.
        rg_tax_options.setOnCheckedChangeListener((radioGroup, i) -> onTaxOptionSelected(rb_no_tax, rb_fee_excluding_tax, rb_fee_including_tax, radioGroup, i));

        if (taxType == AppConstants.TaxType.NO_TAX)
            rb_no_tax.setChecked(true);
        else if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX)
            rb_fee_excluding_tax.setChecked(true);
        else if (taxType == AppConstants.TaxType.FEES_INCLUDING_TAX)
            rb_fee_including_tax.setChecked(true);

        v.findViewById(R.id.tv_cancel).setOnClickListener(e -> onTaxCancelClicked(e));
        taxBottomSheet.setContentView(v);
    }

    /**
     * Lists every InstallmentType using its string form; a selection only hides the keyboard, and
     * launchInstallments reads the chosen item later.
     */
    public final void setupInstallmentSpinner() {
        ArrayAdapter<AppConstants.InstallmentType> adapter = new ArrayAdapter<AppConstants.InstallmentType>(FeeStructureActivity.this,
                android.R.layout.simple_spinner_dropdown_item, AppConstants.InstallmentType.values());
        spinner_installment_number.setAdapter(adapter);
        spinner_installment_number.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                hideKeyboard();
            }
        });
    }
}
