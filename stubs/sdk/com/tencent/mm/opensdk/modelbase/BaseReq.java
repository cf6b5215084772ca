/*
 * Stand-in for WeChat's OpenSDK, which only talks to the WeChat app (not to be had here): see README.md.
 */
package com.tencent.mm.opensdk.modelbase;

/** A request to WeChat. */
public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
