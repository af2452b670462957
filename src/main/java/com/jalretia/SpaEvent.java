/*
 * Lists six event kinds as plain constants with no data.
 */
package com.jalretia;

public enum SpaEvent {
    LOGIN,
    LOGOUT,
    PROFILE_UPDATE,
    TRANSFER_FUNDS,
    BILLPAY_SCHEDULED,
    RDC_SUCCESS
}
