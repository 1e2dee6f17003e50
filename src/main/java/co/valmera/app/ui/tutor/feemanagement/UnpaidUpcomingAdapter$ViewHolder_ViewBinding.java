/*
 * Binds the views of one UnpaidUpcomingAdapter row to the ViewHolder's fields by id, using
 * ButterKnife's Utils lookups, and wires a click on root_view to onRootViewClicked. The
 * constructor fills every field, and unbind nulls them again and detaches the listener. A required
 * lookup that finds no view with that id throws, and the quoted description names the field in the
 * error.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import co.valmera.app.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class UnpaidUpcomingAdapter$ViewHolder_ViewBinding implements Unbinder {
  public UnpaidUpcomingAdapter.ViewHolder target;

  public View rootView;

  public UnpaidUpcomingAdapter$ViewHolder_ViewBinding(final UnpaidUpcomingAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
    target.tv_amount = Utils.findRequiredViewAsType(source, R.id.tv_amount, "field 'tv_amount'", TextView.class);
    target.tv_installment = Utils.findRequiredViewAsType(source, R.id.tv_installment, "field 'tv_installment'", TextView.class);
    target.tv_date = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tv_date'", TextView.class);
    // root_view is looked up once as a plain View so the same reference can be cast for the field,
    // kept in rootView and given the click listener.
    view = Utils.findRequiredView(source, R.id.root_view, "field 'root_view' and method 'onRootViewClicked'");
    target.root_view = Utils.castView(view, R.id.root_view, "field 'root_view'", LinearLayout.class);
    rootView = view;
    // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself on the main
    // thread, so a rapid double tap calls onRootViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onRootViewClicked();
      }
    });
    target.v_divider = Utils.findRequiredView(source, R.id.v_divider, "field 'v_divider'");
    target.common_layout_footer = Utils.findRequiredView(source, R.id.common_layout_footer, "field 'common_layout_footer'");
    target.llEzCreditAvailable = Utils.findRequiredViewAsType(source, R.id.llEzCreditAvailable, "field 'llEzCreditAvailable'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    UnpaidUpcomingAdapter.ViewHolder target = this.target;
    // A second unbind throws, since target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_name = null;
    target.tv_amount = null;
    target.tv_installment = null;
    target.tv_date = null;
    target.root_view = null;
    target.v_divider = null;
    target.common_layout_footer = null;
    target.llEzCreditAvailable = null;

    // The listener is removed before rootView is dropped, so the row view no longer holds the
    // binding's callback.
    rootView.setOnClickListener(null);
    rootView = null;
  }
}
