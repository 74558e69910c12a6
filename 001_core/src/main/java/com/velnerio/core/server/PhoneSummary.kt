/*
 * Holds a serializable per-phone summary of counts and amounts, combined field by field through
 * its plus operator; the private map merge handles the keyed breakdowns.
 */
package com.velnerio.core.server

import kotlinx.serialization.Serializable

/** Counts and amounts summarised for a phone; two summaries combine with [plus]. */
@Serializable
data class PhoneSummary(
  val members: Long = 0,
  val contracts: Long = 0,
  val contractAmount: Long = 0,
  val byPaymentMethod: Map<String, CountAmount> = emptyMap(),
  val inventoryRecords: Long = 0,
  val inventoryAmount: Long = 0,
  val byCategory: Map<String, CountAmount> = emptyMap(),
  val photos: Long = 0,
  val stockRows: Long = 0,
  val stock: List<SummaryStockRow> = emptyList(),
) {
  /**
   * Long totals are summed pairwise, and stock rows are concatenated with this summary's rows
   * first. Neither list is deduplicated.
   */
  operator fun plus(other: PhoneSummary) = PhoneSummary(
    members = members + other.members,
    contracts = contracts + other.contracts,
    contractAmount = contractAmount + other.contractAmount,
    byPaymentMethod = mergeCounts(byPaymentMethod, other.byPaymentMethod),
    inventoryRecords = inventoryRecords + other.inventoryRecords,
    inventoryAmount = inventoryAmount + other.inventoryAmount,
    byCategory = mergeCounts(byCategory, other.byCategory),
    photos = photos + other.photos,
    stockRows = stockRows + other.stockRows,
    stock = stock + other.stock,
  )

  /**
   * The key union keeps a's keys first, then b's new ones. A key missing on one side uses
   * CountAmount(), so "cash" only in a gives a["cash"] + CountAmount().
   */
  private fun mergeCounts(a: Map<String, CountAmount>, b: Map<String, CountAmount>): Map<String, CountAmount> =
    (a.keys + b.keys).associateWith { k -> (a[k] ?: CountAmount()) + (b[k] ?: CountAmount()) }
}
