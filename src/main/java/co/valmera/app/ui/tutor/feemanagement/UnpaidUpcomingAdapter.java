/*
 * Shows fee transactions as RecyclerView rows and, when selection is enabled, lets the user mark
 * rows. onBindViewHolder fills each row from its FeeTransaction with the name, the amount with
 * tax, the installment text, and a due date relative to when the adapter was made. It also sets
 * colours for the active and overdue states and shows the footer on the last row. Taps go to
 * ViewHolder.onRootViewClicked. It forwards the transaction to the SelectionListener or, while
 * selectedTransactions is non-empty, toggles the row in that set. The click handler and binding
 * keep that set and each item's isSelected flag in step.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.CommonUtils;
import co.valmera.app.utils.CurrencyFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import base.AnnouncementPresenterBase;
import base.OnlinePayView;

import androidx.core.content.ContextCompat;

public class UnpaidUpcomingAdapter extends RecyclerView.Adapter<UnpaidUpcomingAdapter.ViewHolder> {
    public ArrayList<FeeTransaction> transactions;
    public Context context;
    public boolean overdue, isSelectionEnabled;
    public LayoutInflater inflater;
    /**
     * Captured once in the constructor, so relative due dates are measured against the time the
     * adapter was built and do not move while it is in use.
     */
    public long referenceTime;
    public SelectionListener listener;
    public SimpleDateFormat dateFormat;
    /**
     * Rows the user has chosen, with membership decided by FeeTransaction's equals and hashCode.
     * While it is non-empty, a tap toggles selection instead of opening the transaction.
     */
    public HashSet<FeeTransaction> selectedTransactions;
    public AnnouncementPresenterBase<? extends OnlinePayView> taxProvider;

    public UnpaidUpcomingAdapter(Context context, ArrayList<FeeTransaction> mTransactions, SelectionListener listener,
                                 boolean overdue, boolean isSelectionEnabled,
                                 AnnouncementPresenterBase<? extends OnlinePayView> taxProvider) {
        this.context = context;
        this.overdue = overdue;
        // The caller's list is kept, not copied, so addTransactions and clearTransactions change
        // that same list.
        this.transactions = mTransactions;
        this.inflater = LayoutInflater.from(context);
        referenceTime = System.currentTimeMillis();
        this.listener = listener;
        // The 'Z' is a quoted literal rather than a zone pattern, so the GMT zone set next is what
        // makes parsed due dates read as UTC.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.taxProvider = taxProvider;
        this.isSelectionEnabled = isSelectionEnabled;
        selectedTransactions = new HashSet<>();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_unpaid, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeeTransaction transaction = transactions.get(position);
        // A row is highlighted only when selection is enabled, the set is non-empty and the item's
        // flag is set. Every other case paints it white and clears the flag, so flags left on
        // after clearSelection are dropped on the next bind.
        if (isSelectionEnabled && selectedTransactions.size() > 0 && transaction.isSelected()) {
            holder.root_view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryWith10Alpha));
        } else {
            holder.root_view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            transaction.setIsSelected(false);
        }
        if (isSelectionEnabled) {
            holder.tv_name.setText(transaction.getTransactionName());
        } else
            holder.tv_name.setText(transaction.getStudent().getName());

        double amount;
        // In selection mode each transaction's own tax value is applied; otherwise every row uses
        // the single tax value from taxProvider.
        if (isSelectionEnabled) {
            amount = CommonUtils.getAmountWithTax(transaction.getDiscountedAmount(),
                    transaction.getTaxType(), transaction.getTaxValue());
        } else {
            amount = CommonUtils.getAmountWithTax(transaction.getDiscountedAmount(),
                    transaction.getTaxType(), taxProvider.getTaxValue());
        }

        holder.tv_amount.setText(CurrencyFormatter.Companion.getInstance().format(String.valueOf(amount)));

        if (isSelectionEnabled) {
            holder.tv_installment.setText(String.format(Locale.getDefault(), context.getString(R.string.installment_number),
                    transaction.getInstalmentNumber()));
        } else {
            holder.tv_installment.setText(String.format(Locale.getDefault(), context.getString(R.string.installment_name_number),
                    transaction.getTransactionName(), transaction.getInstalmentNumber()));
        }

        if (transaction.getIsActive() == AppConstants.TriState.YES.getValue()) {
            holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else {
            holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
            holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
        }

        if (overdue) {
            holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.red3));
        } else {
            holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
        }
        if (transaction.getIsActive() == AppConstants.TriState.YES.getValue()) {
            try {
                // DAY_IN_MILLIS makes the text count whole days, so a due date two days after
                // referenceTime reads like "In 2 days" rather than a count of hours.
                holder.tv_date.setText(DateUtils.getRelativeTimeSpanString(dateFormat.parse(transaction.getDueDate()).getTime(), referenceTime, DateUtils.DAY_IN_MILLIS));
            } catch (ParseException e) {
                e.printStackTrace();
                // The text is cleared so a recycled row does not keep the date of the transaction
                // it showed before.
                holder.tv_date.setText(null);
            }
        } else {
            holder.tv_date.setText(AppConstants.ActiveStatus.INACTIVE.getName().concat(context.getString(R.string.Instalment)));
        }

        // Both views are set in each branch because recycled holders move between positions; only
        // the last row shows the footer.
        if (position == transactions.size() - 1) {
            holder.v_divider.setVisibility(View.GONE);
            holder.common_layout_footer.setVisibility(View.VISIBLE);
        } else {
            holder.v_divider.setVisibility(View.VISIBLE);
            holder.common_layout_footer.setVisibility(View.GONE);
        }

        if (transaction.getEzEMIActive() == AppConstants.TriState.YES.getValue()) {
            holder.llEzCreditAvailable.setVisibility(View.VISIBLE);
        } else {
            holder.llEzCreditAvailable.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Appends to the shared list and redraws every row; the selection set is left untouched.
     */
    public void addTransactions(ArrayList<FeeTransaction> transactions) {
        this.transactions.addAll(transactions);
        notifyDataSetChanged();
    }

    public void clearTransactions() {
        transactions.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears only the set, with no redraw and no listener call; item flags are reset as their rows
     * are next bound.
     */
    public void clearSelection() {
        this.selectedTransactions.clear();
    }

    /**
     * The returned list is new, so callers can change it without touching the set, and its order
     * follows HashSet iteration rather than display order.
     */
    public ArrayList<FeeTransaction> getSelectedItems() {
        return new ArrayList<>(selectedTransactions);
    }

    public interface SelectionListener {
        void onTransactionClicked(FeeTransaction feeTransaction);

        void onSelectionChanged(boolean isSelectionEnabled);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_name)
        public TextView tv_name;
        @BindView(R.id.tv_amount)
        public TextView tv_amount;
        @BindView(R.id.tv_installment)
        public TextView tv_installment;
        @BindView(R.id.tv_date)
        public TextView tv_date;
        @BindView(R.id.root_view)
        public LinearLayout root_view;
        @BindView(R.id.v_divider)
        public View v_divider;
        @BindView(R.id.common_layout_footer)
        public View common_layout_footer;
        @BindView(R.id.llEzCreditAvailable)
        public LinearLayout llEzCreditAvailable;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.root_view)
        public void onRootViewClicked() {

            // With nothing selected, the tap is a plain click sent to the listener. A holder with
            // no adapter position, which is NO_POSITION, is ignored in both branches.
            if (selectedTransactions.size() == 0) {
                int clickedPos = getAdapterPosition();
                if (listener != null && clickedPos != RecyclerView.NO_POSITION) {
                    listener.onTransactionClicked(transactions.get(clickedPos));
                }
            } else {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Inactive transactions cannot be toggled. For active ones, the flag and the set
                // change together, and only this row is rebound.
                if (transactions.get(pos).getIsActive() == AppConstants.TriState.YES.getValue()) {
                    if (transactions.get(pos).isSelected()) {
                        transactions.get(pos).setIsSelected(false);
                        selectedTransactions.remove(transactions.get(pos));
                    } else {
                        transactions.get(pos).setIsSelected(true);
                        selectedTransactions.add(transactions.get(pos));
                    }
                    notifyItemChanged(pos);
                }
                // This fires only when a toggle has just emptied the set, telling the listener
                // that selection has ended; adding a row never calls onSelectionChanged here.
                if (selectedTransactions.size() == 0) {
                    if (listener != null) {
                        listener.onSelectionChanged(false);
                    }
                }
            }

        }
    }
}
