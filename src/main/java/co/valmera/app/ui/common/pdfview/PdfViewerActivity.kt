/*
 * Opens the file path from the intent through a read-only ParcelFileDescriptor, wraps it in a
 * PdfRenderer and gives that renderer to a RecyclerView adapter, which draws each page into a
 * bitmap when its row is bound. The activity keeps the renderer in a field so onDestroy can close
 * it. The adapter uses the same renderer and opens one page per bind, closing it before the bind
 * returns. If opening fails, the descriptor is closed, an error is shown and the activity finishes
 * before any content view is set.
 */
package co.valmera.app.ui.common.pdfview

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import java.io.File

/**
 * The PDF viewer of downloaded documents: the pages of the file PARAM_DOC_FILE, one under another, titled with
 * PARAM_DOC_NAME. A file it can't read (gone, not a PDF, encrypted) is reported and the screen closes.
 */
class PdfViewerActivity : BaseActivity() {

    /**
     * Set only after the renderer opened successfully, so it stays null on the failure path and
     * onDestroy then closes nothing.
     */
    private var renderer: PdfRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("PARAM_DOC_NAME")
        // Declared outside the try so the catch can close a descriptor that opened before the
        // PdfRenderer constructor threw.
        var fd: ParcelFileDescriptor? = null
        val pdf = try {
            // orEmpty turns a missing extra into an empty path, so the failure happens inside the
            // try and not as a null passed to File.
            fd = ParcelFileDescriptor.open(File(intent.getStringExtra("PARAM_DOC_FILE").orEmpty()), ParcelFileDescriptor.MODE_READ_ONLY)
            PdfRenderer(fd)
        } catch (e: Exception) {
            // Only needed when the renderer was never built; once built, the renderer owns the
            // descriptor and closing it in onDestroy releases both.
            fd?.close()
            showError(R.string.error_loading)
            finish()
            // Returning here keeps onCreate from storing a renderer or setting content after
            // finish() has been requested.
            return
        }
        renderer = pdf
        setContentView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = PageAdapter(pdf)
        })
    }

    override fun onDestroy() {
        // Also runs after the failed-open path, where renderer is still null and the safe call
        // skips it.
        renderer?.close()
        super.onDestroy()
    }

    /** A page a row, rendered at the screen's width when it is shown. */
    private class PageAdapter(private val pdf: PdfRenderer) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One row per page, read live from the shared renderer.
         */
        override fun getItemCount() = pdf.pageCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            ImageView(parent.context).apply {
                // With the WRAP_CONTENT height below, this lets each row grow to the bitmap's
                // aspect ratio instead of a fixed box.
                adjustViewBounds = true
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // PdfRenderer allows one open page at a time, so the page is closed before this method
            // returns and the next bind can open another.
            val page = pdf.openPage(position)
            val width = holder.itemView.resources.displayMetrics.widthPixels
            // The height keeps the page's aspect ratio in integer maths: a 1080-pixel-wide screen
            // and a 612×792 page give 1080*792/612 = 1397 pixels.
            val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
            // render draws only the page content, so the white fill gives pages a paper background
            // instead of transparency.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            page.close()
            (holder.itemView as ImageView).setImageBitmap(bitmap)
        }
    }
}
