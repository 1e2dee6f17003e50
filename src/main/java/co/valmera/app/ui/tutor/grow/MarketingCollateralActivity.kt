package co.valmera.app.ui.tutor.grow

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import viewmodel.PosterViewModel

/**
 * The tutor's Grow screen (DeeplinkNavigator SCREEN_MARKETING_COLLATERAL): the posters the server
 * holds, one row each; a tap opens the poster to customise and share it.
 */
class MarketingCollateralActivity : BaseActivity() {

    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.grow_title)
        list = LinearLayout(this).apply {
            id = R.id.grow_list
            orientation = LinearLayout.VERTICAL
        }
        setContentView(ScrollView(this).apply { addView(list) })
        val viewModel = ViewModelProvider(this, viewModelFactory)[PosterViewModel::class.java]
        viewModel.postersState().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> resource.data.orEmpty().forEach { poster ->
                    list.addView(TextView(this).apply {
                        text = poster.heading
                        setPadding(48, 32, 48, 32)
                        setOnClickListener { startActivity(EditPosterActivity.create(this@MarketingCollateralActivity, poster)) }
                    })
                }
                ResourceStatus.ERROR -> onError(resource.error?.localizedMessage)
                else -> {}
            }
        }
        viewModel.fetchPosters()
    }
}
