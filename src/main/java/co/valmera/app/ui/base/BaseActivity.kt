package co.valmera.app.ui.base

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import base.OnlinePayView
import butterknife.Unbinder
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import components.ActivityComponent
import config.AppConfig
import device.AppInstalledChecker
import helpers.PermissionUseCase
import di.ViewModelFactory
import modules.ActivityModule
import javax.inject.Inject

/** Base of every activity: injection, messages, progress, keyboard, permissions and the blocked-app check. */
open class BaseActivity : AppCompatActivity(), OnlinePayView {

    val activityComponent: ActivityComponent by lazy {
        ActivityComponent((application as ValmeraApplication).applicationComponent, ActivityModule(this))
    }

    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    /** The dialog [showProgress] shows. */
    var progressDialog: Dialog? = null

    private var snackbar: Snackbar? = null

    /** The ButterKnife bindings of the screen, released in onDestroy. */
    private var unbinder: Unbinder? = null

    val appContext: Context
        get() = applicationContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screens that build view models before (or without) injecting still get the factory.
        viewModelFactory = (application as ValmeraApplication).applicationComponent.viewModelFactory()
    }

    override fun onDestroy() {
        hideProgress()
        unbinder?.unbind()
        super.onDestroy()
    }

    fun showToast(message: String?) {
        if (!message.isNullOrEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showToast(@StringRes resId: Int) = showToast(getString(resId))

    fun showMessage(message: String?) = showMessage(message, false)

    fun showMessage(@StringRes resId: Int) = showMessage(getString(resId))

    /** A snackbar; with [persistent] it stays until the user dismisses it. */
    fun showMessage(message: String?, persistent: Boolean) {
        if (message.isNullOrEmpty()) return
        clearSnackbar()
        val root = findViewById<View>(android.R.id.content) ?: return showToast(message)
        snackbar = Snackbar.make(root, message, if (persistent) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG).apply {
            if (persistent) setAction(android.R.string.ok) { dismiss() }
            show()
        }
    }

    fun showMessage(@StringRes resId: Int, persistent: Boolean) = showMessage(getString(resId), persistent)

    /** Errors are toasts, so they stay visible when the screen closes right after. */
    fun showError(message: String?) {
        if (!message.isNullOrEmpty()) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun showError(@StringRes resId: Int) = showError(getString(resId))

    fun onError(message: String?) = showError(message?.takeIf { it.isNotEmpty() } ?: getString(R.string.infra_generic_error))

    fun onError(@StringRes resId: Int) = showError(getString(resId))

    open fun showLoading() = showProgress()

    open fun hideLoading() = hideProgress()

    fun showProgress() = showProgress(getString(R.string.infra_please_wait))

    fun showProgress(message: String) {
        if (isFinishing || isDestroyed) return
        hideProgress()
        val padding = (resources.displayMetrics.density * 24).toInt()
        val content = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(TextView(context).apply {
                text = message
                setPadding(padding, 0, 0, 0)
            })
        }
        progressDialog = AlertDialog.Builder(this).setView(content).setCancelable(false).create().apply { show() }
    }

    fun hideProgress() {
        progressDialog?.takeIf { it.isShowing }?.dismiss()
        progressDialog = null
    }

    fun isProgressShowing(): Boolean = progressDialog?.isShowing == true

    fun isSnackbarVisible(): Boolean = snackbar?.isShown == true

    fun clearSnackbar() {
        snackbar?.dismiss()
        snackbar = null
    }

    open fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
    }

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    fun askPermissions(requestCode: Int, vararg permissions: String) =
        ActivityCompat.requestPermissions(this, arrayOf(*permissions), requestCode)

    /** The use cases asked for and not yet answered, by request code. */
    private val pendingUseCases = HashMap<Int, PermissionUseCase>()

    /** Asks for the use case's permissions; the answer comes back through [onPermissionResult]. */
    fun askPermission(useCase: PermissionUseCase) {
        pendingUseCases[useCase.requestCode] = useCase
        ActivityCompat.requestPermissions(this, useCase.permissions, useCase.requestCode)
    }

    /** The answer to an [askPermission] request: [PermissionUseCase.isGranted] tells it. */
    open fun onPermissionResult(permissionUseCase: PermissionUseCase) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val useCase = pendingUseCases.remove(requestCode) ?: return
        useCase.setGranted(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        onPermissionResult(useCase)
    }

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

    open fun closeScreen() = finish()

    fun setUnbinder(unbinder: Unbinder) {
        this.unbinder = unbinder
    }

    /** Nothing calls it; screens may name themselves. */
    open fun getScreenTitle(): String? = null

    // Chat: the group screens' context and success messages; StudentGroupsActivity hides the bottom navigation

    val context: Context
        get() = this

    fun showSuccessMessage(message: String) = showMessage(message)

    /** Nothing calls it. */
    open fun isBottomNavVisible(): Boolean = true

    /** The signed-in user's mobile number as saved at login. */
    fun getUserPhone(): String = (application as ValmeraApplication).getDataManager().getCurrentUser().mobile

    /** The organisation a guest explores: the one this build serves. */
    fun getGuestOrgId(): Int? = AppConfig.getOrgId().toIntOrNull()

    /** When a blocked app is installed, tells the user to remove it and returns true. */
    fun installedApksCheck(): Boolean {
        val label = installedBlockedApp(blockedPackages()) ?: return false
        showBlockedAppDialog(label)
        return true
    }

    /** Called with the current list of blocked packages; blocks the app when one is installed. */
    open fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        installedBlockedApp(blockedPackages)?.let { showBlockedAppDialog(it) }
    }

    /** The blocked packages: the list the home screen last saved plus the built-in one. */
    protected fun blockedPackages(): ArrayList<String> {
        val saved = getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).getString("packages", null)
        val list: ArrayList<String> = saved?.let {
            try {
                Gson().fromJson<ArrayList<String>>(it, object : TypeToken<ArrayList<String>>() {}.type)
            } catch (e: Exception) {
                null
            }
        } ?: ArrayList()
        resources.getStringArray(R.array.blocked_packages).forEach { if (it !in list) list.add(it) }
        return list
    }

    private var accessBlockedDialog: AlertDialog? = null

    /** True while an app of the blocked list is installed: a protected screen then stays hidden behind [showAccessBlockedDialog]. */
    fun shouldBlockAccess(): Boolean = installedBlockedApp(blockedPackages()) != null

    fun showAccessBlockedDialog() {
        if (accessBlockedDialog?.isShowing == true) return
        accessBlockedDialog = installedBlockedApp(blockedPackages())?.let { showBlockedAppDialog(it) }
    }

    fun dismissAccessBlockedDialog() {
        accessBlockedDialog?.dismiss()
        accessBlockedDialog = null
    }

    private fun installedBlockedApp(packages: List<String>): String? {
        val name = packages.firstOrNull { AppInstalledChecker.isInstalled(packageManager, it) } ?: return null
        return try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(name, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            name
        }
    }

    private fun showBlockedAppDialog(label: String): AlertDialog? {
        if (isFinishing) return null
        return AlertDialog.Builder(this)
            .setMessage(getString(R.string.infra_blocked_app, label))
            .setCancelable(false)
            .setPositiveButton(R.string.infra_exit) { _, _ -> finishAffinity() }
            .show()
    }
}
