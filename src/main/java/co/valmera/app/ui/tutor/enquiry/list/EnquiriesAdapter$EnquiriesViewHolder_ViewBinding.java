/*
 * Binds the views of one enquiry list row to the fields of an EnquiriesViewHolder and routes four
 * click targets to the holder's handler methods. The constructor looks up each id under the row's
 * root view and fails with the quoted description if a required view is missing or has the wrong
 * type. It also keeps the clickable views, so that unbind can detach their listeners. unbind
 * reverses the binding and may run only once, because it clears target first and a second call
 * then throws.
 */
package co.valmera.app.ui.tutor.enquiry.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

import com.github.siyamed.shapeimageview.CircularImageView;

public class EnquiriesAdapter$EnquiriesViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields the constructor fills; unbind sets this to null, and that null is how a
   * cleared binding is recognised.
   */
  public EnquiriesAdapter.EnquiriesViewHolder target;

  /**
   * Clickable views are kept here because unbind nulls the holder's fields and still has to reach
   * these views to remove their listeners.
   */
  public View followupStatusUpdateView;

  public View viewBatchesView;

  public View selectedLayoutView;

  public View itemLayoutView;

  public EnquiriesAdapter$EnquiriesViewHolder_ViewBinding(
      final EnquiriesAdapter.EnquiriesViewHolder target, View source) {
    this.target = target;

    View view;
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
    target.tv_enquiry_status = Utils.findRequiredViewAsType(source, R.id.tv_enquiry_status, "field 'tv_enquiry_status'", TextView.class);
    target.civ_enquiry_status = Utils.findRequiredViewAsType(source, R.id.civ_enquiry_status, "field 'civ_enquiry_status'", CircularImageView.class);
    target.tv_subject = Utils.findRequiredViewAsType(source, R.id.tv_subject, "field 'tv_subject'", TextView.class);
    // A view that both fills a field and gets a click handler is fetched once without a cast and
    // then cast for the field, so the listener goes on the same instance the holder stores.
    view = Utils.findRequiredView(source, R.id.tv_followup_status_update, "field 'tv_followup_status_update' and method 'onUpdateFollowupStatusClicked'");
    target.tv_followup_status_update = Utils.castView(view, R.id.tv_followup_status_update, "field 'tv_followup_status_update'", TextView.class);
    followupStatusUpdateView = view;
    // DebouncingOnClickListener ignores clicks that follow the first one in quick succession, so a
    // fast double tap calls the holder method only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateFollowupStatusClicked();
      }
    });
    target.tv_date_time = Utils.findRequiredViewAsType(source, R.id.tv_date_time, "field 'tv_date_time'", TextView.class);
    target.tv_followup_type = Utils.findRequiredViewAsType(source, R.id.tv_followup_type, "field 'tv_followup_type'", TextView.class);
    target.view_divider = Utils.findRequiredView(source, R.id.view_divider, "field 'view_divider'");
    target.common_layout_footer = Utils.findRequiredView(source, R.id.common_layout_footer, "field 'common_layout_footer'");
    view = Utils.findRequiredView(source, R.id.tv_view_batches, "field 'tv_view_batches' and method 'onViewBatchesClicked'");
    target.tv_view_batches = Utils.castView(view, R.id.tv_view_batches, "field 'tv_view_batches'", TextView.class);
    viewBatchesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewBatchesClicked();
      }
    });
    // The selection circle's container gets its own handler, separate from the whole-row handler
    // on ll_item.
    view = Utils.findRequiredView(source, R.id.rl_selected, "field 'rl_selected' and method 'onSelectionClicked'");
    target.rl_selected = Utils.castView(view, R.id.rl_selected, "field 'rl_selected'", RelativeLayout.class);
    selectedLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectionClicked();
      }
    });
    target.ivSelected = Utils.findRequiredViewAsType(source, R.id.iv_selected, "field 'ivSelected'", ImageView.class);
    target.v_enquiry_divider = Utils.findRequiredView(source, R.id.v_enquiry_divider, "field 'v_enquiry_divider'");
    // The row root ll_item has a click handler but no holder field, so itemLayoutView is its only
    // reference.
    view = Utils.findRequiredView(source, R.id.ll_item, "method 'onEnquiryClicked'");
    itemLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnquiryClicked();
      }
    });
  }

  @Override
  public void unbind() {
    EnquiriesAdapter.EnquiriesViewHolder target = this.target;
    // The field is copied to a local and nulled before anything else, so a repeated unbind fails
    // fast with this exception instead of running the teardown again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_name = null;
    target.tv_enquiry_status = null;
    target.civ_enquiry_status = null;
    target.tv_subject = null;
    target.tv_followup_status_update = null;
    target.tv_date_time = null;
    target.tv_followup_type = null;
    target.view_divider = null;
    target.common_layout_footer = null;
    target.tv_view_batches = null;
    target.rl_selected = null;
    target.ivSelected = null;
    target.v_enquiry_divider = null;

    // Removing the listeners stops these views from calling into the holder after its bindings are
    // released.
    followupStatusUpdateView.setOnClickListener(null);
    followupStatusUpdateView = null;
    viewBatchesView.setOnClickListener(null);
    viewBatchesView = null;
    selectedLayoutView.setOnClickListener(null);
    selectedLayoutView = null;
    itemLayoutView.setOnClickListener(null);
    itemLayoutView = null;
  }
}
