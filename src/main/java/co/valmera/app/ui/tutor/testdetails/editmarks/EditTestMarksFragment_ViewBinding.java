/*
 * Connects EditTestMarksFragment to its inflated layout. The constructor finds each required view
 * in source and assigns it to the matching fragment field. It keeps the three clickable views and
 * gives each a debounced listener that calls the fragment's click handler. unbind reverses all of
 * this and may run only once.
 */
package co.valmera.app.ui.tutor.testdetails.editmarks;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import co.valmera.app.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class EditTestMarksFragment_ViewBinding implements Unbinder {
	/**
	 * Held only until unbind, which sets it to null so that a second unbind throws.
	 */
	public EditTestMarksFragment target;
	
	/**
	 * The clickable views are kept so that unbind can remove their listeners.
	 */
	public View uploadMarksView;
	
	public View addSectionView;
	
	public View editMarksView;
	
	public EditTestMarksFragment_ViewBinding(final EditTestMarksFragment target, View source) {
		this.target = target;
		
		// findRequiredViewAsType throws when the id is missing or the view has another type, and
		// the quoted text names the field in that error.
		target.tv_test_name = Utils.findRequiredViewAsType(source, R.id.tv_test_name, "field 'tv_test_name'", TextView.class);
		target.tv_assignee_name = Utils.findRequiredViewAsType(source, R.id.tv_assignee_name, "field 'tv_assignee_name'", TextView.class);
		target.tv_test_time = Utils.findRequiredViewAsType(source, R.id.tv_test_time, "field 'tv_test_time'", TextView.class);
		target.tv_test_date = Utils.findRequiredViewAsType(source, R.id.tv_test_date, "field 'tv_test_date'", TextView.class);
		target.ll_online_label = Utils.findRequiredViewAsType(source, R.id.ll_online_label, "field 'll_online_label'", LinearLayout.class);
		target.ll_offline_label = Utils.findRequiredViewAsType(source, R.id.ll_offline_label, "field 'll_offline_label'", LinearLayout.class);
		target.common_layout_footer = Utils.findRequiredView(source, R.id.common_layout_footer, "field 'common_layout_footer'");
		target.et_total_marks = Utils.findRequiredViewAsType(source, R.id.et_total_marks, "field 'et_total_marks'", EditText.class);
		target.rv_students_marks = Utils.findRequiredViewAsType(source, R.id.rv_students_marks, "field 'rv_students_marks'", RecyclerView.class);
		View view;
		// The upload button is both a field and a click target: it is found, cast to Button,
		// stored, and then given its listener.
		view = Utils.findRequiredView(source, R.id.b_upload_marks, "field 'b_upload_marks' and method 'onEditMarksDoneClicked'");
		target.b_upload_marks = Utils.castView(view, R.id.b_upload_marks, "field 'b_upload_marks'", Button.class);
		uploadMarksView = view;
		// DebouncingOnClickListener ignores clicks that arrive before the previous click has been
		// handled, so a double tap does not run onEditMarksDoneClicked twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onEditMarksDoneClicked();
			}
		});
		target.ll_student_list = Utils.findRequiredViewAsType(source, R.id.ll_student_list, "field 'll_student_list'", LinearLayout.class);
		target.tv_edit_max_marks = Utils.findRequiredViewAsType(source, R.id.tv_edit_max_marks, "field 'tv_edit_max_marks'", TextView.class);
		target.iv_edit_marks = Utils.findRequiredViewAsType(source, R.id.iv_edit_marks, "field 'iv_edit_marks'", ImageView.class);
		target.cb_enable_sections = Utils.findRequiredViewAsType(source, R.id.cb_enable_sections, "field 'cb_enable_sections'", CheckBox.class);
		target.tv_no_sections = Utils.findRequiredViewAsType(source, R.id.tv_no_sections, "field 'tv_no_sections'", TextView.class);
		target.ll_sections_enabled = Utils.findRequiredView(source, R.id.ll_sections_enabled, "field 'll_sections_enabled'");
		target.rv_sections = Utils.findRequiredViewAsType(source, R.id.rv_sections, "field 'rv_sections'", RecyclerView.class);
		view = Utils.findRequiredView(source, R.id.ll_add_section, "field 'll_add_section' and method 'onAddSectionClicked'");
		// The add-section row is stored as a plain View, so no cast is needed.
		target.ll_add_section = view;
		addSectionView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onAddSectionClicked();
			}
		});
		target.layout_rv_sections = Utils.findRequiredView(source, R.id.layout_rv_sections, "field 'layout_rv_sections'");
		target.ll_sections_header = Utils.findRequiredView(source, R.id.ll_sections_header, "field 'll_sections_header'");
		// ll_edit_marks has no fragment field; only its click is bound, so editMarksView is the
		// one reference kept to it.
		view = Utils.findRequiredView(source, R.id.ll_edit_marks, "method 'onEditMarksOptionClicked'");
		editMarksView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onEditMarksOptionClicked();
			}
		});
	}
	
	@Override
	public void unbind() {
		EditTestMarksFragment target = this.target;
		// Guards against clearing twice, since target is set to null below.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;
		
		// Nulling the fields keeps the fragment from holding views after they are unbound.
		target.tv_test_name = null;
		target.tv_assignee_name = null;
		target.tv_test_time = null;
		target.tv_test_date = null;
		target.ll_online_label = null;
		target.ll_offline_label = null;
		target.common_layout_footer = null;
		target.et_total_marks = null;
		target.rv_students_marks = null;
		target.b_upload_marks = null;
		target.ll_student_list = null;
		target.tv_edit_max_marks = null;
		target.iv_edit_marks = null;
		target.cb_enable_sections = null;
		target.tv_no_sections = null;
		target.ll_sections_enabled = null;
		target.rv_sections = null;
		target.ll_add_section = null;
		target.layout_rv_sections = null;
		target.ll_sections_header = null;
		
		// Each listener holds target, so it is removed before the stored view reference is
		// dropped.
		uploadMarksView.setOnClickListener(null);
		uploadMarksView = null;
		addSectionView.setOnClickListener(null);
		addSectionView = null;
		editMarksView.setOnClickListener(null);
		editMarksView = null;
	}
}
