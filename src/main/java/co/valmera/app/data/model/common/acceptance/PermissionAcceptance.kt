package co.valmera.app.data.model.common.acceptance

/** The user's acceptance block of the profile response; parsed and kept, no member is read. */
class PermissionAcceptance
