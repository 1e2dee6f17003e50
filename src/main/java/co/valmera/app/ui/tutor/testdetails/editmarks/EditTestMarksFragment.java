/*
 * Shows a test's details and lets a tutor set its max marks, with or without sections, and then
 * upload the students' marks. bindViews binds the views, injects the presenter and attaches this
 * fragment to it. initViews then reads the test and BatchStats arguments, builds both adapters and
 * starts loading marks. The same bottom button is used in both states: while the editor is shown
 * it checks the max marks and passes them to the host's saveMarks. While the student list is shown
 * it opens an overview sheet whose save button calls the host's submitMarks. The host context must
 * implement EditMarksListener; onAttach throws otherwise.
 */
package co.valmera.app.ui.tutor.testdetails.editmarks;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.student.TestLinkModel;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.data.model.tests.student.StudentTestStatsv2;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.tutor.testdetails.StudentMarkAdapter;
import co.valmera.app.utils.AppConstants;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import sectionlist.SectionsAdapter;

import editmarksmvp.MvpPresenter;
import editmarksmvp.EditMarksView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import javax.inject.Inject;

import helpers.DateUtils2;

/**
 * Lets a tutor set the max marks and optional sections of a test, then enter
 * and upload the marks of the students.
 * <p>
 * The editor (max marks and sections) and the student list are shown in turn.
 */
