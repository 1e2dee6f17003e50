package co.valmera.app.ui.common.pdfview

import android.os.Bundle
import co.valmera.app.ui.base.BaseActivity

/** The PDF viewer of downloaded documents (plain: its title, the document's name from PARAM_DOC_NAME). */
class PdfViewerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("PARAM_DOC_NAME")
    }
}
