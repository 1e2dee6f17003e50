package co.valmera.app.ui.tutor.createtest.section

import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.ui.base.BaseFragment

/** The sections step of a class test; the test editor hears the sections it sets (never shown in the app yet). */
class ClassTestSectionFragment : BaseFragment() {

    /** The host of the sections step. */
    interface SectionListener {
        fun onSectionsUpdated(sections: ArrayList<TestSections>, total: String, replace: Boolean)
    }
}
