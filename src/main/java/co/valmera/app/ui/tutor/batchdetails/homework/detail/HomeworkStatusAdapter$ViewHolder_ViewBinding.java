/*
 * Fills the seven view fields of one student row holder from its item view and clears them again
 * in unbind. Each lookup throws IllegalStateException naming the field when the id is missing or
 * the view has a different type, so the row layout must contain all seven views. unbind can run
 * only once, because a second call finds target already null and throws. No click listeners are
 * set here.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import co.valmera.app.R;

import com.github.siyamed.shapeimageview.CircularImageView;

import butterknife.internal.Utils;

public class HomeworkStatusAdapter$ViewHolder_ViewBinding implements Unbinder {
  public HomeworkStatusAdapter.ViewHolder target;

  public HomeworkStatusAdapter$ViewHolder_ViewBinding(HomeworkStatusAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The ids come from co.valmera.app.R and match the @BindView ids declared on the holder's
    // fields.
    target.iv_dp = Utils.findRequiredViewAsType(source, R.id.iv_dp, "field 'iv_dp'", CircularImageView.class);
    target.tv_student_name = Utils.findRequiredViewAsType(source, R.id.tv_student_name, "field 'tv_student_name'", TextView.class);
    target.tv_attachment_count = Utils.findRequiredViewAsType(source, R.id.tv_attachment_count, "field 'tv_attachment_count'", TextView.class);
    target.tv_hw_status = Utils.findRequiredViewAsType(source, R.id.tv_hw_status, "field 'tv_hw_status'", TextView.class);
    target.tv_late = Utils.findRequiredViewAsType(source, R.id.tv_late, "field 'tv_late'", TextView.class);
    target.cb_hw_status = Utils.findRequiredViewAsType(source, R.id.cb_hw_status, "field 'cb_hw_status'", CheckBox.class);
    target.rl_student_card = Utils.findRequiredViewAsType(source, R.id.rl_student_card, "field 'rl_student_card'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    HomeworkStatusAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_dp = null;
    target.tv_student_name = null;
    target.tv_attachment_count = null;
    target.tv_hw_status = null;
    target.tv_late = null;
    target.cb_hw_status = null;
    target.rl_student_card = null;
  }
}
