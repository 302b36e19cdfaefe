// Stand-in for the TCF helper library's field definitions, which no registry serves; only the type
// is used (com/lanrovo/helper/exceptions/ValueOverflowException.kt).
package com.lanrovo.helper.core.tcf.helper

enum class FieldDefs
