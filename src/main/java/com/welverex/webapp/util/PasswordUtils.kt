/*
 * Checks addresses typed on the sign-in and registration screens. Both checks first trim and
 * lowercase the address, so case and surrounding spaces never matter. isAdminEmail is an exact
 * match against the administrator set.
 */
package com.welverex.webapp.util

/** E-mail rules of the sign-in and registration screens. */
object PasswordUtils {

    /** Registration builds `@mail.example` addresses; staff also sign in with `@corp.example`. */
    private val INTERNAL_DOMAINS = listOf("@mail.example", "@corp.example")

    /** Accounts that the portal makes administrators (the stand-in server keeps the same list). */
    private val ADMIN_EMAILS = setOf("admin@mail.example", "admin@corp.example")

    fun isInternalEmail(email: String): Boolean {
        val e = email.trim().lowercase()
        // The length check requires at least one character before the suffix, so the bare domain
        // suffix alone is rejected.
        return INTERNAL_DOMAINS.any { e.endsWith(it) && e.length > it.length }
    }

    fun isAdminEmail(email: String): Boolean = email.trim().lowercase() in ADMIN_EMAILS
}
