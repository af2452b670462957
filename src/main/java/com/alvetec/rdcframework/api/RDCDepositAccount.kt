/*
 * Holds one deposit account's user, routing, member, account, session and MAC details as mutable
 * fields. summarize renders every field as a bulleted text block; isValid checks the fields needed
 * before use.
 */
package com.alvetec.rdcframework.api

/**
 * Simple data class containing pertinent information about each deposit account.
 */
class RDCDepositAccount() {
    var userName = ""
    var userEmail = ""
    var requestor = ""
    var routing = ""
    var member = ""
    var account = ""
    var accountType = RDCAccountTypes.SAVINGS
    var accountTitle = ""
    var timestamp = 0L
    var session = ""
    var mac = ""
    var profile: String? = null

    fun summarize(): String {
        return """
            * userName: $userName
            * userEmail: $userEmail
            * requestor: $requestor
            * routing: $routing
            * member: $member
            * account: $account
            * accountType: $accountType
            * accountTitle: $accountTitle
            * timestamp: $timestamp
            * session: $session
            * MAC: $mac
            * profile: $profile
        """.trimIndent()
    }

    /**
     * MAC must be exactly 32 characters and routing exactly 9; name, email, title, type and
     * profile go unchecked, so a default instance fails.
     */
    fun isValid(): Boolean {
        return mac.length == 32 && requestor.isNotEmpty() && routing.length == 9
                && session.isNotEmpty() && timestamp > 0
                && member.isNotEmpty() && account.isNotEmpty()
    }
}
