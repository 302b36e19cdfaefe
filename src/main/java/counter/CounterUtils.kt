/*
 * Declares an empty singleton object with no members.
 */
package counter

object CounterUtils
