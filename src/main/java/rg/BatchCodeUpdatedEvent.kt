package rg

/** App bus event: a batch's code changed (StudyMaterialFragment takes the new code). */
class BatchCodeUpdatedEvent(val batchCode: String?)
