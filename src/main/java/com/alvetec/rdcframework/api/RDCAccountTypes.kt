package com.alvetec.rdcframework.api

/**
 * Enumeration of the deposit account types and their numeric ids.
 */
enum class RDCAccountTypes(val id: Short) {
    /**
     * Business types sit ten above their personal counterparts, e.g. CHECKING 2 and
     * BUSINESS_CHECKING 12.
     */
    SAVINGS(1),
    CHECKING(2),
    LOAN(3),
    CREDIT_CARD(4),
    GL(5),
    BUSINESS_SAVINGS(11),
    BUSINESS_CHECKING(12),
    BUSINESS_LOAN(13),
    BUSINESS_CREDIT_CARD(14),
    BUSINESS_GL(15);

    companion object {
        /**
         * Resolve an account type enum value from an ID value.
         * Defaults to SAVINGS if no match found.
         */
        fun fromId(value: Short): RDCAccountTypes {
            // Unknown ids, including 0 or negatives, fall back to SAVINGS rather than failing.
            return entries.find { it.id == value } ?: SAVINGS
        }
    }
}
