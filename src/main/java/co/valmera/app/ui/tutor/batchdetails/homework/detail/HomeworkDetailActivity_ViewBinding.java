/*
 * Looks up every view of the homework detail screen inside the given source view and stores each
 * one in a field of the activity. It also wires nine views to activity methods through debouncing
 * click listeners. The constructor does all of this binding in one pass, and unbind reverses it by
 * clearing the activity's fields and detaching the listeners. Each clickable view is also kept in
 * a view* field of this class, so unbind can still reach it after the activity's fields are
 * nulled. The constructor must run before unbind, and unbind may run only once.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import co.valmera.cryst.R;

import com.google.android.material.appbar.AppBarLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class HomeworkDetailActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled. unbind sets this to null, which is how a second unbind call
   * is detected.
   */
  public HomeworkDetailActivity target;

  /**
   * Same object as target.btn_edit_status, kept here so unbind can remove its listener after the
   * activity field is cleared. Each of the other view* fields plays the same role for its own
   * clickable view.
   */
  public View viewEditStatus;

  public View viewViewDetails;

  public View viewHideDetails;

  public View viewReadMore;

  public View viewReadLess;

  public View viewAttachmentViewLess;

  public View viewAttachmentViewMore;

  public View viewFilter;

  public View viewSearch;

  /**
   * Every target field is assigned here. The toolbar id comes from the imported
   * co.valmera.cryst.R, while all other ids use co.valmera.app.R, so changing that import
   * changes which toolbar id is looked up.
   */
  public HomeworkDetailActivity_ViewBinding(final HomeworkDetailActivity target, View source) {
    this.target = target;

    // Reused for each clickable view: it is found once as a plain View, then cast for the activity
    // field and given a listener.
    View view;
    // findRequiredViewAsType throws IllegalStateException, naming the quoted field, when the id is
    // missing or the view has another type. The layout must therefore contain every view bound
    // here, with a matching type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Lookup and cast are split so the same uncast View can be stored in viewEditStatus and given
    // a listener. The quoted description names both the field and the method, and it appears in
    // the exception if the id is absent.
    view = Utils.findRequiredView(source, co.valmera.app.R.id.btn_edit_status, "field 'btn_edit_status' and method 'onEditStatusClicked'");
    target.btn_edit_status = Utils.castView(view, co.valmera.app.R.id.btn_edit_status, "field 'btn_edit_status'", Button.class);
    viewEditStatus = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap reaches
    // onEditStatusClicked once. Each anonymous listener captures target, which is why unbind must
    // detach it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditStatusClicked();
      }
    });
    target.tvHomeworkTopic = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvHomeworkTopic, "field 'tvHomeworkTopic'", TextView.class);
    target.tvHomeworkTutor = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvHomeworkTutor, "field 'tvHomeworkTutor'", TextView.class);
    target.tvHomeworkDateTime = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvHomeworkDateTime, "field 'tvHomeworkDateTime'", TextView.class);
    target.tvHomeworkStatus = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvHomeworkStatus, "field 'tvHomeworkStatus'", TextView.class);
    // rlViewDetails and rlHideDetails each forward to a separate activity method, so the show and
    // hide actions stay independent.
    view = Utils.findRequiredView(source, co.valmera.app.R.id.rlViewDetails, "field 'rlViewDetails' and method 'onViewDetailsClicked'");
    target.rlViewDetails = Utils.castView(view, co.valmera.app.R.id.rlViewDetails, "field 'rlViewDetails'", RelativeLayout.class);
    viewViewDetails = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewDetailsClicked();
      }
    });
    view = Utils.findRequiredView(source, co.valmera.app.R.id.rlHideDetails, "field 'rlHideDetails' and method 'onHideDetailsClicked'");
    target.rlHideDetails = Utils.castView(view, co.valmera.app.R.id.rlHideDetails, "field 'rlHideDetails'", RelativeLayout.class);
    viewHideDetails = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHideDetailsClicked();
      }
    });
    target.ll_notes = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_notes, "field 'll_notes'", LinearLayout.class);
    target.tv_notes = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_notes, "field 'tv_notes'", TextView.class);
    // tv_read_more and tv_read_less get separate listeners, and each calls its own activity
    // method.
    view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_read_more, "field 'tv_read_more' and method 'onReadMoreClicked'");
    target.tv_read_more = Utils.castView(view, co.valmera.app.R.id.tv_read_more, "field 'tv_read_more'", TextView.class);
    viewReadMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReadMoreClicked();
      }
    });
    view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_read_less, "field 'tv_read_less' and method 'onReadLessClicked'");
    target.tv_read_less = Utils.castView(view, co.valmera.app.R.id.tv_read_less, "field 'tv_read_less'", TextView.class);
    viewReadLess = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReadLessClicked();
      }
    });
    target.llDetails = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.llDetails, "field 'llDetails'", LinearLayout.class);
    target.ll_attachments = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_attachments, "field 'll_attachments'", LinearLayout.class);
    target.tv_attachment_heading = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_attachment_heading, "field 'tv_attachment_heading'", TextView.class);
    // The two attachment toggles, view less and view more, are wired the same way, each to its own
    // method.
    view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_attachment_view_less, "field 'tv_attachment_view_less' and method 'onAttachmentViewLessClicked'");
    target.tv_attachment_view_less = Utils.castView(view, co.valmera.app.R.id.tv_attachment_view_less, "field 'tv_attachment_view_less'", TextView.class);
    viewAttachmentViewLess = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAttachmentViewLessClicked();
      }
    });
    view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_attachment_view_more, "field 'tv_attachment_view_more' and method 'onAttachmentViewMoreClicked'");
    target.tv_attachment_view_more = Utils.castView(view, co.valmera.app.R.id.tv_attachment_view_more, "field 'tv_attachment_view_more'", TextView.class);
    viewAttachmentViewMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAttachmentViewMoreClicked();
      }
    });
    target.tv_students_heading = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_students_heading, "field 'tv_students_heading'", TextView.class);
    target.rv_attachements = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rv_attachements, "field 'rv_attachements'", RecyclerView.class);
    target.rv_hw_status = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rv_hw_status, "field 'rv_hw_status'", RecyclerView.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.appBarLayout, "field 'appBarLayout'", AppBarLayout.class);
    target.iv_filter = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.iv_filter, "field 'iv_filter'", ImageView.class);
    // dot_view is found as a plain View with no cast, so a view of any type with this id is
    // accepted.
    target.dot_view = Utils.findRequiredView(source, co.valmera.app.R.id.dot_view, "field 'dot_view'");
    // A click on tvFilter goes to onStatusClicked, not to a method named after the field, so
    // renaming either side must keep this pairing.
    view = Utils.findRequiredView(source, co.valmera.app.R.id.tvFilter, "field 'tvFilter' and method 'onStatusClicked'");
    target.tvFilter = Utils.castView(view, co.valmera.app.R.id.tvFilter, "field 'tvFilter'", TextView.class);
    viewFilter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStatusClicked();
      }
    });
    // The layout id view2 is stored in the field horizontalView. Searching the layout for the
    // field name will not find it.
    target.horizontalView = Utils.findRequiredView(source, co.valmera.app.R.id.view2, "field 'horizontalView'");
    target.tvLateSubmission = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvLateSubmission, "field 'tvLateSubmission'", TextView.class);
    target.search_view = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.search_view, "field 'search_view'", SearchView.class);
    target.tv_search = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_search, "field 'tv_search'", TextView.class);
    target.rl_head = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rl_head, "field 'rl_head'", ConstraintLayout.class);
    target.ll_no_data = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_no_data, "field 'll_no_data'", LinearLayout.class);
    // Only layout_search gets a listener, which calls onSearchClicked. search_view and tv_search
    // above are bound without one.
    view = Utils.findRequiredView(source, co.valmera.app.R.id.layout_search, "field 'layout_search' and method 'onSearchClicked'");
    target.layout_search = Utils.castView(view, co.valmera.app.R.id.layout_search, "field 'layout_search'", LinearLayout.class);
    viewSearch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSearchClicked();
      }
    });
    target.ll_hint = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_hint, "field 'll_hint'", LinearLayout.class);
    // ll_edit_status is cast to CardView, so the layout view with this id must be a CardView or a
    // subclass of it.
    target.ll_edit_status = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_edit_status, "field 'll_edit_status'", CardView.class);
  }

  @Override
  public void unbind() {
    // Keeping a local copy lets the method go on using the activity after this.target is cleared.
    // Clearing this.target first makes any later call throw.
    HomeworkDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the activity's references to its views so they are not held after unbind.
    target.toolbar = null;
    target.btn_edit_status = null;
    target.tvHomeworkTopic = null;
    target.tvHomeworkTutor = null;
    target.tvHomeworkDateTime = null;
    target.tvHomeworkStatus = null;
    target.rlViewDetails = null;
    target.rlHideDetails = null;
    target.ll_notes = null;
    target.tv_notes = null;
    target.tv_read_more = null;
    target.tv_read_less = null;
    target.llDetails = null;
    target.ll_attachments = null;
    target.tv_attachment_heading = null;
    target.tv_attachment_view_less = null;
    target.tv_attachment_view_more = null;
    target.tv_students_heading = null;
    target.rv_attachements = null;
    target.rv_hw_status = null;
    target.appBarLayout = null;
    target.iv_filter = null;
    target.dot_view = null;
    target.tvFilter = null;
    target.horizontalView = null;
    target.tvLateSubmission = null;
    target.search_view = null;
    target.tv_search = null;
    target.rl_head = null;
    target.ll_no_data = null;
    target.layout_search = null;
    target.ll_hint = null;
    target.ll_edit_status = null;

    // Listeners are removed through the view* fields because the activity fields were just nulled.
    // Each removal drops the listener's captured reference to the activity.
    viewEditStatus.setOnClickListener(null);
    viewEditStatus = null;
    viewViewDetails.setOnClickListener(null);
    viewViewDetails = null;
    viewHideDetails.setOnClickListener(null);
    viewHideDetails = null;
    viewReadMore.setOnClickListener(null);
    viewReadMore = null;
    viewReadLess.setOnClickListener(null);
    viewReadLess = null;
    viewAttachmentViewLess.setOnClickListener(null);
    viewAttachmentViewLess = null;
    viewAttachmentViewMore.setOnClickListener(null);
    viewAttachmentViewMore = null;
    viewFilter.setOnClickListener(null);
    viewFilter = null;
    viewSearch.setOnClickListener(null);
    viewSearch = null;
  }
}
