/*
 * Each constant's name prefixes stored keys, such as MODE_ONLINEiplist for a cached address list.
 */
package com.transsion.api.tcm.config;

/**
 * Picks the hosts: test, pre and production.
 */
public enum WorkMode {
    MODE_TEST,
    MODE_PRE,
    MODE_ONLINE
}
