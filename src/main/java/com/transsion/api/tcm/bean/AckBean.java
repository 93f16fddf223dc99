/*
 * Holds the id and msgId that the ack JSON for one message echoes back.
 */
package com.transsion.api.tcm.bean;

/**
 * The ack sent back for a message.
 */
public class AckBean {

    public String id;

    public long msgId;
}
