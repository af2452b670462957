/*
 * Checks RDCAccountTypes.fromId: id 12 gives BUSINESS_CHECKING, and an unknown id such as 99 gives
 * SAVINGS.
 */
package com.alvetec.rdcframework

import com.alvetec.rdcframework.api.RDCAccountTypes
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTypesTest {
    @Test
    fun idsResolveAndUnknownFallsBackToSavings() {
        assertEquals(RDCAccountTypes.BUSINESS_CHECKING, RDCAccountTypes.fromId(12))
        assertEquals(RDCAccountTypes.SAVINGS, RDCAccountTypes.fromId(99))
    }
}
