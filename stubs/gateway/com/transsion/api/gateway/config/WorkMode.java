/*
 * Stand-in for the gateway SDK's work mode (see GateWaySdk): the two modes that this library uses.
 */
package com.transsion.api.gateway.config;

public enum WorkMode {
    MODE_TEST,
    MODE_ONLINE
}
