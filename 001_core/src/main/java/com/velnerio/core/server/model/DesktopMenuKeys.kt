/*
 * Maps a user's permission strings to the ordered desktop menu keys they may see, with pc.use
 * gating the whole menu.
 */
package com.velnerio.core.server.model

object DesktopMenuKeys {
    const val DASHBOARD = "dashboard"
    const val INVENTORY = "inventory"
    const val CONTRACTS = "contracts"
    const val MEMBERS = "members"
    const val LESSONS = "lessons"

    const val CHAT_VIEW = "chat_view"
    const val PEOPLE = "people"
    const val AI = "ai"
    const val LOGS = "logs"
    const val SETTINGS = "settings"
    const val BACKUPS = "backups"

    const val PC_USE_PERMISSION = "pc.use"

    fun fromPermissions(permissions: Collection<String>): List<String> {
        val has = permissions::contains
        // Without pc.use nothing is shown, not even the dashboard, whatever other permissions are
        // held.
        if (!has(PC_USE_PERMISSION)) return emptyList()
        return buildList {
            add(DASHBOARD)
            if (has("inventory.read")) add(INVENTORY)
            if (has("contract.read")) add(CONTRACTS)
            if (has("member.read")) add(MEMBERS)
            // Either permission alone grants lessons, and holding both still adds it once.
            if (has("lesson.read") || has("lesson.manage.all")) add(LESSONS)
            if (has("chat.read.all")) add(CHAT_VIEW)
            if (has("people.manage")) add(PEOPLE)
            if (has("ai.manage")) add(AI)
            if (has("logs.read")) add(LOGS)
            // Settings and backups share one permission, so they always appear together, settings
            // first.
            if (has("settings.manage")) {
                add(SETTINGS)
                add(BACKUPS)
            }
        }
    }
}
