/*
 * Each constant holds a fixed string key read through getKey; for example FORCE_TO_UPGRADE yields
 * "forceToUpgrade" and URL yields "url".
 */
package com.veltatia.app_upgrade_lib;

public enum ServiceKey {
	MAINTENANCE ("maintenance"),
	MAINTENANCE_MSG ("maintenanceMsg"),
	VERSION_CONTROL ("versionControl"),
	VERSION ("version"),
	SHOW_MESSAGE ("showMessage"),
	MESSAGE ("message"),
	FORCE_TO_UPGRADE ("forceToUpgrade"),
	URL ("url");
	
	private String key;
	
	private ServiceKey(final String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
