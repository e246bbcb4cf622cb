/*
 * Build-time constants: a debug switch that is set off, and an analytics endpoint address.
 */
package com.calvotor.kingdomconquest3;

public final class HLConfig {
	  public static final boolean DEBUG_ENABLED = false;
	  public static final String ANALYTICS_URL = "http://analytics.studio.example";
}
