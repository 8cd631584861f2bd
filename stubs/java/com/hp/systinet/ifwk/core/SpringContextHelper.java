/*
 * Stand-in for the maker's configuration library, which can't be had. The configuration
 * stand-in reads its file by the location that RuntimeContextFactory is given, so no Spring
 * context of the installation is set up here.
 */
package com.hp.systinet.ifwk.core;

public class SpringContextHelper {

    public static void init(String soaHome) {
    }
}
