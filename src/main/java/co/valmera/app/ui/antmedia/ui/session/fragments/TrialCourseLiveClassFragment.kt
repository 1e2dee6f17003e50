/*
 * Shows a course name and description. They come from the details passed to setCourseDetails, or
 * from the view model's getLiveCourseDetails when none were passed. The details are held untyped,
 * and only a LiveCourseDetails value fills the texts.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment
import viewmodel.LiveSessionViewModel

/** The trial-course side panel of a live class: the course details handed to it, else the class's own. */
class TrialCourseLiveClassFragment : BaseFragment() {

    private var details: Any? = null

    /**
     * This may be called before the view exists. The details are then stored and shown when
     * initViews runs.
     */
    fun setCourseDetails(details: Any?) {
        this.details = details
        view?.let { show(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_trial_course, container, false)

    override fun initViews(view: View) = show(view)

    private fun show(view: View) {
        // If non-null details are not a LiveCourseDetails, the view model is not consulted, and
        // both texts are set to null.
        val course = (details ?: ViewModelProvider(requireActivity(), viewModelFactory)[LiveSessionViewModel::class.java]
            .getLiveCourseDetails()) as? LiveSessionViewModel.LiveCourseDetails
        view.findViewById<TextView>(R.id.tvCourseName).text = course?.details?.name
        view.findViewById<TextView>(R.id.tvCourseDescription).text = course?.details?.description
    }
}
