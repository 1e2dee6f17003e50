package filters

/**
 * One filter of a list: its query [key], [type] ("multi" picks [items], "range" picks between [minValue] and
 * [maxValue]) and what is picked ([selectedItems] by item key, or [selectedMin]..[selectedMax]).
 */
class CouponFilter {
    var key: String = ""
    var type: String? = null
    var name: String? = null
    var items: ArrayList<Item>? = null
    var selectedItems: HashMap<String, String> = HashMap()
    var selectedMin: Int = 0
    var selectedMax: Int = 0
    var minValue: Int = 0
    var maxValue: Int = 0

    class Item {
        var key: String = ""
        var name: String? = null
    }
}
