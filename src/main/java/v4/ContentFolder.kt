package v4

/** A folder of downloaded content (no member is read). */
class ContentFolder
