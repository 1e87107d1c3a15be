package com.obberex.mhcsdk;

/**
 * Server addresses, without a trailing '/'. The login server is the one MHCSDK.authenticate or a
 * login stored under "login_server", else the setting "mhc.server" (a system property), else the
 * default server. The shard server is the "server_name_key" that globalLogin returned.
 */
public class Config {
    private static final String DEFAULT_SERVER = "https://www.obberex.com";

    public static String getLoginServer() {
        return MHCSDK.getValue("login_server", System.getProperty("mhc.server", DEFAULT_SERVER));
    }

    public static String getServer() {
        return MHCSDK.getValue("server_name_key", getLoginServer());
    }
}
