package com.velnerio.core.server

/**
 * Originating context of an asset.
 */
object MediaPurpose {
    /**
     * Plain strings, not an enum, so MediaSpec.purpose accepts any text.
     */
    const val INVENTORY_SCAN = "inventory_scan"
    const val CONTRACT_SCAN = "contract_scan"
    const val PROGRESS = "progress"
    const val CHAT = "chat"
}
