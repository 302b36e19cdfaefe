/*
 * Mutable Int counter, zero by default, that accumulates deltas or is overwritten.
 */
package counter

data class DeltaCounter (private var count:Int = 0) {
    fun getCount():Int {
        return count;
    }

    fun addToCount(that:Int){
        count = count + that
    }

    fun setCount(that: Int){
        count = that
    }
}
