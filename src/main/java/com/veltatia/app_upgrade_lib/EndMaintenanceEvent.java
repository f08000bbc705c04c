package com.veltatia.app_upgrade_lib;

/**
 * The EndMaintenanceEvent is used to notify to the other Activities
 * that the current maintenance is no more active and the user can navigate freely
 *
 */
public class EndMaintenanceEvent { }
