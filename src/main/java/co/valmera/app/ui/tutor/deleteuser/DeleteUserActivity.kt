package co.valmera.app.ui.tutor.deleteuser

import co.valmera.app.ui.base.BaseActivity

/** Account deletion of a registered tutor: a plain screen (its content is not part of the first commit). */
class DeleteUserActivity : BaseActivity()
