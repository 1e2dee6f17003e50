package co.valmera.app.ui.common.offline.manager

/** The app's offline downloads (area 10); the drawer only hands it on. */
class OfflineManager
