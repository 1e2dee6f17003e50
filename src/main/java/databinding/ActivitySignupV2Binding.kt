/*
 * Holds direct references to the views of the version-two signup screen, looked up once from an
 * inflated layout so callers don't search the tree again. inflate builds the view tree without a
 * parent and hands it to bind, which runs the constructor; each property initializer then calls
 * findViewById on root in declaration order. A missing id makes `!!` throw a NullPointerException,
 * so the binding either gets every view or fails while being created.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.R

/** View binding of layout/activity_signup_v2 (hand-written). */
class ActivitySignupV2Binding private constructor(val root: View) {
    val btnSubmit: View = root.findViewById(R.id.btnSubmit)!!
    val loader: View = root.findViewById(R.id.loader)!!
    val cbParent: CheckBox = root.findViewById(R.id.cbParent)!!
    val groupParents: View = root.findViewById(R.id.groupParents)!!
    val etUsername: EditText = root.findViewById(R.id.etUsername)!!
    val etEditEmail: EditText = root.findViewById(R.id.etEditEmail)!!
    val etEditMobile: EditText = root.findViewById(R.id.etEditMobile)!!
    val tvErrorName: TextView = root.findViewById(R.id.tvErrorName)!!
    val tvErrorEmail: TextView = root.findViewById(R.id.tvErrorEmail)!!
    val tvErrorPhone: TextView = root.findViewById(R.id.tvErrorPhone)!!
    val tvCountry: TextView = root.findViewById(R.id.tvCountry)!!
    val tvLoginWithMobile: TextView = root.findViewById(R.id.tvLoginWithMobile)!!
    val tvSubtitle: TextView = root.findViewById(R.id.tvSubtitle)!!
    val tvLogin: TextView = root.findViewById(R.id.tvLogin)!!
    val tvParentInfo: View = root.findViewById(R.id.tvParentInfo)!!
    val clName: View = root.findViewById(R.id.clName)!!
    val clEmail: View = root.findViewById(R.id.clEmail)!!
    val clMobile: View = root.findViewById(R.id.clMobile)!!
    val ivBack: View = root.findViewById(R.id.ivBack)!!
    val ivParentInfo: View = root.findViewById(R.id.ivParentInfo)!!

    companion object {
        /**
         * With a null parent the inflater drops the layout_ attributes of the layout's root, so
         * whoever adds root to a container supplies its layout params.
         */
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_signup_v2, null, false))

        fun bind(view: View) = ActivitySignupV2Binding(view)
    }
}
