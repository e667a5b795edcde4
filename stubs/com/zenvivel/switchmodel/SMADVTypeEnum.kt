package com.zenvivel.switchmodel

/**
 * Stand-in: the ad providers a switch order can name.
 */
enum class SMADVTypeEnum {
    TT, GDT
}
