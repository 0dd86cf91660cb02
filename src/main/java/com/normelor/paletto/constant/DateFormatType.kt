/*
 * Integer codes for the four date format styles, numbered zero to three.
 */
package com.normelor.paletto.constant

object DateFormatType {
    val EMPHASIZE_DAY = 0
    val EMOTIONAL_PHRASE = 1
    val NORMAL = 2
    val NONE = 3
}
