/*
 * Shows one saved announcement read-only, with its text, time and author details and its
 * attachments, and lets a permitted tutor edit or delete it. onCreate requires a notice item and
 * either a batch code (batch mode) or the online-course flag, and otherwise finishes at once. It
 * then injects the presenter, binds the views and builds both dialogs, which the menu shows later.
 * In online-course mode edits go through an inline text dialog and the presenter. In batch mode
 * they open CreateMessageActivity after the premium and co-owner checks. The presenter's delete
 * and edit callbacks return the notice item with result 768 or 767.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.valmera.app.R;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.notices.history.NoticeHistoryItem;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog;
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog;
import co.valmera.app.ui.tutor.composemessage.AttachmentsAdapter;
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;
import co.valmera.app.utils.AppConstants;

import announcement.AnnouncementPresenter;
import announcement.AnnouncementView;

import listeners.ConfirmDialogListener;
import listeners.InputDialogListener;

import javax.inject.Inject;

public class AnnouncementPreviewActivity extends BaseActivity implements AnnouncementView {

    @Inject
    public AnnouncementPresenter<AnnouncementView> presenter;

    @BindView(R.id.rv_attachments)
    public RecyclerView rv_attachments;

    @BindView(R.id.tv_no_attachments)
    public TextView tv_no_attachments;

    @BindView(R.id.ll_item_announcement)
    public LinearLayout ll_item_announcement;

    @BindView(R.id.tv_announcement_text)
    public TextView tv_announcement_text;

    @BindView(R.id.tv_announcement_details)
    public TextView tv_announcement_details;

    @BindView(R.id.ll_attachment_status)
    public LinearLayout ll_attachment_status;

    @BindView(R.id.common_layout_footer)
    public View common_layout_footer;

    /**
     * Set once from the intent; it is the object returned to the caller and is updated in place
     * after an edit.
     */
    public NoticeHistoryItem noticeItem;
    public String batchName, batchCode;
    public AttachmentsAdapter attachmentsAdapter;
    public CommonMessageDialog messageDialog;
    public int batchId;
    public CommonInputDialog inputDialog;
    /**
     * Both are -1 when the extras are absent or in online-course mode, and -1 owner id turns off
     * the premium gate and passes hasEditPermission.
     */
    public int batchOwnerId, batchOwnerProStatus;
    /**
     * Defaults to YES and is only overwritten from the notice in online-course mode, so in batch
     * mode the menu depends on the other checks alone.
     */
    public int editableFlag = AppConstants.TriState.YES.getValue();
    /**
     * Stays -1 in batch mode, which also makes onCreateOptionsMenu skip the creator check.
     */
    public int courseId = -1;
    public boolean isOnlineCourse = false;
    /**
     * Null makes hasEditPermission return true.
     */
    public BatchCoownerSettings coownerSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_history_preview);

        // Finishing here happens before injection, so presenter is still null when onDestroy runs.
        if (getIntent() == null || getIntent().getParcelableExtra("param_notice_item") == null) {
            finish();
            return;
        }
        noticeItem = getIntent().getParcelableExtra("param_notice_item");
        // The presence of a batch code selects batch mode even if the online-course flag is also
        // set.
        if (getIntent().getStringExtra("PARAM_BATCH_CODE") != null) {
            batchName = getIntent().getStringExtra("PARAM_BATCH_NAME");
            batchCode = getIntent().getStringExtra("PARAM_BATCH_CODE");
            batchId = getIntent().getIntExtra("PARAM_BATCH_ID", -1);
            batchOwnerId = getIntent().getIntExtra("PARAM_BATCH_OWNER_ID", -1);
            batchOwnerProStatus = getIntent().getIntExtra("PARAM_BATCH_OWNER_PRO_STATUS", -1);
            coownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
        } else if (getIntent().getBooleanExtra("PARAM_IS_ONLINE_COURSE", false)) {
            courseId = getIntent().getIntExtra("PARAM_COURSE_ID", -1);
            // This is always true here, because the branch was entered on the same extra.
            isOnlineCourse = getIntent().getBooleanExtra("PARAM_IS_ONLINE_COURSE", false);
            editableFlag = noticeItem.getIsEditable();
        } else {
            finish();
            return;
        }
        // Must run before initViews, since that uses the presenter and the bound views.
        injectDependencies();
        initViews();
    }

    @Override
    public String getScreenTitle() {
        // In batch mode the title is the batch code, which may be null if its extra was absent.
        return (isOnlineCourse) ? "Online Course " + courseId : batchCode;
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        setUnbinder(ButterKnife.bind(this));
        presenter.onAttach(this);
    }

    public final void initViews() {
        setupToolbar();
        ViewCompat.setNestedScrollingEnabled(ll_item_announcement, false);
        ViewCompat.setNestedScrollingEnabled(rv_attachments, false);

        populateDetails();

        // Requires getAttachments() to be non-null; an empty list shows the placeholder text
        // instead of the list.
        if (noticeItem.getAttachments().size() > 0) {
            setupAttachments();
            tv_no_attachments.setVisibility(View.GONE);
        } else {
            tv_no_attachments.setVisibility(View.VISIBLE);
        }

        // These two calls only build the dialogs with their listeners; the menu handlers show them
        // later.
        showDeleteDialog();
        showEditDialog();
        // The result is ignored here; the call only shows the upgrade sheet or the expiry message
        // as soon as the screen opens.
        canProceedWithPremium();
    }

    /**
     * Blocks only a tutor in batch mode with a known owner whose pro status is NO. Example:
     * batchOwnerProStatus -1, from a missing extra, is not NO, so the method returns true. When it
     * blocks, the owner sees the upgrade sheet and anyone else sees a message, and false is
     * returned.
     */
    public final boolean canProceedWithPremium() {
        if (presenter.isTutor() &&
                batchOwnerId != -1 &&
                !isOnlineCourse &&
                batchOwnerProStatus == AppConstants.TriState.NO.getValue()) {
            boolean isOwner = presenter.isBatchOwner(batchOwnerId);
            if (isOwner) {
                new UpgradeProTutorFragment().show(getSupportFragmentManager(), UpgradeProTutorFragment.TAG);
            } else {
                showMessage(R.string.premium_expired_purchase_again, false);
            }
            return false;
        }
        return true;
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(co.valmera.cryst.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // When the org settings report build type 6 for an online course, notice wording is used
        // in place of announcement wording, as in the dialog and toast texts below.
        if ((isOnlineCourse && presenter.getOrgSettings() != null)) {
            if (presenter.getOrgSettings().getBuildType() == 6)
                getSupportActionBar().setTitle(R.string.notice_details);
            else
                getSupportActionBar().setTitle(R.string.announcement_details);
        } else
            getSupportActionBar().setTitle(R.string.announcement_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupAttachments() {
        rv_attachments.setHasFixedSize(true);
        rv_attachments.setLayoutManager(new LinearLayoutManager(this));
        // The two false flags are passed to AttachmentsAdapter unchanged, and the presenter is
        // given to it as well.
        attachmentsAdapter = new AttachmentsAdapter(this, noticeItem.getAttachments(), presenter, false, false);
        rv_attachments.setAdapter(attachmentsAdapter);
    }

    public final void populateDetails() {
        tv_announcement_text.setText(noticeItem.getDescription());
        tv_announcement_details.setText(presenter.formatAnnouncementDetails(noticeItem.getTime(), noticeItem.getTutorName()));

        if (noticeItem.getAttachments().size() > 0) {
            ll_attachment_status.setVisibility(View.VISIBLE);
        } else {
            ll_attachment_status.setVisibility(View.GONE);
        }
        // The footer is hidden in every case.
        common_layout_footer.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Example: in batch mode courseId is -1, so a tutor sees edit and delete even on another
        // tutor's announcement, and hasEditPermission decides later.
        if (presenter.isTutor() && editableFlag == AppConstants.TriState.YES.getValue()
                && (presenter.getCurrentUser().getId() == noticeItem.getCreatedByUser() || courseId == -1)) {
            menuInflater.inflate(R.menu.menu_edit_delete, menu);
        }
        return true;
    }

    public final void showDeleteDialog() {
        String deleteMessage = getString(R.string.delete_announcement);
        if (isOnlineCourse && presenter.getOrgSettings() != null) {
            if (presenter.getOrgSettings().getBuildType() == 6)
                deleteMessage = getString(R.string.delete_notice);
        }
        // Built once per screen and reused each time delete is chosen from the menu.
        messageDialog = CommonMessageDialog.newInstance(getString(R.string.cancel),
                getString(R.string.delete), deleteMessage,
                getString(R.string.are_you_sure_delete_notice));
        messageDialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onPositiveClick() {
                showLoading();
                // Results arrive through onAnnouncementDeleted, which closes the screen.
                presenter.deleteAnnouncement(noticeItem.getId());
            }

            @Override
            public void onNegativeClick() {
                messageDialog.dismiss();
            }
        });
    }

    @Override
    public void onAnnouncementDeleted() {
        if (isOnlineCourse && presenter.getOrgSettings() != null) {
            if (presenter.getOrgSettings().getBuildType() == 6)
                showToast(getString(R.string.notice_deleted));
            else
                showToast(getString(R.string.announcement_deleted));
        } else
            showToast(getString(R.string.announcement_deleted));
        finishWithResult(true);
    }

    public final void showEditDialog() {
        String editTitle = getString(R.string.edit_announcement);
        if (isOnlineCourse && presenter.getOrgSettings() != null) {
            if (presenter.getOrgSettings().getBuildType() == 6)
                editTitle = getString(R.string.edit_notice);
        }
        // The input starts with the current description, and true is passed through to the dialog.
        inputDialog = CommonInputDialog.newInstance(editTitle,
                getString(R.string.cancel), getString(R.string.done), getString(R.string.enter_your_message), true,
                noticeItem.getDescription());
        inputDialog.setListener(new InputDialogListener() {
            @Override
            public void onPositiveClick(String message) {
                // An empty message only shows a toast and sends no request, but the dialog is
                // still dismissed below.
                if (TextUtils.isEmpty(message)) {
                    showToast(getString(R.string.empty_announcement_desc));
                } else {
                    showLoading();
                    presenter.editAnnouncement(courseId, noticeItem.getId(), message, noticeItem.getAttachments());
                }
                inputDialog.dismiss();
            }

            @Override
            public void onNegativeClick(String message) {
                // Resets the text so the next opening shows the stored description instead of the
                // discarded edit.
                inputDialog.setInputText(noticeItem.getDescription());
                inputDialog.dismiss();
            }
        });
    }

    @Override
    public void onAnnouncementEdited(String message) {
        if (isOnlineCourse && presenter.getOrgSettings() != null) {
            if (presenter.getOrgSettings().getBuildType() == 6)
                showToast(getString(R.string.notice_edited));
            else
                showToast(getString(R.string.announcement_edited));
        } else
            showToast(getString(R.string.announcement_edited));
        // The local copy is updated before it is returned, so the caller receives the edited text.
        noticeItem.setDescription(message);
        finishWithResult(false);
    }

    /**
     * The caller tells the cases apart by the code: 768 after a delete, 767 after an edit, both
     * carrying the notice item.
     */
    public final void finishWithResult(boolean isDeleted) {
        Intent intent = new Intent();
        intent.putExtra("param_notice_item", noticeItem);
        if (isDeleted)
            setResult(768, intent);
        else
            setResult(767, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.option_edit) {
            // The online-course edit skips the premium and co-owner checks and uses the inline
            // dialog.
            if (isOnlineCourse) inputDialog.show(getSupportFragmentManager(), CommonInputDialog.TAG);
            else {
                if (canProceedWithPremium()) {
                    if (hasEditPermission()) {
                        if (noticeItem != null) {
                            Intent intent = new Intent(this, CreateMessageActivity.class);
                            intent.putExtra("PARAM_BATCH_CODE", batchCode);
                            intent.putExtra("PARAM_BATCH_ID", batchId);
                            intent.putExtra("param_message_type", "type_announcement_edit");
                            intent.putExtra("PARAM_NOTICE", noticeItem);
                            intent.putExtra("PARAM_BATCH_NAME", batchName);
                            // This screen finishes right after starting the editor, passing the
                            // batch data and the notice.
                            startActivityForResult(intent, 555);
                            finish();
                        }
                    } else showMessage(R.string.faculty_access_error);
                }
            }
            return true;
        }
        if (item.getItemId() == R.id.option_delete) {
            // Delete applies the same premium and permission checks in both modes.
            if (canProceedWithPremium()) {
                if (hasEditPermission()) {
                    messageDialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
                } else showMessage(R.string.faculty_access_error);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when not in batch mode, when no co-owner settings were passed, for the owner, or when
     * co-owners have announcement permission YES; the null check comes first so
     * getAnnouncementPermission is only reached on non-null settings.
     */
    public final boolean hasEditPermission() {
        return (batchOwnerId == -1 || coownerSettings == null || presenter.isBatchOwner(batchOwnerId) ||
                coownerSettings.getAnnouncementPermission() == AppConstants.TriState.YES.getValue());
    }

    @Override
    public void onDestroy() {
        // presenter is null when onCreate finished before injection.
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }
}
