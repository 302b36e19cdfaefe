/*
 * A runtime exception whose toString reports a field, a maximum and a value, each held as an
 * Optional that starts out empty.
 */
package com.lanrovo.helper.exceptions

import com.lanrovo.helper.core.tcf.helper.FieldDefs
import java.util.Optional

class ValueOverflowException : RuntimeException() {
    private val field: Optional<FieldDefs> = Optional.empty<FieldDefs>()
    private val max: Optional<Long> = Optional.empty<Long>()
    private val value: Optional<Long> = Optional.empty<Long>()
    override fun toString(): String {
        // Each Optional prints through its own toString, so an empty one appears as
        // Optional.empty.
        return "ValueOverflowException [field=" + field + ", max=" + max + ", value=" + value + "]"
    }
}
