/*
 * Holds a pushed message's id, numeric msgId and data payload string.
 */
package com.transsion.api.tcm.bean;

/**
 * A message pushed by the server.
 */
public class MessageBean {

    public String id;

    public long msgId;

    public String data;
}
