/*
 * Builds the tutor's Grow list in code: a vertical column inside a ScrollView, filled with either
 * posters or video templates depending on the deeplink extra. Each branch gets its ViewModel from
 * viewModelFactory, observes its LiveData, then starts the fetch. On SUCCESS the observer appends
 * one tappable row per item, and each row starts the matching editor or player activity. Both
 * branches route errors to onError and ignore the other statuses.
 */
package co.valmera.app.ui.tutor.grow

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity
import co.valmera.app.ui.tutor.grow.videos.MyVideosActivity
import helpers.DeeplinkNavigator
import viewmodel.GrowVideoViewModel
import viewmodel.PosterViewModel

/**
 * The tutor's Grow screen (DeeplinkNavigator SCREEN_MARKETING_COLLATERAL): the posters the server holds, one row each;
 * a tap opens the poster to customise and share it. With paramOne "1" it lists the video templates instead (of the
 * category paramTwo names, when given), after a row to the tutor's saved videos; a tap plays the template.
 */
class MarketingCollateralActivity : BaseActivity() {

    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list is built here and given R.id.grow_list; showPosters and showVideos only append
        // rows to it.
        list = LinearLayout(this).apply {
            id = R.id.grow_list
            orientation = LinearLayout.VERTICAL
        }
        setContentView(ScrollView(this).apply { addView(list) })
        @Suppress("DEPRECATION")
        val model = intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK_MODEL)
        // A missing extra, or any paramOne other than "1", shows posters.
        if (model?.paramOne == "1") showVideos(model.paramTwo) else showPosters()
    }

    /**
     * Builds one padded, tappable text row; a null label gives a row with no text.
     */
    private fun row(label: String?, onClick: () -> Unit) = TextView(this).apply {
        text = label
        setPadding(48, 32, 48, 32)
        setOnClickListener { onClick() }
    }

    private fun showPosters() {
        title = getString(R.string.grow_title)
        val viewModel = ViewModelProvider(this, viewModelFactory)[PosterViewModel::class.java]
        viewModel.postersState().observe(this) { resource ->
            when (resource.status) {
                // A null data list adds no rows; each poster's row opens EditPosterActivity with
                // that poster.
                ResourceStatus.SUCCESS -> resource.data.orEmpty().forEach { poster ->
                    list.addView(row(poster.heading) { startActivity(EditPosterActivity.create(this, poster)) })
                }
                // An error goes to onError with its message, which may be null; loading and other
                // statuses change nothing.
                ResourceStatus.ERROR -> onError(resource.error?.localizedMessage)
                else -> {}
            }
        }
        // Starts the request whose answer the observer above turns into rows.
        viewModel.fetchPosters()
    }

    private fun showVideos(category: String?) {
        title = getString(R.string.grow_videos_title)
        // This row is added before any template, so the saved-videos row stays first.
        list.addView(row(getString(R.string.my_videos)) { startActivity(Intent(this, MyVideosActivity::class.java)) })
        val viewModel = ViewModelProvider(this, viewModelFactory)[GrowVideoViewModel::class.java]
        viewModel.videoTemplatesState().observe(this) { resource ->
            when (resource.status) {
                // With a null category every template is kept; otherwise only templates whose
                // categoryType equals the category are kept.
                ResourceStatus.SUCCESS -> resource.data.orEmpty().filter { category == null || it.categoryType == category }
                    .forEach { template ->
                        list.addView(row(template.title) {
                            // The template's own categoryType is passed, not the filter value, so
                            // a type is sent even when no category was given.
                            startActivity(GrowVideoPlayActivity.createTemplateIntent(
                                this, template, "SOURCE_SCREEN_TEMPLATE", template.categoryType))
                        })
                    }
                ResourceStatus.ERROR -> onError(resource.error?.localizedMessage)
                else -> {}
            }
        }
        viewModel.fetchVideoTemplates()
    }
}
