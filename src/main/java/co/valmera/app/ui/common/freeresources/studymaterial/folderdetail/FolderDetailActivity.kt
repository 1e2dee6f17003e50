/*
 * Shows one study-material folder's attachments in two lists, media and documents, and lets a
 * tutor who can manage resources add, remove, rename or delete. The folder id, name and tags
 * arrive as intent extras, and the injected presenter loads the folder and calls back
 * onFolderDetailFetched, which sorts the attachments by format into the two adapters. Adding a
 * file runs from the bottom sheet to a permission request, then the picker, onActivityResult, a
 * FileUploadTask and presenter.addAttachment. The update callbacks refetch the folder. Injection
 * must come before view setup, because setup asks the presenter about the user's rights.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.folderdetail

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.freeresources.FolderDetailModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.tutor.composemessage.AttachmentsAdapter
import co.valmera.app.utils.CommonUtils
import co.valmera.app.utils.FileUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.FolderDetailBinding
import listeners.ConfirmDialogListener
import listeners.FileUploadListener
import java.io.File
import javax.inject.Inject
import androidx.core.view.ViewCompat
import mvp.FolderDetailPresenter
import mvp.FolderDetailView
import helpers.ActivityUtils
import helpers.FileUploadTask
import picker.PickerBuilder
import sorting.SortType
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity

class FolderDetailActivity : BaseActivity(), FolderDetailView {

    /**
     * Both adapters get the same presenter and rights flag and differ only in the list they are
     * given; they stay null until setupRecyclerViews runs.
     */
    private var documentAdapter: AttachmentsAdapter? = null
    private var mediaAdapter: AttachmentsAdapter? = null
    /**
     * Holds the latest upload so onDestroy can cancel it; each new upload replaces it.
     */
    private var fileUploadTask: FileUploadTask? = null
    private var deleteDialog: CommonMessageDialog? = null
    /**
     * Created in onCreate, so posted work runs on the main thread's looper; onDestroy clears its
     * pending callbacks.
     */
    private var handler: Handler? = null

    @Inject
    lateinit var presenter: FolderDetailPresenter<FolderDetailView>

    lateinit var binding: FolderDetailBinding

    /**
     * Not private because the nested AttachmentRemoveListener reads it through its activity
     * reference.
     */
    var folderId: Int = 0
    private var folderName: String? = null
    private var folderTags: ArrayList<NameId>? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private val documentAttachments = ArrayList<Attachment>()
    private val mediaAttachments = ArrayList<Attachment>()
    /**
     * Cap on media plus documents together, checked before showing the sheet and again before
     * opening either picker.
     */
    private val maxAttachments = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FolderDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // All three extras are required; if any is missing the activity closes before injection,
        // which is why onDestroy checks whether presenter was initialized.
        if (!intent.hasExtra("PARAM_ID") || !intent.hasExtra("PARAM_FOLDER_NAME")
                || !intent.hasExtra("PARAM_FOLDER_TAGS")
        ) {
            showToast(R.string.error_loading)
            finish()
            return
        }
        // The -1 fallback only applies if PARAM_ID holds a non-int value, since hasExtra was
        // already checked.
        folderId = intent.getIntExtra("PARAM_ID", -1)
        folderName = intent.getStringExtra("PARAM_FOLDER_NAME")
        folderTags = intent.getParcelableArrayListExtra("PARAM_FOLDER_TAGS")
        // Must run before setupViews, which calls presenter.isTutor and canManageResources and
        // passes presenter to the adapters.
        injectDependencies()
        setupViews()
        // The presenter gets the id before the first fetch; later fetches and edits also pass
        // folderId explicitly.
        presenter.setFolderId(folderId)
        presenter.fetchFolderDetail(folderId)
        handler = Handler()
    }

    private fun setupViews() {
        setupToolbar()
        setupBottomSheet()
        setupDeleteDialog()
        setupRecyclerViews()
        setupClicks()

        binding.tvFolderName.text = folderName
        binding.tvFolderTags.text = CommonUtils.getTagsString(folderTags)

        ViewCompat.setNestedScrollingEnabled(binding.rvMediaAttachments, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvDocumentAttachments, false)

        // The same rights check also gates the edit/delete menu and the remove controls in the
        // adapters.
        if (presenter.isTutor() && presenter.canManageResources()) {
            binding.btnAddAttachment.visibility = View.VISIBLE
        } else {
            binding.btnAddAttachment.visibility = View.GONE
        }
    }

    /**
     * Rebuilds both lists from scratch on every fetch, so earlier results never pile up. An
     * attachment whose format FileUtils.isMediaFormat accepts goes to media, any other to
     * documents. For example, 3 images and 2 PDFs give 3 media rows and 2 document rows.
     */
    override fun onFolderDetailFetched(folderDetail: FolderDetailModel.FolderDetail) {
        mediaAttachments.clear()
        documentAttachments.clear()
        for (attachment: Attachment in folderDetail.attachments) {
            if (FileUtils.isMediaFormat(attachment.getFormat())) {
                mediaAttachments.add(attachment)
            } else {
                documentAttachments.add(attachment)
            }
        }
        documentAdapter?.notifyDataSetChanged()
        mediaAdapter?.notifyDataSetChanged()
        updateEmptyState()
    }

    /**
     * Counts the adapters' items, not the lists. With 3 media and 2 documents the total is 5 and
     * the section shows; with 0 in both it is hidden.
     */
    private fun updateEmptyState() {
        val totalAttachments = (mediaAdapter?.itemCount ?: 0) + (documentAdapter?.itemCount ?: 0)
        if (totalAttachments < 1) {
            binding.llAttachments.visibility = View.GONE
        } else {
            binding.llAttachments.visibility = View.VISIBLE
        }
    }

    /**
     * Builds a fresh dialog for each removal so the listener is bound to that one attachment.
     */
    private fun showRemoveAttachmentDialog(attachment: Attachment) {
        val deleteAttachmentDialog: CommonMessageDialog = CommonMessageDialog.newInstance(
            getString(R.string.cancel), getString(R.string
                .remove), getString(R.string.remove_attachment), null
        )
        deleteAttachmentDialog.setListener(
            AttachmentRemoveListener(
                deleteAttachmentDialog,
                this,
                attachment
            )
        )
        deleteAttachmentDialog.show(supportFragmentManager, CommonMessageDialog.TAG)
    }

    /**
     * Called after an add or a removal; the folder is refetched, not patched locally, so both
     * lists and the empty state come from the server's copy.
     */
    override fun onAttachmentsUpdated() {
        presenter.fetchFolderDetail(folderId)
    }

    override fun onFolderUpdated() {
        presenter.fetchFolderDetail(folderId)
    }

    /**
     * RESULT_OK with an empty intent tells the caller the folder is gone; no data is returned.
     */
    override fun onFolderDeleted() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun setupClicks() {
        binding.btnAddAttachment.setOnClickListener {
            openAttachSheet()
        }
    }

    /**
     * Built once and reused each time the delete option is picked; a positive click asks the
     * presenter to delete, and onFolderDeleted closes the screen.
     */
    private fun setupDeleteDialog() {
        deleteDialog =
            CommonMessageDialog.newInstance(
                getString(R.string.cancel),
                getString(R.string.delete),
                getString(R.string.delete_folder), null
            )
        deleteDialog?.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                presenter.deleteFolder(folderId)
                deleteDialog?.dismiss()
            }

            override fun onNegativeClick() {
                deleteDialog?.dismiss()
            }
        })
    }

    /**
     * A nested, not inner, class, so it holds an explicit activity reference and reaches presenter
     * and folderId through it.
     */
    class AttachmentRemoveListener(
        private val dialog: CommonMessageDialog, private val activity: FolderDetailActivity,
        private val attachment: Attachment
    ) :
        ConfirmDialogListener {
        override fun onPositiveClick() {
            activity.presenter.removeAttachment(activity.folderId, attachment)
            dialog.dismiss()
        }

        override fun onNegativeClick() {
            dialog.dismiss()
        }
    }

    /**
     * Returns true even when nothing is inflated; users without rights get an empty menu, so the
     * edit and delete branches below can't be picked.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (presenter.isTutor() && presenter.canManageResources()) {
            menuInflater.inflate(R.menu.menu_edit_delete, menu)
        }
        return true
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    override fun onDestroy() {
        // Cancelling with true allows an upload in progress to be interrupted rather than
        // finishing after the screen is gone.
        if (fileUploadTask != null && fileUploadTask != null) {
            fileUploadTask?.cancel(true)
        }
        // presenter is unset when onCreate finished early for missing extras; onDetach would
        // otherwise throw on an uninitialized lateinit.
        if (::presenter.isInitialized) presenter.onDetach()
        // Passing null removes every pending callback, so a queued error dialog won't touch a
        // destroyed activity.
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.option_delete -> {
                deleteDialog?.show(supportFragmentManager, CommonMessageDialog.TAG)
            }
            R.id.option_edit -> {
                // Request code 123 ties this launch to the rename/retag branch in
                // onActivityResult; the current name, id and tags are passed in to prefill the
                // form.
                startActivityForResult(Intent(this, NewFolderActivity::class.java).putExtra("PARAM_TYPE", 8)
                    .putExtra("PARAM_NAME", folderName).putExtra("PARAM_ID", folderId)
                    .putParcelableArrayListExtra("PARAM_TAGS", folderTags), 123)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Runs again after an edit so the action bar title picks up the new folderName.
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.run {
            title = folderName
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupRecyclerViews() {
        // Fixed size is set on both lists, and nested scrolling is turned off in setupViews, so
        // the outer layout scrolls them as one page.
        binding.rvDocumentAttachments.setHasFixedSize(true)
        binding.rvDocumentAttachments.layoutManager = LinearLayoutManager(this)
        documentAdapter =
            AttachmentsAdapter(
                this,
                documentAttachments,
                presenter,
                true,
                presenter.isTutor() && presenter.canManageResources()
            )
        binding.rvDocumentAttachments.adapter = documentAdapter
        // The listener gets the tapped attachment and opens a confirm dialog before any removal
        // reaches the presenter.
        documentAdapter?.setOnRemoveListener {
            showRemoveAttachmentDialog(it)
        }

        binding.rvMediaAttachments.setHasFixedSize(true)
        binding.rvMediaAttachments.layoutManager = LinearLayoutManager(this)
        mediaAdapter =
            AttachmentsAdapter(
                this,
                mediaAttachments,
                presenter,
                true,
                presenter.isTutor() && presenter.canManageResources()
            )
        binding.rvMediaAttachments.adapter = mediaAdapter
        mediaAdapter?.setOnRemoveListener {
            showRemoveAttachmentDialog(it)
        }
    }

    /**
     * Built once and reused. Each option dismisses the sheet first, then starts its permission
     * check, which may open the system permission dialog.
     */
    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_attach, null)
        val docsTextView: TextView = view.findViewById(R.id.tv_attach_doc)
        val photosTextView: TextView = view.findViewById(R.id.tv_attach_image)
        val cancelTextView: TextView = view.findViewById(R.id.tv_cancel)
        docsTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_black, 0, 0, 0)
        photosTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_black, 0, 0, 0)
        docsTextView.setOnClickListener {
            bottomSheetDialog?.dismiss()
            requestDocumentPermission()
        }
        photosTextView.setOnClickListener {
            bottomSheetDialog?.dismiss()
            requestPhotoPermission()
        }
        cancelTextView.setOnClickListener {
            bottomSheetDialog?.dismiss()
        }
        bottomSheetDialog?.setContentView(view)
    }

    /**
     * Step 1 of 2 shows during the upload. onUploaded moves the dialog to step 2 and hands the
     * attachment to presenter.addAttachment. On error, the dialog is closed and the message shown
     * through handler.
     */
    private fun uploadFile(file: File) {
        fileUploadTask =
            FileUploadTask(file, presenter.getDataManager())
        fileUploadTask?.setUploadListener(object : FileUploadListener {
            override fun onProgress(progress: Long) {
            }

            override fun onUploaded(attachment: Attachment) {
                showProgress(getString(R.string.step_2_of_2), getString(R.string.updating_folder))
                presenter.addAttachment(folderId, attachment)
            }

            override fun onError(e: Exception) {
                handler?.post {
                    hideLoading()
                    showError(getString(R.string.error_uploading_attachments_try_again))
                }
            }
        })
        // The call returns at once; results arrive only through the listener set above.
        fileUploadTask?.execute()
    }

    override fun hideLoading() {
        ActivityUtils.hideProgressDialog()
    }

    fun showProgress(title: String, message: String) {
        ActivityUtils.showProgressDialog(this, message, title)
    }

    /**
     * Each picker branch needs RESULT_OK and a non-empty Uri list. Only the first Uri is resolved
     * to a file path and uploaded, in line with the pickers' max count of 1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // This branch reads SELECTED_DOCS.
            234 -> {
                val docPaths =
                    data?.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")
                if (resultCode == Activity.RESULT_OK && data != null && docPaths != null && docPaths.size > 0) {
                    showProgress(getString(R.string.step_1_of_2), getString(R.string.uploading_file))
                    uploadFile(File(FileUtils.getPath(this, data.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")?.get(0).toString())))
                }
            }
            // This branch reads SELECTED_PHOTOS and otherwise does the same as the documents
            // branch.
            233 -> {
                val imagePaths =
                    data?.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (resultCode == Activity.RESULT_OK && data != null && imagePaths != null && imagePaths.size > 0) {
                    showProgress(getString(R.string.step_1_of_2), getString(R.string.uploading_file))
                    uploadFile(
                        File(
                            FileUtils.getPath(
                                this,
                                data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                                    ?.get(0)
                                    .toString()
                            )
                        )
                    )
                }
            }
            // Takes the edited name and tags from the result. When the tags list is null or empty,
            // the tags text and its label are hidden; otherwise both are shown.
            123 -> {
                if (resultCode == Activity.RESULT_OK) {
                    folderName = data?.getStringExtra("PARAM_FOLDER_NAME")
                    folderTags = data?.getParcelableArrayListExtra("PARAM_FOLDER_TAGS")
                    binding.tvFolderName.text = folderName
                    binding.tvFolderTags.text = CommonUtils.getTagsString(folderTags)
                    if ((folderTags?.size ?: 0) < 1) {
                        binding.tvFolderTags.visibility = View.GONE
                        binding.tvTagsLabel.visibility = View.GONE
                    } else {
                        binding.tvFolderTags.visibility = View.VISIBLE
                        binding.tvTagsLabel.visibility = View.VISIBLE
                    }
                    setupToolbar()
                }
            }
        }
    }

    private fun openAttachSheet() {
        bottomSheetDialog?.run {
            // Example: 60 documents and 40 media make 100, which reaches the cap, so an error
            // shows instead of the sheet.
            if (documentAttachments.size + mediaAttachments.size >= maxAttachments) {
                showError(getString(R.string.cant_send_more_than_attachments, maxAttachments))
            } else {
                show()
            }
        }
    }

    /**
     * Documents need only storage permission. Request code 345 sends a grant in
     * onRequestPermissionsResult back to openDocPicker.
     */
    private fun requestDocumentPermission() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openDocPicker()
        } else {
            askPermissions(
                345,
                *presenter.getPermissionEnums(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    /**
     * Photos need both camera and storage permission; if either is missing, both are requested
     * under code 346.
     */
    private fun requestPhotoPermission() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)
        ) {
            openPhotoPicker()
        } else {
            askPermissions(
                346, *presenter.getPermissionEnums(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is cancelled, or any single denial stops the flow
        // silently; the user must tap again.
        if (grantResults.isEmpty() || grantResults.any { it != android.content.pm.PackageManager.PERMISSION_GRANTED }) return
        if (requestCode == 345) openDocPicker() else if (requestCode == 346) openPhotoPicker()
    }

    private fun openDocPicker() {
        // The cap is checked again because this can run after a permission grant, separately from
        // the check done when the sheet opened.
        if (documentAttachments.size + mediaAttachments.size >= maxAttachments) {
            showError(getString(R.string.cant_send_more_than_attachments, maxAttachments))
        } else {
            // Starts from an empty selection with a limit of one file, matching the
            // onActivityResult branches, which upload only the first Uri.
            PickerBuilder.instance.setMaxCount(1).setSelectedFiles(ArrayList<Uri>()).enableCameraSupport(true).sortDocumentsBy(SortType.NAME).setActivityTheme(R.style.FilePickerTheme).pickFile(this)
        }
    }

    private fun openPhotoPicker() {
        if (documentAttachments.size + mediaAttachments.size >= maxAttachments) {
            showError(getString(R.string.cant_send_more_than_attachments, maxAttachments))
        } else {
            // Same settings as the document picker, but pickPhoto opens photo selection instead of
            // files.
            PickerBuilder.instance.setMaxCount(1).setSelectedFiles(ArrayList<Uri>()).enableCameraSupport(true).sortDocumentsBy(SortType.NAME).setActivityTheme(R.style.FilePickerTheme).pickPhoto(this)
        }
    }
}