public class EditTestMarksFragment extends BaseFragment implements EditMarksView,
		StudentMarkAdapter.MarkChangeListener, SectionsAdapter.SectionListener {
	
	public static final String TAG = EditTestMarksFragment.class.getSimpleName();
	
	/**
	 * Contract with the hosting context, which onAttach stores in listener. Both button handlers
	 * return early while isActive() is false.
	 */
	public interface EditMarksListener {
		boolean isActive();
		
		/**
		 * sections is null when the sections checkbox is unchecked, and maxTestMarks is the whole
		 * number typed in et_total_marks.
		 */
		void saveMarks(int testId, ArrayList<TestSections> sections, int maxTestMarks);
		
		/**
		 * notify comes from the overview sheet's SMS checkbox, and marks and deletedIds come from
		 * the student marks adapter.
		 */
		void submitMarks(int testId, int maxMarks, ArrayList<StudentMarks> marks, boolean notify, HashSet<Integer> deletedIds);
	}
	
	/**
	 * The view fields below are assigned by EditTestMarksFragment_ViewBinding during bindViews and
	 * set back to null by its unbind.
	 */
	@BindView(R.id.tv_test_name)
	public TextView tv_test_name;
	
	@BindView(R.id.tv_assignee_name)
	public TextView tv_assignee_name;
	
	@BindView(R.id.tv_test_time)
	public TextView tv_test_time;
	
	@BindView(R.id.tv_test_date)
	public TextView tv_test_date;
	
	@BindView(R.id.ll_online_label)
	public LinearLayout ll_online_label;
	
	@BindView(R.id.ll_offline_label)
	public LinearLayout ll_offline_label;
	
	@BindView(R.id.common_layout_footer)
	public View common_layout_footer;
	
	@BindView(R.id.et_total_marks)
	public EditText et_total_marks;
	
	@BindView(R.id.rv_students_marks)
	public RecyclerView rv_students_marks;
	
	@BindView(R.id.b_upload_marks)
	public Button b_upload_marks;
	
	@BindView(R.id.ll_student_list)
	public LinearLayout ll_student_list; // entire student list layout
	
	/**
	 * Injected in bindViews. initViews hands it the test, and bindTestDetails and the upload paths
	 * read the test back through getTest().
	 */
	@Inject
	public MvpPresenter<EditMarksView> presenter;
	
	/**
	 * Read from the "param_test" argument; its batch test id and online test type are passed to
	 * every loadMarks call.
	 */
	public TestBaseModel testModel;
	
	@BindView(R.id.tv_edit_max_marks)
	public TextView tv_edit_max_marks;
	
	@BindView(R.id.iv_edit_marks)
	public ImageView iv_edit_marks;
	
	@BindView(R.id.cb_enable_sections)
	public CheckBox cb_enable_sections;
	
	@BindView(R.id.tv_no_sections)
	public TextView tv_no_sections;
	
	@BindView(R.id.ll_sections_enabled)
	public View ll_sections_enabled;
	
	@BindView(R.id.rv_sections)
	public RecyclerView rv_sections;
	
	@BindView(R.id.ll_add_section)
	public View ll_add_section;
	
	@BindView(R.id.layout_rv_sections)
	public View layout_rv_sections;
	
	@BindView(R.id.ll_sections_header)
	public View ll_sections_header;
	
	/**
	 * Built in setupRecyclerViews over the argument's sections, or over a new empty list when
	 * those are null.
	 */
	public SectionsAdapter sectionAdapter;
	
	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	public EditMarksListener listener;
	
	public StudentMarkAdapter marksAdapter;
	/**
	 * Snapshot from the "PARAM_TEST_STATS" argument; onStatsLoaded does not replace it, so the
	 * section flag and the counts read later come from this object.
	 */
	public BatchStats batchStats;
	
	/**
	 * The two keys must match the ones initViews reads; both values are stored as Parcelables.
	 */
	public static EditTestMarksFragment newInstance(TestBaseModel testModel, BatchStats batchStats) {
		EditTestMarksFragment frag = new EditTestMarksFragment();
		Bundle args = new Bundle();
		args.putParcelable("param_test", testModel);
		args.putParcelable("PARAM_TEST_STATS", batchStats);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void initViews(View view) {
		// The test goes to the presenter before setupRecyclerViews and bindTestDetails run, since
		// bindTestDetails reads it back through presenter.getTest(). batchStats must also be read
		// before setupRecyclerViews, which uses its students and sections.
		testModel = getArguments().getParcelable("param_test");
		presenter.setTest(testModel);
		batchStats = getArguments().getParcelable("PARAM_TEST_STATS");
		setupRecyclerViews();
		bindTestDetails();
		// A stored max of 0.0 counts as "not set yet": the plain editor opens with 100 filled in,
		// and two sections are prepared in advance. Because of them, checking the sections box
		// later finds a count of 2 and adds none.
		if (batchStats.getMaxMarks() == 0.0) {
			updateEditState(false, false);
			et_total_marks.setText(String.valueOf(100));
			sectionAdapter.addSection();
			sectionAdapter.addSection();
		} else {
			// The cast drops any fraction, so a stored 45.5 is shown as 45. The marks adapter gets
			// the exact max, and it gets sections mode when at least one section exists.
			et_total_marks.setText(String.valueOf((int) batchStats.getMaxMarks()));
			marksAdapter.setMaxMarks(batchStats.getMaxMarks());
			marksAdapter.setSectionsEnabled(batchStats.getTestSections() != null && batchStats.getTestSections().size() >= 1);
			updateEditState(true, true);
		}
		// Toggling the checkbox keeps the editor open and only switches between the plain and
		// sectioned layouts. updateEditState(false, true) calls setChecked(true) on the box, which
		// is already checked at that point, so the listener does not fire again.
		cb_enable_sections.setOnCheckedChangeListener((buttonView, isChecked) -> {
			final boolean EDIT_MODE = false;
			updateEditState(EDIT_MODE, isChecked);
			// Sections are added only when the list is empty, so unchecking and re-checking keeps
			// the sections already entered.
			if (isChecked && sectionAdapter.getItemCount() < 1) {
				sectionAdapter.addSection();
				sectionAdapter.addSection();
			}
		});
	}
	
	@OnClick(R.id.ll_add_section)
	public void onAddSectionClicked() {
		if (sectionAdapter != null) {
			sectionAdapter.addSection();
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast on the next line would fail otherwise, so the mismatch is reported here as soon
		// as the fragment attaches.
		if (!(context instanceof EditMarksListener)) {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
		listener = (EditMarksListener) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_test_edit_marks, container, false);
		// Binding here also injects and attaches the presenter, which initViews and the callbacks
		// use.
		bindViews(view);
		return view;
	}
	
	@Override
	public void onDestroy() {
		if (presenter != null)
			presenter.detachView();
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@OnClick(R.id.b_upload_marks)
	public void onEditMarksDoneClicked() {
		if (!listener.isActive()) {
			return;
		}
		// The button's meaning follows the visible state. With the student list hidden it
		// validates and saves the max marks; otherwise it opens the overview sheet.
		if (isStudentListHidden()) {
			// For example, an empty field gives the "cannot be empty" toast and "0" gives the
			// "greater than zero" toast. "80" with valid sections calls saveMarks(id, sections,
			// 80).
			if (TextUtils.isEmpty(et_total_marks.getText())) {
				showToast(R.string.max_marks_cannot_be_empty_exclamation);
			} else if (Integer.parseInt(et_total_marks.getText().toString()) == 0) {
				showToast(R.string.max_marks_should_be_greater_than_zero);
			} else {
				if (cb_enable_sections.isChecked()) {
					// Sections are sent only when validateSections passes; otherwise a toast asks
					// for every section's name and marks, and nothing is saved.
					if (sectionAdapter.validateSections()) {
						listener.saveMarks(presenter.getTest().getBatchTestId(), sectionAdapter.getSections(), Integer.parseInt(et_total_marks.getText().toString()));
					} else {
						Toast.makeText(requireContext(), R.string.enter_name_marks_of_all_sections, Toast.LENGTH_SHORT).show();
					}
				} else {
					listener.saveMarks(presenter.getTest().getBatchTestId(), null, Integer.parseInt(et_total_marks.getText().toString()));
				}
			}
		} else {
			showOverviewSheet();
		}
	}
    
	/**
	 * Switches to editing the max marks and sections.
	 */
	@OnClick(R.id.ll_edit_marks)
	public void onEditMarksOptionClicked() {
		if (!listener.isActive()) {
			return;
		}
		// Reopens the editor; it is sectioned only when the argument's BatchStats flags sections
		// as TriState YES.
		updateEditState(false, batchStats.getIsSectionsEnabled() == AppConstants.TriState.YES.getValue());
	}

	/**
	 * Shows an error message when the stats could not be fetched.
	 */
	@Override
	public void onFetchError() {
		showToast(R.string.error_fetching_stats_try_again);
	}

	@Override
	public void onLoadingDone() {

	}

	@Override
	public void onUploadStatus(boolean b) {

	}

	@Override
	public void onStatsLoaded(BatchStats stats, boolean update) {
		// An empty student list leaves the adapter as it was; otherwise the update flag is passed
		// through to setStudents.
		if (!stats.getStudents().isEmpty()) {
			marksAdapter.setStudents(stats.getStudents(), update);
		}
	}
	
	@Override
	public void onTestStatsLoaded(StudentTestStatsv2 statsv2) {
	
	}
	
	@Override
	public void onTestLinkLoaded(TestLinkModel.TestLink link, TestBaseModel test) {
	
	}

    @Override
    public void onStudentMarkUpdated(StudentMarks marks, boolean b) {

    }

    /**
	 * True if the students list is currently hidden
	 */
	public final boolean isStudentListHidden() {
		return ll_student_list.getVisibility() == View.GONE;
	}

	@Override
	public void updateTotalMarks() {
		// The sections are summed exactly and only the final total is cut to an int. For example,
		// 10.5 and 20.5 give 31. Null section max marks
		// are skipped.
		double totalSum = 0;
		for (TestSections section : sectionAdapter.getSections()) {
		    if (section.getMaxMarks()!=null) {
                totalSum = totalSum + section.getMaxMarks();
            }
		}
		// et_total_marks is the value that onEditMarksDoneClicked and uploadMarks later parse as
		// the max marks.
		et_total_marks.setText(String.valueOf((int) totalSum));
	}
	
	
	/**
	 * Online tests from the CLP_CMS or TB_CMS sources show a "start - end" range. Other online
	 * tests show only the end time, and offline tests show only the start time. The date line and
	 * the footer are always hidden.
	 */
	public final void bindTestDetails() {
		tv_test_name.setText(presenter.getTest().getTestName());
		tv_assignee_name.setText(getString(R.string.by_person, presenter.getTest().getTutorName()));
		tv_test_date.setVisibility(View.GONE);
		if (presenter.getTest().getTestType() == AppConstants.TestMode.Online.getValue()) {
			if (presenter.getTest().getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue() ||
					presenter.getTest().getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue()) {
				tv_test_time.setText(String.format(Locale.getDefault(), "%s - %s", presenter.formatTime(presenter.getTest().getStartTime()),
						presenter.formatTime(presenter.getTest().getEndTime())));
			} else {
				tv_test_time.setText(getString(R.string.label_ends_at_xs, presenter.formatTime(presenter.getTest().getEndTime())));
			}
			ll_online_label.setVisibility(View.VISIBLE);
			ll_offline_label.setVisibility(View.GONE);
		} else {
			tv_test_time.setText(getString(R.string.label_starts_at_xs, presenter.formatTime(presenter.getTest().getStartTime())));
			ll_offline_label.setVisibility(View.VISIBLE);
			ll_online_label.setVisibility(View.GONE);
		}
		common_layout_footer.setVisibility(View.GONE);
	}
	
	public final void setupRecyclerViews() {
		// The adapter starts with a max of 0.0; initViews then calls setMaxMarks when a stored max
		// exists.
		marksAdapter = new StudentMarkAdapter(requireContext(), batchStats.getStudents(),
				0.0, this, true, Boolean.FALSE);
		rv_students_marks.setHasFixedSize(true);
		rv_students_marks.setLayoutManager(new LinearLayoutManager(requireContext()));
		rv_students_marks.setAdapter(marksAdapter);
		// The first loadMarks call passes true as its first argument, while the paging listener
		// below passes false.
		presenter.loadMarks(true, testModel.getBatchTestId(), null, true, testModel.getOnlineTestType());
		
		sectionAdapter = new SectionsAdapter(requireContext(), batchStats.getTestSections() != null ?
				batchStats.getTestSections(): new ArrayList<>(), true, false, this);
		rv_sections.setLayoutManager(new LinearLayoutManager(requireContext()));
		rv_sections.setAdapter(sectionAdapter);
		// loads the next page once the last item is shown and scrolling stopped
		rv_students_marks.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// getGlobalVisibleRect returns true when any part of the row is on screen.
				boolean isLastItemVisible = false;
				try {
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					if (layoutManager == null) {
						return;
					}
					int currentPosition = layoutManager.findLastVisibleItemPosition();
					View view = layoutManager.findViewByPosition(currentPosition);
					if (view != null) {
						Rect bounds = new Rect();
						isLastItemVisible = view.getGlobalVisibleRect(bounds);
					}
					
					// This turns the index into a count. For example, a last visible index of 19
					// among 20 items gives 20, which equals getItemCount. With no visible row the
					// index is -1 and becomes 0, but view is null, so isLastItemVisible stays
					// false and nothing loads.
					currentPosition = currentPosition + 1;
					if (currentPosition == layoutManager.getItemCount() && newState == RecyclerView.SCROLL_STATE_IDLE && isLastItemVisible) {
						// This skips a request while one is in progress and stops once the
						// presenter reports no more data.
						if (!presenter.isLoading() && presenter.hasMoreData()) {
							presenter.loadMarks(false, testModel.getBatchTestId(), null, true,
									testModel.getOnlineTestType());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public final void bindViews(View view) {
		// Order matters: views are bound first, then the presenter is injected and given this
		// view, then setupUi runs over the bound layout.
		setUnbinder(ButterKnife.bind(this, view));
		getFragmentComponent().inject(this);
		presenter.attachView(this);
		setupUi((ViewGroup) view);
	}
	
	public static void dismissSheet(BottomSheetDialog sheetDialog, View view) {
		sheetDialog.dismiss();
	}
	
	/**
	 * Reuses the attendance overview layout: the titles and labels are switched to test wording,
	 * and the topic views are hidden.
	 */
	public final void showOverviewSheet() {
		BottomSheetDialog sheetDialog = new BottomSheetDialog(requireContext());
		View sheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_attendance_overview, null);
		TextView tv_date = sheetView.findViewById(R.id.tv_bottom_sheet_date);
		TextView tv_overviewTitle = sheetView.findViewById(R.id.tv_overview_title);
		CheckBox cb_send_sms = sheetView.findViewById(R.id.cb_send_sms);
		TextView tv_presentCount = sheetView.findViewById(R.id.tv_num_present);
		TextView tv_absentCount = sheetView.findViewById(R.id.tv_num_absent);
		TextView tv_absent_present_label = sheetView.findViewById(R.id.tv_subtitle_label1);
		TextView tv_present_absent_label = sheetView.findViewById(R.id.tv_subtitle_label2);
		LinearLayout llTopicCoveredLayout = sheetView.findViewById(R.id.ll_topic_covered_main);
		llTopicCoveredLayout.setVisibility(View.GONE);
		tv_overviewTitle.setText(R.string.test_overview);
		tv_absent_present_label.setText(R.string.students_present);
		tv_present_absent_label.setText(R.string.student_absent);
		sheetView.findViewById(R.id.tv_bottom_sheet_topic).setVisibility(View.GONE);

		int presentCount, absentCount;
		// For example, with 30 students in total and 4 entries marked NO, absent is 4 and present
		// is 26.
		if (batchStats.getAppearedStudents() == 0) {
			// no appeared count yet, count the absentees from the entered marks
			int absentCountNewEnt = 0;
			for (StudentMarks marks : marksAdapter.getMarks()) {
				if (marks.getIsPresent() == AppConstants.TriState.NO.getValue()) {
					absentCountNewEnt++;
				}
			}
			absentCount = absentCountNewEnt;
			presentCount = batchStats.getTotalStudents() - absentCountNewEnt;
		} else {
			// For example, with 20 appeared, 3 added in the adapter and 30 in total, present is 23
			// and absent is 7.
			presentCount = batchStats.getAppearedStudents() + marksAdapter.getAddedCount();;
			absentCount = batchStats.getTotalStudents() - presentCount;
		}
		Button btn_save = sheetView.findViewById(R.id.btn_bottom_sheet_save);
		// The sheet shows today's date, formatted with DateUtils2.DATE_PATTERN in the default
		// locale.
		tv_date.setText(new SimpleDateFormat(DateUtils2.DATE_PATTERN, Locale.getDefault()).format(Calendar.getInstance().getTime()));
		tv_presentCount.setText(String.valueOf(presentCount));
		tv_absentCount.setText(String.valueOf(absentCount));
		btn_save.setText(R.string.upload_marks);
		btn_save.setOnClickListener(view -> {
			uploadMarks(cb_send_sms, sheetDialog, view);
		});
		
		ImageView ivClose = sheetView.findViewById(R.id.iv_close);
		sheetDialog.setContentView(sheetView);
		sheetDialog.show();
		ivClose.setOnClickListener(view -> {
			dismissSheet(sheetDialog, view);
		});
		
	}
	
	private void uploadMarks(CheckBox cb_send_sms, BottomSheetDialog sheetDialog, View view) {
		// Max marks are parsed from et_total_marks again at upload time, and the sheet is
		// dismissed right after the host call returns.
		listener.submitMarks(presenter.getTest().getBatchTestId(),
				Integer.parseInt(et_total_marks.getText().toString()),
				marksAdapter.getMarks(),
				cb_send_sms.isChecked(),
				marksAdapter.getDeletedIds());
		sheetDialog.dismiss();
	}
	/**
	 * Shows the student list when wasInEditMode is set, else the max marks editor,
	 * with editable sections when useSections is set.
	 */
	public final void updateEditState(boolean wasInEditMode, boolean useSections) {
		if (wasInEditMode) {
			// Read-only state: the total is locked, and the edit controls are shown. Sections stay
			// visible but cannot be edited, and their header appears only if at least one section
			// exists.
			et_total_marks.setEnabled(false);
			tv_edit_max_marks.setVisibility(View.VISIBLE);
			iv_edit_marks.setVisibility(View.VISIBLE);
			cb_enable_sections.setVisibility(View.GONE);
			tv_no_sections.setVisibility(View.GONE);
			layout_rv_sections.setVisibility(View.VISIBLE);
			if (sectionAdapter.getItemCount() > 0) {
				ll_sections_header.setVisibility(View.VISIBLE);
			} else {
				ll_sections_header.setVisibility(View.GONE);
			}
			ll_add_section.setVisibility(View.GONE);
			ll_student_list.setVisibility(View.VISIBLE);
			rv_students_marks.setVisibility(View.VISIBLE);
			sectionAdapter.setEditable(false);
			b_upload_marks.setText(R.string.upload_marks);
		} else {
			if (useSections) {
				// The total is locked while sections are edited; updateTotalMarks writes the
				// truncated sum of the section max marks into it.
				et_total_marks.setEnabled(false);
				cb_enable_sections.setChecked(true);
				tv_no_sections.setVisibility(View.GONE);
				layout_rv_sections.setVisibility(View.VISIBLE);
				ll_sections_header.setVisibility(View.VISIBLE);
				ll_add_section.setVisibility(View.VISIBLE);
				tv_edit_max_marks.setVisibility(View.GONE);
				iv_edit_marks.setVisibility(View.GONE);
				cb_enable_sections.setVisibility(View.VISIBLE);
				ll_student_list.setVisibility(View.GONE);
				rv_students_marks.setVisibility(View.GONE);
				sectionAdapter.setEditable(true);
				b_upload_marks.setText(R.string.done);
			} else {
				// Plain editor: the total is typed directly, the section list is hidden behind the
				// "no sections" text, and the section adapter is not editable.
				et_total_marks.setEnabled(true);
				tv_edit_max_marks.setVisibility(View.GONE);
				iv_edit_marks.setVisibility(View.GONE);
				cb_enable_sections.setVisibility(View.VISIBLE);
				tv_no_sections.setVisibility(View.VISIBLE);
				layout_rv_sections.setVisibility(View.GONE);
				ll_sections_header.setVisibility(View.VISIBLE);
				ll_add_section.setVisibility(View.GONE);
				ll_student_list.setVisibility(View.GONE);
				rv_students_marks.setVisibility(View.GONE);
				sectionAdapter.setEditable(false);
				b_upload_marks.setText(R.string.done);
			}
		}
	}
}
