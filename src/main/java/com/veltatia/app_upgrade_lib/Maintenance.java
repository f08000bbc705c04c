package com.veltatia.app_upgrade_lib;

import java.util.Map;

/**
 *
 * Maintenance class that represent all maintenance info.
 * Include general maintenance information (MaintenanceItem) and a map of
 * version control information (VersionControlItem).
 *
 */
public class Maintenance {

	/** The general Maintenance info */
	MaintenanceItem maintenanceItem;
	/** Version control information by key.*/
	Map<String, VersionControlItem> versionControlMap;

	public Maintenance(MaintenanceItem maintenanceItem, Map<String, VersionControlItem> versionControlMap){
		// Both references are stored as given, so the map is shared with the caller and null is
		// accepted.
		this.maintenanceItem = maintenanceItem;
		this.versionControlMap = versionControlMap;
	}

	public MaintenanceItem getMaintenanceItem() { return maintenanceItem; }

	public void setMaintenanceItem(MaintenanceItem maintenanceItem) { this.maintenanceItem = maintenanceItem; }

	/**
	 * Returns the stored map itself, so changes to it are seen here.
	 */
	public Map<String, VersionControlItem> getVersionControlMap() { return versionControlMap; }

	public void setVersionControlMap(Map<String, VersionControlItem> versionControlMap) { this.versionControlMap = versionControlMap; }

}
