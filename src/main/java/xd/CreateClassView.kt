package xd

/** The add-a-class screen as its presenter sees it. */
interface CreateClassView {
    fun onClassCreated()
    fun onListEmpty()
    fun onDataCleared()
    fun onSubjectUpdated()
    fun onFacultyUpdated()
}
