/*
 * Shows enquiries in a RecyclerView and forwards row actions to an EnquiryActionListener. Each row
 * shows a name, a selection circle, the assignee, a status badge and details of the most recent
 * follow-up. Selection is stored on each Enquiry through setSelected and isSelected. The holder's
 * click handlers read and change the shared enquiries list through the static accessors, and
 * updateEnquiries and setAllSelected rewrite the flags before a full refresh. A caller can set
 * selectedEnquiryId to have an enquiry opened the first time its row is bound.
 */
package co.valmera.app.ui.tutor.enquiry.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.R;
import co.valmera.app.data.model.enquiry.Enquiry;
import co.valmera.app.data.model.enquiry.EnquiryFollowup;
import co.valmera.app.data.model.enquiry.EnquiryStatus;

import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.ArrayList;
import java.util.Locale;

import ne.DateFormatter;
import ne.DateHelper;

import u5.BaseViewHolder;

public class EnquiriesAdapter extends RecyclerView.Adapter<EnquiriesAdapter.EnquiriesViewHolder> {
    /**
     * Backing list, kept by reference from the constructor; updateEnquiries clears and refills
     * this same instance, so the caller's list changes with it.
     */
    public ArrayList<Enquiry> enquiries;
    public EnquiryActionListener listener;
    public Context context;
    public DateHelper<DateFormatter> dateHelper;
    /**
     * Id of an enquiry to open when its row is bound. Zero or a negative value means none, and it
     * goes back to 0 after firing once.
     */
    public int selectedEnquiryId = 0;

    public EnquiriesAdapter(Context context, ArrayList<Enquiry> enquiries, DateHelper<DateFormatter> dateHelper) {
        this.context = context;
        this.enquiries = enquiries;
        this.dateHelper = dateHelper;
    }

