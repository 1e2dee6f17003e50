// Stand-in for the com.xprep doodling library's image editor (not served here). It draws nothing: it lists the
// images of FILE_PATHS_LIST and hands them back unchanged as EDITED_IMAGE_PATHS, with IS_MORE_IMAGES_REQUEST
// true when "Add more images" was chosen instead of "Done".
package com.xprep.library.doodling

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.xprep.library.doodling.models.SelectedFile

class DoodleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val files = intent.getParcelableArrayListExtra<SelectedFile>("FILE_PATHS_LIST") ?: arrayListOf()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            files.forEach { addView(TextView(context).apply { text = it.path }) }
            addView(Button(context).apply { text = "Add more images"; setOnClickListener { finishWith(files, true) } })
            addView(Button(context).apply { text = "Done"; setOnClickListener { finishWith(files, false) } })
        })
    }

    private fun finishWith(files: ArrayList<SelectedFile>, moreImages: Boolean) {
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra("EDITED_IMAGE_PATHS", files)
            .putExtra("IS_MORE_IMAGES_REQUEST", moreImages))
        finish()
    }
}
