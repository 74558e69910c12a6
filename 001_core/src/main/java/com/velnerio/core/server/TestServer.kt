/*
 * Holds fixed test fixtures: a base URL, an access/refresh token pair, four role-specific User
 * values and a reference timestamp. The user permission lists are nested: each fixture's list
 * contains every permission of the one below it, from member to pro, staff-pro and then admin, and
 * all four users carry version 1.
 */
package com.velnerio.core.server

import com.velnerio.core.server.model.User

/**
 * 테스트용 서버 주소·토큰과 역할별 고정 사용자 데이터.
 */
public object TestServer {

    /**
     * Compile-time constants, so callers can use them in other constant expressions and
     * annotations.
     */
    public const val BASE_URL: String = "https://server.test"
    /**
     * Paired with REFRESH_TOKEN as one token set.
     */
    public const val ACCESS_TOKEN: String = "test-access-1"
    public const val REFRESH_TOKEN: String = "test-refresh-1"

    /**
     * Adds the inventory.read/write, member.all and ai.scan permissions to PRO_USER's list, but no
     * delete, verify or management permissions.
     */
    public val STAFF_PRO_USER: User = User(
        id = "u-test-staff",
        name = "이서연",
        phone = "01000000003",
        roles = listOf("member", "staff", "pro"),
        permissions = listOf(
            "inventory.read",
            "inventory.write",
            "contract.read",
            "contract.write",
            "member.read",
            "member.write",
            "member.all",
            "progress.write",
            "lesson.read",
            "lesson.manage",
            "lesson.book",
            "chat.use",
            "self.contracts",
            "self.progress",
            "ai.scan",
            "ai.assistant",
        ),
        version = 1L,
    )

    /**
     * Has only the five self-service permissions that every other fixture also has.
     */
    public val MEMBER_USER: User = User(
        id = "u-test-member",
        name = "박지훈",
        phone = "01000000004",
        roles = listOf("member"),
        permissions = listOf(
            "lesson.book",
            "chat.use",
            "self.contracts",
            "self.progress",
            "ai.assistant",
        ),
        version = 1L,
    )

    /**
     * Adds contract, member, progress and lesson-management permissions to MEMBER_USER's list.
     */
    public val PRO_USER: User = User(
        id = "u-test-pro",
        name = "김민준",
        phone = "01000000002",
        roles = listOf("member", "pro"),
        permissions = listOf(
            "contract.read",
            "contract.write",
            "member.read",
            "member.write",
            "progress.write",
            "lesson.read",
            "lesson.manage",
            "lesson.book",
            "chat.use",
            "self.contracts",
            "self.progress",
            "ai.assistant",
        ),
        version = 1L,
    )

    /**
     * Includes every STAFF_PRO_USER permission plus the delete, verify, all-scope, logs, settings,
     * export and pc permissions.
     */
    public val ADMIN_USER: User = User(
        id = "u-test-admin",
        name = "홍길동",
        phone = "01000000001",
        roles = listOf("member", "admin"),
        permissions = listOf(
            "inventory.read",
            "inventory.write",
            "inventory.delete",
            "contract.read",
            "contract.write",
            "contract.delete",
            "member.read",
            "member.write",
            "member.all",
            "member.verify",
            "progress.write",
            "lesson.read",
            "lesson.manage",
            "lesson.manage.all",
            "lesson.book",
            "chat.use",
            "chat.read.all",
            "self.contracts",
            "self.progress",
            "ai.scan",
            "ai.assistant",
            "people.manage",
            "ai.manage",
            "logs.read",
            "settings.manage",
            "export.data",
            "pc.use",
        ),
        version = 1L,
    )

    /** 기준 타임스탬프 (epoch millis). */
    public const val NOW_MILLIS: Long = 1_794_720_000_000L

}
