package co.valmera.app.data.model.chatV2.events

/** The downloads changed: the offline lists reload. */
class DownloadUpdateSocketEvent
