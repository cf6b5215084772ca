/*
 * Stand-in for Alipay's SDK, which is not served and talks to Alipay's billing service: see README.md.
 */
package com.alipay.sdk.app;

/** Which Alipay environment payments go to. */
public final class EnvUtils {
    /**
     * Only stored here, where Alipay's SDK switches its payments to the sandbox gateway.
     */
    public enum EnvEnum { ONLINE, SANDBOX }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }

    /** For tests: the environment last set. */
    public static EnvEnum getEnv() {
        return env;
    }
}
