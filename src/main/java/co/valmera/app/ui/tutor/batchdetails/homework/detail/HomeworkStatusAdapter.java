/*
 * Shows one row per student, with name, avatar, answer count, status label and a late tag, and
 * reports the tapped student's id through StudentClickListener. Rows are filled from mStudentList.
 * addItems appends a batch and replaceItems swaps in a whole new list, and both redraw every row
 * with notifyDataSetChanged.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.valmera.app.R;
import co.valmera.app.data.model.homework.AssignmentStudentInfoModel;
import co.valmera.app.utils.ImageUtils;

import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.ArrayList;

/**
 * Adapter showing the list of students with their homework submission status
 */
public class HomeworkStatusAdapter extends RecyclerView.Adapter<HomeworkStatusAdapter.ViewHolder> {
    public Context context;
    /**
     * The list passed to the constructor is kept by reference, not copied. addItems and
     * replaceItems therefore change the caller's list too, and the caller's own changes show up in
     * getItemCount.
     */
    public ArrayList<AssignmentStudentInfoModel> mStudentList;
    public LayoutInflater inflater;
    public StudentClickListener listener;

    public HomeworkStatusAdapter(Context context, int assignmentStatus, ArrayList<AssignmentStudentInfoModel> studentsList, StudentClickListener listener) {
        this.context = context;
        this.mStudentList = studentsList;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return mStudentList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new ViewHolder(inflater.inflate(R.layout.item_homework_status, parent, false));
    }

    public void addItems(ArrayList<AssignmentStudentInfoModel> studentsList) {
        mStudentList.addAll(studentsList);
        // notifyDataSetChanged rebinds every row, not only the appended range.
        notifyDataSetChanged();
    }

    public void replaceItems(ArrayList<AssignmentStudentInfoModel> studentsList) {
        mStudentList.clear();
        mStudentList.addAll(studentsList);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AssignmentStudentInfoModel student = mStudentList.get(position);
        ImageUtils.loadImage(holder.iv_dp, student.getImageUrl(), student.getName());
        holder.tv_student_name.setText(student.getName());
        // The answers_counts string is formatted with the student's attachment count.
        holder.tv_attachment_count.setText(context.getString(R.string.answers_counts, student.getAttachments()));

        // A recycled holder keeps the visibility its previous row left behind, so these defaults
        // are set before the per-student branches below.
        holder.tv_attachment_count.setVisibility(View.VISIBLE);
        holder.tv_hw_status.setVisibility(View.VISIBLE);
        holder.cb_hw_status.setVisibility(View.GONE);

        // Only a value of exactly 1 shows the late tag. Any other value hides it.
        if (student.getLate() == 1) {
            holder.tv_late.setVisibility(View.VISIBLE);
        } else {
            holder.tv_late.setVisibility(View.GONE);
        }

        // A new listener is set on each bind and captures this row's student, so a recycled card
        // reports the current student's id rather than an earlier one.
        holder.rl_student_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onStudentSelected(student.getId());
            }
        });
        // When the status is null, the status view is hidden, so a recycled row does not keep what
        // it showed before. statusColor must be a string Color.parseColor accepts, such
        // as "#RRGGBB", or it throws.
        if (student.getStatus() != null) {
            holder.tv_hw_status.setText(student.getStatus());
            ImageUtils.setDrawableColor(holder.tv_hw_status.getBackground(), Color.parseColor(student.getStatusColor()));
        } else {
            holder.tv_hw_status.setText(null);
            holder.tv_hw_status.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views of a single student row
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_student_name)
        public TextView tv_student_name;
        @BindView(R.id.tv_attachment_count)
        public TextView tv_attachment_count;
        @BindView(R.id.tv_hw_status)
        public TextView tv_hw_status;
        @BindView(R.id.tv_late)
        public TextView tv_late;
        @BindView(R.id.cb_hw_status)
        public CheckBox cb_hw_status;
        @BindView(R.id.iv_dp)
        public CircularImageView iv_dp;
        @BindView(R.id.rl_student_card)
        public RelativeLayout rl_student_card;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Implemented by the adapter's owner. It receives the id from the tapped row's
     * AssignmentStudentInfoModel.
     */
    public interface StudentClickListener {
        void onStudentSelected(int mStudentId);
    }
}
