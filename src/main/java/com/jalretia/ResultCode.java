/*
 * Result codes that the service compares by name with the reply's string.
 */
package com.jalretia;

enum ResultCode {
    OK,
    ACCOUNT_NOT_FOUND,
    WIDGET_DISABLED
}
