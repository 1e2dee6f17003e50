package co.valmera.app.ui.base

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import base.OnlinePayView
import butterknife.Unbinder
import co.valmera.app.ValmeraApplication
import components.ActivityComponent
import config.AppConfig
import di.ViewModelFactory
import javax.inject.Inject

/** Base of the app's fragments; hosted by a [BaseActivity], whose graph and messages it uses. */
open class BaseFragment : Fragment(), OnlinePayView {

    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    private var dataLoaded = false

    private val baseActivity: BaseActivity?
        get() = activity as? BaseActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModelFactory = (context.applicationContext as ValmeraApplication).applicationComponent.viewModelFactory()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        setUp(view)
    }

    /** Sets up the views once the fragment's view exists. */
    open fun initViews(view: View) {}

    /** The host activity's graph; fragments have none of their own. */
    fun getFragmentComponent(): ActivityComponent = (requireActivity() as BaseActivity).activityComponent

    /** Loads the page's data; the home pager calls it on first selection. */
    open fun loadData() {}

    fun isDataLoaded(): Boolean = dataLoaded

    fun setDataLoaded(loaded: Boolean) {
        dataLoaded = loaded
    }

    fun showToast(message: String?) {
        baseActivity?.showToast(message)
    }

    fun showToast(@StringRes resId: Int) = showToast(getString(resId))

    fun showMessage(message: String?) {
        baseActivity?.showMessage(message)
    }

    fun showMessage(@StringRes resId: Int) = showMessage(getString(resId))

    fun onError(message: String?) {
        baseActivity?.onError(message)
    }

    fun hideKeyboard() {
        val token = view?.windowToken ?: activity?.currentFocus?.windowToken ?: return
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(token, 0)
    }

    fun isNetworkConnected(): Boolean = baseActivity?.isNetworkConnected() == true

    /** The organisation this build serves. */
    fun getOrgId(): Int? = AppConfig.getOrgId().toIntOrNull()

    // Loading state and the host (batch resources)

    private var loading = false

    fun showLoading() {
        loading = true
        baseActivity?.showLoading()
    }

    open fun hideLoading() {
        loading = false
        baseActivity?.hideLoading()
    }

    fun isLoading(): Boolean = loading

    @JvmName("requireBaseActivity") // the private baseActivity property holds the JVM name getBaseActivity
    fun getBaseActivity(): BaseActivity = requireActivity() as BaseActivity

    // Contacts picker: set-up after the view exists, permissions, persistent messages

    /** Sets up the page once its view exists (after [initViews]). */
    open fun setUp(view: View) {}

    fun getActivityContext(): Context = requireContext()

    fun hasPermission(permission: String): Boolean =
        androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    /** Asks for [permissions]; the answer comes back through [onPermissionResult]. */
    @Suppress("DEPRECATION")
    fun askPermissions(requestCode: Int, vararg permissions: String) = requestPermissions(arrayOf(*permissions), requestCode)

    fun showMessage(message: String?, persistent: Boolean) {
        baseActivity?.showMessage(message, persistent)
    }

    /** The answer to a permission request of this fragment. */
    open fun onPermissionResult(requestCode: Int, isGranted: Boolean) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onPermissionResult(requestCode, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    // ButterKnife bindings, error messages, keyboard (tests)

    private var unbinder: Unbinder? = null

    /** The ButterKnife bindings of the fragment's view, released with the view. */
    fun setUnbinder(unbinder: Unbinder) {
        this.unbinder = unbinder
    }

    override fun onDestroyView() {
        unbinder?.unbind()
        unbinder = null
        super.onDestroyView()
    }

    open fun showError(message: String?) {
        baseActivity?.showError(message)
    }

    // Blocking progress (study material)

    fun showLoadingDialog() {
        baseActivity?.showProgress()
    }

    fun hideLoadingDialog() {
        baseActivity?.hideProgress()
    }

    /** Hides the soft keyboard when a view of [root] that is not a text field is touched. */
    fun setupUi(root: ViewGroup) {
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child !is EditText) child.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) hideKeyboard()
                false
            }
            if (child is ViewGroup) setupUi(child)
        }
    }
}
