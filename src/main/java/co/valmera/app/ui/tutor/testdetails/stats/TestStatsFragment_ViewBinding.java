/*
 * Binds the test statistics screen to a TestStatsFragment: the constructor looks up each required
 * view in the source hierarchy, stores it in a fragment field, and attaches click handlers that
 * forward to four fragment methods. unbind reverses this by nulling every field it set and
 * detaching the listeners. The constructor has to run before unbind, and unbind can succeed only
 * once, because it clears target and a second call then throws. The four View fields exist only so
 * unbind can still reach the clickable views to detach their listeners after the fragment's fields
 * are cleared.
 */
package co.valmera.app.ui.tutor.testdetails.stats;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import co.valmera.app.R;

import com.github.mikephil.charting.charts.PieChart;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TestStatsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields get filled; unbind sets it to null, and that null is how a repeated
   * unbind is detected.
   */
  public TestStatsFragment target;

  /**
   * This and the next three fields hold the clickable views separately from the fragment's fields,
   * so unbind can remove their listeners.
   */
  public View leaderBoardView;

  public View editMarksView;

  public View scoreSortView;

  public View studentsSortView;

  /**
   * Each lookup fails if the id is missing from source or the view has the wrong class; the quoted
   * description names the field, or the field and method, in that failure.
   */
  public TestStatsFragment_ViewBinding(final TestStatsFragment target, View source) {
    this.target = target;

    // Reused for the four clickable views, which need both a field assignment and a listener.
    View view;
    target.tv_test_name = Utils.findRequiredViewAsType(source, R.id.tv_test_name, "field 'tv_test_name'", TextView.class);
    target.tv_assignee_name = Utils.findRequiredViewAsType(source, R.id.tv_assignee_name, "field 'tv_assignee_name'", TextView.class);
    target.tv_test_time = Utils.findRequiredViewAsType(source, R.id.tv_test_time, "field 'tv_test_time'", TextView.class);
    target.tv_test_date = Utils.findRequiredViewAsType(source, R.id.tv_test_date, "field 'tv_test_date'", TextView.class);
    target.ll_online_label = Utils.findRequiredViewAsType(source, R.id.ll_online_label, "field 'll_online_label'", LinearLayout.class);
    target.ll_offline_label = Utils.findRequiredViewAsType(source, R.id.ll_offline_label, "field 'll_offline_label'", LinearLayout.class);
    target.ll_practice_label = Utils.findRequiredViewAsType(source, R.id.ll_practice_label, "field 'll_practice_label'", LinearLayout.class);
    // Stored as a plain View with no cast, so any view type is accepted for this id.
    target.common_layout_footer = Utils.findRequiredView(source, R.id.common_layout_footer, "field 'common_layout_footer'");
    target.tv_no_stats = Utils.findRequiredViewAsType(source, R.id.tv_no_stats, "field 'tv_no_stats'", TextView.class);
    target.rv_students_marks = Utils.findRequiredViewAsType(source, R.id.rv_students_marks, "field 'rv_students_marks'", RecyclerView.class);
    target.chart_batch_test_stats = Utils.findRequiredViewAsType(source, R.id.chart_batch_test_stats, "field 'chart_batch_test_stats'", PieChart.class);
    target.tv_avg_grade = Utils.findRequiredViewAsType(source, R.id.tv_avg_grade, "field 'tv_avg_grade'", TextView.class);
    target.ll_avg_grade = Utils.findRequiredViewAsType(source, R.id.ll_avg_grade, "field 'll_avg_grade'", LinearLayout.class);
    target.tv_total_marks = Utils.findRequiredViewAsType(source, R.id.tv_total_marks, "field 'tv_total_marks'", TextView.class);
    target.tv_avg_marks = Utils.findRequiredViewAsType(source, R.id.tv_avg_marks, "field 'tv_avg_marks'", TextView.class);
    target.tv_avg_time_taken_label = Utils.findRequiredViewAsType(source, R.id.tv_avg_time_taken_label, "field 'tv_avg_time_taken_label'", TextView.class);
    target.tv_avg_time_taken = Utils.findRequiredViewAsType(source, R.id.tv_avg_time_taken, "field 'tv_avg_time_taken'", TextView.class);
    target.tv_mins = Utils.findRequiredViewAsType(source, R.id.tv_mins, "field 'tv_mins'", TextView.class);
    target.tv_total_students = Utils.findRequiredViewAsType(source, R.id.tv_total_students, "field 'tv_total_students'", TextView.class);
    target.tv_appeared_students = Utils.findRequiredViewAsType(source, R.id.tv_appeared_students, "field 'tv_appeared_students'", TextView.class);
    // The button is looked up once as a View for the listener, then cast to Button for the
    // fragment field.
    view = Utils.findRequiredView(source, R.id.b_edit_marks, "field 'b_edit_marks' and method 'onEditMarksClicked'");
    target.b_edit_marks = Utils.castView(view, R.id.b_edit_marks, "field 'b_edit_marks'", Button.class);
    editMarksView = view;
    // The debouncing listener drops rapid repeat taps, so a double tap does not start
    // onEditMarksClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Uses the captured constructor parameter, not this.target, so clearing this.target does
        // not stop this call; only the listener removal in unbind does.
        target.onEditMarksClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_show_leaderBoard, "field 'b_show_leaderBoard' and method 'onViewLeaderClicked'");
    target.b_show_leaderBoard = Utils.castView(view, R.id.b_show_leaderBoard, "field 'b_show_leaderBoard'", Button.class);
    leaderBoardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewLeaderClicked();
      }
    });
    target.ll_stats = Utils.findRequiredViewAsType(source, R.id.ll_stats, "field 'll_stats'", LinearLayout.class);
    target.llHeader = Utils.findRequiredViewAsType(source, R.id.ll_header, "field 'llHeader'", LinearLayout.class);
    target.rl_online_data = Utils.findRequiredViewAsType(source, R.id.rl_online_data, "field 'rl_online_data'", RelativeLayout.class);
    // Assigned without a cast; the sort header only needs to be clickable.
    view = Utils.findRequiredView(source, R.id.ll_students, "field 'll_students' and method 'onNamesSortClicked'");
    target.ll_students = view;
    studentsSortView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNamesSortClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_score, "field 'll_score' and method 'onMarksSortClicked'");
    target.ll_score = view;
    scoreSortView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMarksSortClicked();
      }
    });
    target.cv_pie_chart = Utils.findRequiredViewAsType(source, R.id.cv_pie_chart, "field 'cv_pie_chart'", CardView.class);
  }

  @Override
  public void unbind() {
    // The local copy keeps the fragment reachable while its fields are cleared after this.target
    // is nulled.
    TestStatsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releasing each view reference keeps the fragment from holding on to a view hierarchy that
    // has already been torn down.
    target.tv_test_name = null;
    target.tv_assignee_name = null;
    target.tv_test_time = null;
    target.tv_test_date = null;
    target.ll_online_label = null;
    target.ll_offline_label = null;
    target.ll_practice_label = null;
    target.common_layout_footer = null;
    target.tv_no_stats = null;
    target.rv_students_marks = null;
    target.chart_batch_test_stats = null;
    target.tv_avg_grade = null;
    target.ll_avg_grade = null;
    target.tv_total_marks = null;
    target.tv_avg_marks = null;
    target.tv_avg_time_taken_label = null;
    target.tv_avg_time_taken = null;
    target.tv_mins = null;
    target.tv_total_students = null;
    target.tv_appeared_students = null;
    target.b_edit_marks = null;
    target.b_show_leaderBoard = null;
    target.ll_stats = null;
    target.llHeader = null;
    target.rl_online_data = null;
    target.ll_students = null;
    target.ll_score = null;
    target.cv_pie_chart = null;

    // The anonymous listeners capture the fragment, so removing them breaks that reference from
    // the views back to it.
    editMarksView.setOnClickListener(null);
    editMarksView = null;
    leaderBoardView.setOnClickListener(null);
    leaderBoardView = null;
    studentsSortView.setOnClickListener(null);
    studentsSortView = null;
    scoreSortView.setOnClickListener(null);
    scoreSortView = null;
  }
}
