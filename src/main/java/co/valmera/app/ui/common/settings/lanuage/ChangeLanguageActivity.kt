/*
 * Shows a fixed list of eight languages in a RecyclerView; tapping one stores its language and
 * country codes, applies that locale to the application context, shows a confirmation toast and
 * closes the screen. onCreate must assign binding before setupRecyclerView runs, because that
 * method and setupToolbar both read the binding.
 */
package co.valmera.app.ui.common.settings.lanuage

import android.os.Bundle
import androidx.recyclerview.widget.ListAdapter
import co.valmera.app.R
import co.valmera.app.data.model.LocaleModel
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityChangeLangaugeBinding
import languageadapter.LanguageAdapter
import localeutils.LocaleHelper
import localeutils.LocalePreferences

class ChangeLanguageActivity : BaseActivity() {

    private lateinit var binding: ActivityChangeLangaugeBinding

    private fun getLanguages(): List<LocaleModel> {
        return listOf(
            LocaleModel("English", "en", "IN"),
            LocaleModel("Hindi", "hi", "IN"),
            LocaleModel("Tamil", "ta", "IN"),
            LocaleModel("Telugu", "te", "IN"),
            LocaleModel("Malayalam", "ml", "IN"),
            LocaleModel("Kannada", "kn", "IN"),
            LocaleModel("Marathi", "mr", "IN"),
            LocaleModel("Gujarati", "gu", "IN")
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChangeLangaugeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupRecyclerView()
    }

    /**
     * Called by LanguageAdapter with the tapped item. Two separate LocalePreferences instances
     * each write one code, and the locale is then applied from the same values. The toast formats
     * the display name, e.g. "Tamil", into the string.
     */
    private fun onLanguageSelected(model: LocaleModel) {
        LocalePreferences(this).saveLanguageCode(model.languageCode)
        LocalePreferences(this).saveCountryCode(model.countryCode)
        LocaleHelper.setLocale(applicationContext, model.languageCode, model.countryCode)
        showToast(getString(R.string.lanuage_updated, model.language))
        onBackPressed()
    }

    private fun setupRecyclerView() {
        setupToolbar()
        // Typed as a ListAdapter so submitList can be used.
        val adapter: ListAdapter<LocaleModel, LanguageAdapter.ViewHolder> =
            LanguageAdapter(::onLanguageSelected)
        binding.rvLanguages.adapter = adapter
        adapter.submitList(getLanguages())
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setTitle(getString(R.string.change_app_language))
        }
        // The toolbar's back arrow leaves the screen the same way a selection does, without saving
        // anything.
        binding.toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
