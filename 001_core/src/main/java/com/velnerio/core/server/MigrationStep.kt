package com.velnerio.core.server

/** Which part of the migration a batch belongs to, with its display label. */
enum class MigrationStep(val label: String) {
    /**
     * Declaration order sets ordinal and values() order; reordering changes both.
     */
    PHOTOS("사진"),
    MEMBERS("회원"),
    CONTRACTS("계약"),
    INVENTORY("재고 기록"),
    STOCK("재고 현황"),
}
