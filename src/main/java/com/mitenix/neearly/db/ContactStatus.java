/*
 * Contact states, saved by name in the status column and read back with valueOf.
 */
package com.mitenix.neearly.db;

public enum ContactStatus {
    INITIAL, AUTH_REQ_SENT, AUTH_REQ_RECEIVED, AUTH_FIRST_REJECT, AUTH_FIRST_REJECTED, AUTH_2NDREQ_SENT, AUTH_REJECTED, FRIEND
}
