package ne

/** Marks the formatting [DateHelper] applies. */
interface DateFormatter
