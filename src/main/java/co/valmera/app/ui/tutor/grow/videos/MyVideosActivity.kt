/*
 * Lists the tutor's saved videos from GrowVideoViewModel as text rows in a scrolling column. A tap
 * opens GrowVideoPlayActivity for that video with the source "SOURCE_SCREEN_MY_VIDEOS". The
 * observer is registered before fetchMyVideos and adds rows only on SUCCESS.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import viewmodel.GrowVideoViewModel

/** The videos the tutor has saved, as the server holds them, one row each; a tap plays the video with its options. */
class MyVideosActivity : BaseActivity() {

    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.my_videos)
        list = LinearLayout(this).apply {
            id = R.id.my_videos_list
            orientation = LinearLayout.VERTICAL
        }
        setContentView(ScrollView(this).apply { addView(list) })
        val viewModel = ViewModelProvider(this, viewModelFactory)[GrowVideoViewModel::class.java]
        viewModel.myVideosState().observe(this) { resource ->
            when (resource.status) {
                // Rows are appended; a null list adds none.
                ResourceStatus.SUCCESS -> resource.data.orEmpty().forEach { video ->
                    list.addView(TextView(this).apply {
                        text = video.videoTitle
                        setPadding(48, 32, 48, 32)
                        setOnClickListener {
                            // this@MyVideosActivity names the activity, because this inside apply
                            // is the TextView.
                            startActivity(GrowVideoPlayActivity.createMyVideoIntent(this@MyVideosActivity, video, "SOURCE_SCREEN_MY_VIDEOS"))
                        }
                    })
                }
                // Errors go to onError; loading and other statuses change nothing.
                ResourceStatus.ERROR -> onError(resource.error?.localizedMessage)
                else -> {}
            }
        }
        viewModel.fetchMyVideos()
    }
}
