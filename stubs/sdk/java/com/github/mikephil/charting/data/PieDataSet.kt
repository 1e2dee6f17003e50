// Stand-in for MPAndroidChart's PieDataSet (not served here): a pie's entries, its label and slice colours.
package com.github.mikephil.charting.data

class PieDataSet(val entries: List<PieEntry>, val label: String?) {

    var colors: List<Int> = emptyList()
        private set

    fun setColors(vararg colors: Int) {
        this.colors = colors.toList()
    }
}
