package com.velnerio.core.export

/** 셀 숫자 서식. */
enum class NumFormat { General, Integer, Won, Decimal }
