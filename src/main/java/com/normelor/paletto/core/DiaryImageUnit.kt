/*
 * Fixed 600 by 600 dimensions for diary images, held in the companion object.
 */
package com.normelor.paletto.core

class DiaryImageUnit{
    companion object{
        val WIDTH = 600
        val HEIGHT = 600
    }
}
