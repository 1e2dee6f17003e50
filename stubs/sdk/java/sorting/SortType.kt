// Stand-in for the file picker's sorting types (Android-FilePicker's SortingTypes, not served here): how the
// document list is ordered. The stand-in picker hands the choice to the system picker, which keeps its own order.
package sorting

enum class SortType { NAME, NONE }
