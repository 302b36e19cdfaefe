/*
 * Implements AlgorithmCallback with an apply that leaves the pixels unchanged, and is open to
 * subclassing.
 */
package app.edit.filter

open class PassThroughFilter : AlgorithmCallback {
  override fun apply(argb: IntArray, w: Int, h: Int) {
  }
}