    @Override
    public EnquiriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_enquiry_list, parent, false);
        return new EnquiriesViewHolder(context, view);
    }

    /**
     * A value of 1 selects every loaded enquiry and any other value clears them all; for example,
     * setAllSelected(0) unselects everything.
     */
    public void setAllSelected(int value) {
        for (Enquiry enquiry : this.enquiries) {
            enquiry.setSelected(value == 1);
        }
        notifyDataSetChanged();
    }

    /**
     * Refills the list and lets choices made for single enquiries override the bulk flag.
     * selectedEnquiries is checked before removedEnquiries, so an id found in both ends up
     * selected. For example, with value 1 and id 7 only in removedEnquiries, id 7 ends up
     * unselected and every other enquiry selected.
     */
    public void updateEnquiries(ArrayList<Enquiry> enquiries, int value, ArrayList<Enquiry> selectedEnquiries, ArrayList<Enquiry> removedEnquiries) {
        this.enquiries.clear();
        for (Enquiry enquiry : enquiries) {
            if (containsEnquiry(enquiry, selectedEnquiries)) {
                enquiry.setSelected(true);
            } else if (containsEnquiry(enquiry, removedEnquiries)) {
                enquiry.setSelected(false);
            } else {
                enquiry.setSelected(value == 1);
            }
            this.enquiries.add(enquiry);
        }
        notifyDataSetChanged();
    }

    /**
     * Matches on id rather than object identity, so freshly loaded objects still match earlier
     * picks; an empty list returns false.
     */
    public final boolean containsEnquiry(Enquiry enquiry, ArrayList<Enquiry> enquiries) {
        for (Enquiry ele : enquiries) {
            if (ele.getId() == enquiry.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static accessors through which the inner holder reaches the adapter's listener and list.
     */
    public static EnquiryActionListener getListener(EnquiriesAdapter adapter) {
        return adapter.listener;
    }

    public void setListener(EnquiryActionListener listener) {
        this.listener = listener;
    }

    public static ArrayList<Enquiry> getEnquiries(EnquiriesAdapter adapter) {
        return adapter.enquiries;
    }

    @Override
    public void onBindViewHolder(EnquiriesViewHolder holder, int position) {

        Enquiry enquiry = enquiries.get(position);
        holder.tv_name.setText(enquiry.getName());
        // A filled green circle marks a selected row and a gray-outlined circle an unselected one.
        if (enquiry.isSelected()) {
            holder.ivSelected.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.shape_circle_filled_green));
        } else {
            holder.ivSelected.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.shape_circle_filled_white_gray_outline));
        }

        // The assignee line shows only when a lead name is present; otherwise it is removed from
        // the layout.
        if (!TextUtils.isEmpty(enquiry.getAssignedLeadName())) {
            holder.tv_subject.setVisibility(View.VISIBLE);
            holder.tv_subject.setText(String.format(Locale.getDefault(), holder.itemView.getContext().getString(R.string.assigned_to_someone), enquiry.getAssignedLeadName()));
        } else {
            holder.tv_subject.setVisibility(View.GONE);
        }

        // The status badge, its label and the divider show only when the status resolves to an
        // EnquiryStatus with a name. Color.parseColor throws IllegalArgumentException for a colour
        // code it cannot parse.
        EnquiryStatus currentEnquiryStatus = EnquiryStatus.valueOfStatusValue(enquiry.getStatus(), context);
        if (currentEnquiryStatus != null && !TextUtils.isEmpty(currentEnquiryStatus.getName())) {
            holder.tv_enquiry_status.setText(currentEnquiryStatus.getName());
            holder.civ_enquiry_status.setColorFilter(Color.parseColor(currentEnquiryStatus.getColorCode()));
            holder.civ_enquiry_status.setVisibility(View.VISIBLE);
            holder.tv_enquiry_status.setVisibility(View.VISIBLE);
            holder.v_enquiry_divider.setVisibility(View.VISIBLE);
        } else {
            holder.civ_enquiry_status.setVisibility(View.GONE);
            holder.tv_enquiry_status.setVisibility(View.GONE);
            holder.v_enquiry_divider.setVisibility(View.GONE);
        }
        // Follow-up details show only when the recent follow-up status equals "created" exactly,
        // compared case-sensitively; otherwise the type, update action and date are all hidden.
        if (enquiry.getRecentFollowUpStatus() != null && enquiry.getRecentFollowUpStatus().equals("created")) {

            holder.tv_followup_type.setVisibility(View.VISIBLE);
            holder.tv_followup_status_update.setVisibility(View.VISIBLE);
            holder.tv_date_time.setVisibility(View.VISIBLE);
            if (enquiry.getRecentFollowUpType() != null) {
                EnquiryFollowup currentEnquiryFollowupType = EnquiryFollowup.valueOfFollowupValue(enquiry.getRecentFollowUpType(), context);
                holder.tv_followup_type.setVisibility(View.VISIBLE);
                // This shows v_enquiry_divider again even if the status block above hid it.
                holder.v_enquiry_divider.setVisibility(View.VISIBLE);
                if (currentEnquiryFollowupType != null) {
                    holder.tv_followup_type.setText(currentEnquiryFollowupType.getName());
                } else {
                    // An unmatched type code falls back to its raw text in upper case; for
                    // example, "call" would show as "CALL".
                    holder.tv_followup_type.setText(enquiry.getRecentFollowUpType().toUpperCase());
                }
            } else {
                holder.v_enquiry_divider.setVisibility(View.GONE);
                holder.tv_followup_type.setVisibility(View.GONE);
                holder.tv_followup_type.setText("");
            }

            if (enquiry.getRecentFollowUpTime() != null) {
                // When dateHelper accepts the time in this UTC timestamp pattern, the update
                // action is shown in place of the date. Otherwise the date view shows formatDate's
                // output for the same pattern.
                if (dateHelper.isValidDate(enquiry.getRecentFollowUpTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")) {
                    holder.tv_followup_status_update.setVisibility(View.VISIBLE);
                    holder.tv_date_time.setVisibility(View.GONE);
                } else {
                    holder.tv_followup_status_update.setVisibility(View.GONE);
                    holder.tv_date_time.setVisibility(View.VISIBLE);
                    holder.tv_date_time.setText(dateHelper.formatDate(enquiry.getRecentFollowUpTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                }
            } else {
                // With no follow-up time, the date view stays visible but empty and so keeps its
                // space in the row.
                holder.tv_followup_status_update.setVisibility(View.GONE);
                holder.tv_date_time.setVisibility(View.VISIBLE);
                holder.tv_date_time.setText("");
            }
        } else {
            holder.tv_followup_type.setVisibility(View.GONE);
            holder.tv_followup_status_update.setVisibility(View.GONE);
            holder.tv_date_time.setVisibility(View.GONE);
        }

        // The last row swaps its inner divider for the footer; with 5 items, only position 4 shows
        // the footer.
        if (position == enquiries.size() - 1) {
            holder.view_divider.setVisibility(View.GONE);
            holder.common_layout_footer.setVisibility(View.VISIBLE);
        } else {
            holder.view_divider.setVisibility(View.VISIBLE);
            holder.common_layout_footer.setVisibility(View.GONE);
        }

        // Opens the enquiry requested by id as soon as it is bound
        if (selectedEnquiryId > 0 && selectedEnquiryId == enquiry.getId()) {
            // The id is cleared before the listener runs, so later binds of this row, including
            // any rebind the listener causes, do not open it again.
            selectedEnquiryId = 0;
            if (listener != null) {
                listener.onEnquiryClicked2(enquiry);
            }
        }
    }

    @Override
    public int getItemCount() {
        return enquiries.size();
    }

    /**
     * An empty list counts as not all selected, so a select-all state stays off when there are no
     * rows.
     */
    public boolean areAllSelected() {
        if (enquiries.size() == 0)
            return false;

        for (Enquiry enquiry : enquiries) {
            if (!enquiry.isSelected())
                return false;
        }
        return true;
    }

    /**
     * Opens at once from the loaded list instead of waiting for a bind. The loop does not stop at
     * a match, so every enquiry with the id reaches the listener; with no match or no listener
     * nothing happens.
     */
    public void openEnquiryById(int specialUserId) {
        if (enquiries != null) {
            for (Enquiry enquiry : enquiries) {
                if (enquiry.getId() == specialUserId) {
                    if (listener != null) {
                        listener.onEnquiryClicked2(enquiry);
                    }
                }
            }
        }
    }

    public class EnquiriesViewHolder extends BaseViewHolder {
        @BindView(R.id.tv_name)
        public TextView tv_name;
        @BindView(R.id.tv_enquiry_status)
        public TextView tv_enquiry_status;
        @BindView(R.id.civ_enquiry_status)
        public CircularImageView civ_enquiry_status;
        @BindView(R.id.tv_subject)
        public TextView tv_subject;
        @BindView(R.id.tv_followup_status_update)
        public TextView tv_followup_status_update;
        @BindView(R.id.tv_date_time)
        public TextView tv_date_time;
        @BindView(R.id.tv_followup_type)
        public TextView tv_followup_type;
        @BindView(R.id.view_divider)
        public View view_divider;
        @BindView(R.id.common_layout_footer)
        public View common_layout_footer;
        @BindView(R.id.tv_view_batches)
        public TextView tv_view_batches;
        @BindView(R.id.rl_selected)
        public RelativeLayout rl_selected;
        @BindView(R.id.iv_selected)
        public ImageView ivSelected;
        @BindView(R.id.v_enquiry_divider)
        public View v_enquiry_divider;

        public EnquiriesViewHolder(Context context, View itemView) {
            super(context, itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.rl_selected)
        public void onSelectionClicked() {
            // getAdapterPosition returns -1 while the row is being removed or waits for layout, so
            // the guard keeps that value from being used as an index. The handler flips the
            // model's flag, reports the new state, then rebinds only this row to redraw the
            // circle.
            if (getListener(EnquiriesAdapter.this) != null && getAdapterPosition() != -1 && getEnquiries(EnquiriesAdapter.this).get(getAdapterPosition()) != null) {
                getEnquiries(EnquiriesAdapter.this).get(getAdapterPosition()).setSelected(!getEnquiries(EnquiriesAdapter.this).get(getAdapterPosition()).isSelected());
                getListener(EnquiriesAdapter.this).onSelectionChanged(getEnquiries(EnquiriesAdapter.this).get(getAdapterPosition()), getEnquiries(EnquiriesAdapter.this).get(getAdapterPosition()).isSelected());
                notifyItemChanged(getAdapterPosition());
            }
        }

        @OnClick(R.id.ll_item)
        public void onEnquiryClicked() {
            // The position is read once, so the check and the lookup use the same index.
            int pos = getAdapterPosition();
            if (getListener(EnquiriesAdapter.this) != null && pos != -1 && getEnquiries(EnquiriesAdapter.this).get(pos) != null) {
                getListener(EnquiriesAdapter.this).onEnquiryClicked2(getEnquiries(EnquiriesAdapter.this).get(pos));
            }
        }

        @OnClick(R.id.tv_followup_status_update)
        public void onUpdateFollowupStatusClicked() {
            int pos = getAdapterPosition();
            if (getListener(EnquiriesAdapter.this) != null && pos != -1 && getEnquiries(EnquiriesAdapter.this).get(pos) != null) {
                getListener(EnquiriesAdapter.this).onUpdateFollowupStatus(getEnquiries(EnquiriesAdapter.this).get(pos));
            }
        }

        @OnClick(R.id.tv_view_batches)
        public void onViewBatchesClicked() {
            if (getListener(EnquiriesAdapter.this) != null && getAdapterPosition() != -1 && getEnquiries(EnquiriesAdapter.this).get(getAdapterPosition()) != null) {
                // Only the enquiry's batch data string is handed on, not the enquiry itself.
                getListener(EnquiriesAdapter.this).onViewBatches(getEnquiries(EnquiriesAdapter.this).get(getAdapterPosition()).getBatchData());
            }
        }
    }
    /**
     * Implemented by the screen that hosts the list; each method matches one row action.
     */
    public interface EnquiryActionListener {
        void onUpdateFollowupStatus(Enquiry enquiry);

        void onViewBatches(String batchData);

        void onSelectionChanged(Enquiry enquiry, boolean selected);

        void onEnquiryClicked2(Enquiry enquiry);
    }
}
