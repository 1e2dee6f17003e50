package co.valmera.app.ui.tutor.grow.posters

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppUtils
import co.valmera.app.utils.ImageUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.siyamed.shapeimageview.CircularImageView

import config.AppConfig
import utils.ViewUtils

import databinding.PosterEditBinding

import helpers.ActivityUtils
import helpers.AudioFileUtils

import viewmodel.PosterViewModel

import analytics.Analytics

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap

class EditPosterActivity : BaseActivity(), EditPosterBottomSheet.PosterEditListener,
    DownloadAndShareBottomSheet.ShareSheetListener {

    lateinit var viewModel: PosterViewModel
    lateinit var binding: PosterEditBinding

    private var poster: PosterItemModel? = null
    private var orgName = ""
    private var phone = ""

    private val fieldFlags = PosterFieldFlags()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PosterEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(findViewById<Toolbar>(co.valmera.cryst.R.id.toolbar))
        viewModel = ViewModelProvider(this, viewModelFactory)[PosterViewModel::class.java]
        loadPosterFromIntent()
        setupClickListeners()

        bindPoster(poster, getString(R.string.app_name), getFormattedUserPhone())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadPosterFromIntent() {
        when {
            intent.hasExtra("PARAM_POSTER_ITEM") -> {
                poster = intent.getParcelableExtra("PARAM_POSTER_ITEM")

                logEvent("grow_poster_click")
            }
        }

        orgName = getString(R.string.app_name)
        phone = getFormattedUserPhone()
    }

    private fun setupClickListeners() {
        binding.btnEdit.setOnClickListener {
            onEditClick(it)
        }

        binding.btnShare.setOnClickListener {
            onShareClick(it)
        }
    }

    private fun onEditClick(view: View) {
        poster?.let {
            it.type?.let { type ->
                logEvent("grow_poster_edit_click")
            }
        }


        EditPosterBottomSheet.newInstance(poster!!, orgName, phone, fieldFlags).apply {
            setListener(this@EditPosterActivity)
        }.showSheet("EditPosterBottomSheet", this)
    }

    private fun onShareClick(view: View) {
        poster?.let {
            logEvent("grow_poster_share_click")
        }

        saveImageToCache()
        showDownloadAndShareSheet()

        poster?.let {
            viewModel.onShareRequested(it.id)
        }
    }

    override fun onPosterEditSave(
        posterItemModel: PosterItemModel,
        orgName: String,
        phone: String
    ) {
        logEvent("grow_poster_edit_save_click")

        this.orgName = orgName
        this.phone = phone
        bindPoster(posterItemModel, orgName, phone)
    }

    private fun bindPoster(poster: PosterItemModel?, orgName: String?, phone: String?) {
        poster?.let {
            when (it.type) {
                "TEMP_WITH_LOGO" -> {
                    binding.posterWithLogo.root.visibility = View.VISIBLE
                    binding.posterWithoutLogo.root.visibility = View.GONE
                    binding.posterWithTips.root.visibility = View.GONE

                    updateFieldFlags(it)

                    setTextOrHide(it.heading, binding.posterWithLogo.tvHeadingWithLogo)
                    setTextOrHide(it.title1, binding.posterWithLogo.tvTitle1WithLogo)
                    setTextOrHide(it.title2, binding.posterWithLogo.tvTitle2WithLogo)
                    setTextOrHide(orgName, binding.posterWithLogo.tvOrgNameWithLogo)
                    setTextOrHide(phone, binding.posterWithLogo.tvWhatsappWithLogo)

                    loadOrgLogo(it.app_icon, binding.posterWithLogo.orgLogo)
                    loadBackground(it.bgImage!!)
                }

                "TEMP_WITHOUT_LOGO" -> {
                    binding.posterWithoutLogo.root.visibility = View.VISIBLE
                    binding.posterWithLogo.root.visibility = View.GONE
                    binding.posterWithTips.root.visibility = View.GONE

                    updateFieldFlags(it)

                    setTextOrHide(it.heading, binding.posterWithoutLogo.tvHeadingWithoutLogo)
                    setTextOrHide(it.title1, binding.posterWithoutLogo.tvTitle1WithoutLogo)
                    setTextOrHide(it.title2, binding.posterWithoutLogo.tvTitle2WithoutLogo)
                    setTextOrHide(orgName, binding.posterWithoutLogo.tvOrgNameWithoutLogo)
                    setTextOrHide(phone, binding.posterWithoutLogo.tvWhatsappWithoutLogo)
                    toggleWhatsappLayout(phone, binding.posterWithoutLogo.llWhatsappWithoutLogo)

                    loadBackground(it.bgImage!!)
                }

                else -> {
                    binding.posterWithTips.root.visibility = View.VISIBLE
                    binding.posterWithoutLogo.root.visibility = View.GONE
                    binding.posterWithLogo.root.visibility = View.GONE

                    updateFieldFlags(it)

                    setTextOrHide(it.heading, binding.posterWithTips.tvHeadingWithTips)
                    setTextOrHide(it.tip_1, binding.posterWithTips.tvTip1)
                    setTextOrHide(it.tip_2, binding.posterWithTips.tvTip2)
                    setTextOrHide(it.tip_3, binding.posterWithTips.tvTip3)
                    setTextOrHide(it.tip_4, binding.posterWithTips.tvTip4)

                    setTextOrHide(orgName, binding.posterWithTips.tvOrgName)
                    setTextOrHide(phone, binding.posterWithTips.tvWhatsapp)
                    toggleWhatsappLayout(phone, binding.posterWithTips.llWhatsapp)

                    loadBackground(it.bgImage!!)
                }
            }
        }
    }

    private fun getFormattedUserPhone(): String {
        var phone = getUserPhone()
        phone = stripCountryCode(phone)

        return phone
    }

    private fun stripCountryCode(phone: String): String {
        var phone = phone
        if (phone.length == 12) {
            phone = phone.substring(2, phone.length)
        } else if (phone.length == 13 && phone.startsWith("+")) {
            phone = phone.substring(3, phone.length)
        }

        return phone
    }

    override fun downloadPoster() {
        logEvent("grow_poster_download_click")
        logShareMedium("Download")

        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || hasPermission(permission)) {
            showMessage(getString(R.string.downloading))

            try {
                AudioFileUtils.saveImage(getPosterBitmap(), this, "poster")

                showMessage(getString(R.string.download_completed))
            } catch (e: IOException) {
                e.printStackTrace()

                showMessage(getString(R.string.download_failed))
            }
        } else {
            val permissions = viewModel.getPermissionsFor(permission)
            askPermissions(345, *permissions)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 345 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) downloadPoster()
    }

    override fun shareWhatsApp() {
        logShareMedium("WhatsApp")

        val f = File(cacheDir, ".")
        val mainImage = File(f, "image.png")

        val uri =
            FileProvider.getUriForFile(
                this,
                resources.getString(R.string.valmera_provider_authority), mainImage
            )

        val referralCode = AppConfig.getOrgCode()

        var sharePosterMessage = resources.getString(R.string.share_poster_message)
        sharePosterMessage =
            sharePosterMessage.replace("***", getString(R.string.app_name))
                .replace("\$\$\$", "http://" + getString(R.string.deeplink_base_url_org) + "/app/home/app/home" + "?orgCode=" + referralCode)

        val whatsappIntent = Intent()
        whatsappIntent.setAction(Intent.ACTION_SEND)
        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        whatsappIntent.setDataAndType(uri, contentResolver.getType(uri))
        whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri)
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, sharePosterMessage)
        whatsappIntent.setPackage("com.whatsapp")
        try {
            startActivity(whatsappIntent)
        } catch (e: ActivityNotFoundException) {
            AppUtils.getInstance().copyText(sharePosterMessage, this)
        }
    }

    override fun shareFacebook() {
        logShareMedium("Facebook")

        val f = File(cacheDir, ".")
        val mainImage = File(f, "image.png")

        val uri =
            FileProvider.getUriForFile(
                this,
                resources.getString(R.string.valmera_provider_authority), mainImage
            )

        val referralCode = AppConfig.getOrgCode()

        val whatsappIntent = Intent()
        whatsappIntent.setAction(Intent.ACTION_SEND)
        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        whatsappIntent.setDataAndType(uri, contentResolver.getType(uri))
        whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri)

        var sharePosterMessage = resources.getString(R.string.share_poster_message)
        sharePosterMessage =
            sharePosterMessage.replace("***", getString(R.string.app_name))
                .replace("\$\$\$", "http://" + getString(R.string.deeplink_base_url_org) + "/app/home/app/home" + "?orgCode=" + referralCode)
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, sharePosterMessage)


        whatsappIntent.setPackage("com.facebook.katana")
        try {
            startActivity(whatsappIntent)
        } catch (e: ActivityNotFoundException) {
            showMessage(getString(R.string.facebook_not_installed))
        }
    }

    override fun shareMore() {
        logShareMedium("More")

        val f = File(cacheDir, ".")
        val mainImage = File(f, "image.png")

        val uri =
            FileProvider.getUriForFile(
                this,
                resources.getString(R.string.valmera_provider_authority), mainImage
            )

        val referralCode = AppConfig.getOrgCode()

        val shareIntent = Intent()
        shareIntent.setAction(Intent.ACTION_SEND)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.setDataAndType(uri, contentResolver.getType(uri))
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

        var sharePosterMessage = resources.getString(R.string.share_poster_message)
        sharePosterMessage =
            sharePosterMessage.replace("***", getString(R.string.app_name))
                .replace("\$\$\$", "http://" + getString(R.string.deeplink_base_url_org) + "/app/home/app/home" + "?orgCode=" + referralCode)
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePosterMessage)

        startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_app)))
    }

    private fun getPosterBitmap(): Bitmap {
        val view = binding.cvPoster
        view.setDrawingCacheEnabled(true)
        view.buildDrawingCache()

        val b = view.getDrawingCache()
        val stream = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, 100, stream)

        return b
    }

    private fun saveImageToCache() {
        try {
            val cachePath = File(cacheDir, ".")
            cachePath.mkdirs()
            val fileOutputStream = FileOutputStream(cachePath.toString() + "/image.png")
            getPosterBitmap().compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.close()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun isUserFlagEnabled(): Boolean {
        return ViewUtils.isTrue(viewModel.profile.getUserFlag())
    }

    private fun loadOrgLogo(logoImage: String?, logoView: CircularImageView) {
        if (!logoImage.isNullOrEmpty()) {
            logoView.visibility = View.VISIBLE

            ImageUtils.loadImage(logoView, logoImage)
        } else {
            logoView.visibility = View.GONE
        }
    }

    private fun loadBackground(bgImage: String) {
        Glide.with(this).asBitmap().load(bgImage).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val drawable: Drawable = BitmapDrawable(resources, resource)
                binding.cvPoster.background = drawable
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })

    }

    private fun setTextOrHide(prefillText: String?, textView: TextView) {
        if (!prefillText.isNullOrEmpty()) {
            textView.visibility = View.VISIBLE
            textView.text = prefillText
        } else {
            textView.visibility = View.GONE
        }
    }

    private fun logEvent(eventName: String) {
        try {
            val eventMap = HashMap<String, Any>()
            poster?.let { eventMap.put("poster_id", it.id) }
            poster?.let { it.type?.let { eventMap.put("poster_type", it) } }
            if (viewModel.isTutor()) {
                eventMap.put("tutor_id", viewModel.profile.id)
            }
            eventMap.put("screen_name", "screen_marketing_collateral")
            Analytics.trackEvent(eventName, eventMap, this@EditPosterActivity)
        } catch (e: java.lang.Exception) {
            ActivityUtils.logException(e)
        }
    }

    private fun logShareMedium(shareMedium: String) {
        try {
            val eventMap = HashMap<String, Any>()
            poster?.let { eventMap.put("poster_id", it.id) }
            poster?.let { it.type?.let { eventMap.put("poster_type", it) } }
            eventMap.put("screen_name", "screen_marketing_collateral")
            eventMap.put("share_medium", shareMedium)
            if (viewModel.isTutor()) {
                eventMap.put("tutor_id", viewModel.profile.id)
            }
            Analytics.trackEvent("grow_poster_share_medium_click", eventMap, this@EditPosterActivity)
        } catch (e: java.lang.Exception) {
            ActivityUtils.logException(e)
        }
    }

    // Flags the poster fields that are blank; org name and WhatsApp are always flagged
    private fun updateFieldFlags(poster: PosterItemModel) {
        if (ViewUtils.isNullOrEmpty(poster.heading?.trim())) {
            fieldFlags.heading = true
        }

        if (ViewUtils.isNullOrEmpty(poster.title1?.trim())) {
            fieldFlags.title1 = true
        }

        if (ViewUtils.isNullOrEmpty(poster.title2?.trim())) {
            fieldFlags.title2 = true
        }

        if (ViewUtils.isNullOrEmpty(poster.title3?.trim())) {
            fieldFlags.title3 = true
        }

        if (ViewUtils.isNullOrEmpty(poster.tip_1?.trim())) {
            fieldFlags.tip1 = true
        }

        if (ViewUtils.isNullOrEmpty(poster.tip_2?.trim())) {
            fieldFlags.tip2 = true
        }

        if (ViewUtils.isNullOrEmpty(poster.tip_3?.trim())) {
            fieldFlags.tip3 = true
        }

        if (ViewUtils.isNullOrEmpty(poster.tip_4?.trim())) {
            fieldFlags.tip4 = true
        }

        fieldFlags.orgName = true
        fieldFlags.whatsapp = true
    }

    private fun showDownloadAndShareSheet() {
        DownloadAndShareBottomSheet.newInstance()
            .showSheet("DownloadAndShareBottomSheet", this)

        (applicationContext as ValmeraApplication).getRxBus()
            .send(events.GotItShareSheet())
    }

    private fun toggleWhatsappLayout(whatsapp: String?, whatsappLayout: LinearLayout) {
        if (whatsapp.isNullOrEmpty()) {
            whatsappLayout.visibility = View.GONE
        } else {
            whatsappLayout.visibility = View.VISIBLE
        }
    }

    companion object {
        fun create(context: Context, posterItemModel: PosterItemModel): Intent {
            val intent = Intent(context, EditPosterActivity::class.java)
            intent.putExtra("PARAM_POSTER_ITEM", posterItemModel)
            return intent
        }
    }


    class PosterFieldFlags {
        var heading = false
        var title1 = false
        var title2= false
        var title3 = false
        var tip1 = false
        var tip2 = false
        var tip3 = false
        var tip4 = false
        var whatsapp = false
        var orgName = false
    }
}
