package com.velnerio.core.server

import kotlinx.serialization.Serializable

/** 체계별 현황판: 품목 재고 합계 행. */
@Serializable
public data class SummaryStockRow(
    val category: String,
    val name: String,
    val unit: String,
    val quantity: Double,
)
