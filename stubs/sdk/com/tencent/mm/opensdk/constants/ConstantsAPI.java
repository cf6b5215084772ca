/*
 * Stand-in for WeChat's OpenSDK, which only talks to the WeChat app (not to be had here): see README.md.
 */
package com.tencent.mm.opensdk.constants;

/** Command types of requests and answers. */
public interface ConstantsAPI {
    int COMMAND_SENDAUTH = 1;
    int COMMAND_SENDMESSAGE_TO_WX = 2;
    int COMMAND_PAY_BY_WX = 5;
}
