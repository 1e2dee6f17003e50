/*
 * Binds a FeeStructureActivity's views. The constructor looks up each required view in the source
 * view and assigns it to the activity's matching field. It also gives three of them (the tax
 * option row, the create-instalments button and the batches row) click listeners that call the
 * activity's handlers. unbind reverses this: it nulls every field set here and removes those three
 * listeners, so it must come after the constructor.
 */
package co.valmera.app.ui.tutor.feemanagement.structure;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

/**
 * Binds views to a FeeStructureActivity and clears them again (written by hand in the form
 * ButterKnife generates, which the build does not run). unbind may run only once.
 */
public class FeeStructureActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null as its already-cleared marker.
   */
  public FeeStructureActivity target;

  /**
   * These views are kept only so that unbind can detach their click listeners.
   */
  public View viewTaxOption;

  public View viewCreateInstallments;

  public View viewBatches;

  /**
   * Any missing id makes the lookup throw with the description string, which names the field and,
   * for clickable views, its method.
   */
  public FeeStructureActivity_ViewBinding(final FeeStructureActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType also casts, and fails if the view is not of the given class.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.et_template_name = Utils.findRequiredViewAsType(source, R.id.et_template_name, "field 'et_template_name'", EditText.class);
    target.et_fee_amount = Utils.findRequiredViewAsType(source, R.id.et_fee_amount, "field 'et_fee_amount'", EditText.class);
    target.tv_total_amount = Utils.findRequiredViewAsType(source, R.id.tv_total_amount, "field 'tv_total_amount'", TextView.class);
    target.tv_tax_option = Utils.findRequiredViewAsType(source, R.id.tv_tax_option, "field 'tv_tax_option'", TextView.class);
    // ll_tax_option is stored as a plain View, so no cast is needed. The same reference goes to
    // viewTaxOption for unbind.
    view = Utils.findRequiredView(source, R.id.ll_tax_option, "field 'll_tax_option' and method 'onTaxOptionClicked'");
    target.ll_tax_option = view;
    viewTaxOption = view;
    // DebouncingOnClickListener ignores further clicks, on any debouncing listener, until a posted
    // reset runs on the main thread. A quick double tap therefore calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onTaxOptionClicked();
      }
    });
    target.et_num_installments = Utils.findRequiredViewAsType(source, R.id.et_num_installments, "field 'et_num_installments'", EditText.class);
    target.spinner_installment_number = Utils.findRequiredViewAsType(source, R.id.spinner_installment_number, "field 'spinner_installment_number'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.btn_create_installments, "field 'btn_create_installments' and method 'onCreateInstallmentClicked'");
    // castView throws if the view is not a Button. The uncast reference is the one unbind later
    // clears.
    target.btn_create_installments = Utils.castView(view, R.id.btn_create_installments, "field 'btn_create_installments'", Button.class);
    viewCreateInstallments = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onCreateInstallmentClicked();
      }
    });
    target.sw_auto_fee_structure = Utils.findRequiredViewAsType(source, R.id.sw_auto_fee_structure, "field 'sw_auto_fee_structure'", SwitchCompat.class);
    view = Utils.findRequiredView(source, R.id.ll_batches, "field 'll_batches' and method 'onBatchesListClicked'");
    target.ll_batches = view;
    viewBatches = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onBatchesListClicked();
      }
    });
    target.tv_batches = Utils.findRequiredViewAsType(source, R.id.tv_batches, "field 'tv_batches'", TextView.class);
    target.tv_installment_number_label = Utils.findRequiredViewAsType(source, R.id.tv_installment_number_label, "field 'tv_installment_number_label'", TextView.class);
    target.tvEmiSchemes = Utils.findRequiredViewAsType(source, R.id.tvEmiSchemes, "field 'tvEmiSchemes'", TextView.class);
    target.llEzCreditContainer = Utils.findRequiredViewAsType(source, R.id.ll_ez_credit_container, "field 'llEzCreditContainer'", LinearLayout.class);
    target.llEzCreditLearnMore = Utils.findRequiredViewAsType(source, R.id.ll_ez_credit_learn_more, "field 'llEzCreditLearnMore'", LinearLayout.class);
    target.tvEzCredStatus = Utils.findRequiredViewAsType(source, R.id.tv_ezcred_status, "field 'tvEzCredStatus'", TextView.class);
    target.tvEzCreditLearnMore = Utils.findRequiredViewAsType(source, R.id.tv_ezcred_learn_more, "field 'tvEzCreditLearnMore'", TextView.class);
    target.cbAllowEzCred = Utils.findRequiredViewAsType(source, R.id.cb_allow_ezcred, "field 'cbAllowEzCred'", CheckBox.class);
  }

  @Override
  public void unbind() {
    // Copying the target to a local before nulling the field lets the fields below be cleared,
    // while a second unbind finds null and throws.
    FeeStructureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields drops the activity's references to its views.
    target.toolbar = null;
    target.et_template_name = null;
    target.et_fee_amount = null;
    target.tv_total_amount = null;
    target.tv_tax_option = null;
    target.ll_tax_option = null;
    target.et_num_installments = null;
    target.spinner_installment_number = null;
    target.btn_create_installments = null;
    target.sw_auto_fee_structure = null;
    target.ll_batches = null;
    target.tv_batches = null;
    target.tv_installment_number_label = null;
    target.tvEmiSchemes = null;
    target.llEzCreditContainer = null;
    target.llEzCreditLearnMore = null;
    target.tvEzCredStatus = null;
    target.tvEzCreditLearnMore = null;
    target.cbAllowEzCred = null;

    // The anonymous listeners capture the activity, so removing them breaks the views' path back
    // to it.
    viewTaxOption.setOnClickListener(null);
    viewTaxOption = null;
    viewCreateInstallments.setOnClickListener(null);
    viewCreateInstallments = null;
    viewBatches.setOnClickListener(null);
    viewBatches = null;
  }
}
