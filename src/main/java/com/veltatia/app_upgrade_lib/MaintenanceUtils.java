/*
 * Two static checks over a MaintenanceItem: isMaintenance broadcasts an active item on the default
 * EventBus and returns true, while checkMaintenance routes the item to a CheckMaintenance callback
 * that the caller supplies.
 */
package com.veltatia.app_upgrade_lib;

import de.greenrobot.event.EventBus;

public class MaintenanceUtils {

    public static boolean isMaintenance(final MaintenanceItem maintenanceItem) {
        boolean result = false;
        if (maintenanceItem != null && maintenanceItem.isMaintenance()) {
            EventBus.getDefault().post(maintenanceItem);
            result = true;
        }
        return result;
    }

    public static void checkMaintenance(final MaintenanceItem maintenanceItem, CheckMaintenance action) {
        if (maintenanceItem != null) {
            if (maintenanceItem.isMaintenance()) {
                action.onStartMaintenanceActivity(maintenanceItem);
            } else {
                action.onMaintenanceDoNothing();
            }
        } else {
            // A null item is handled like one whose flag is off, so the callback gets exactly one
            // of its two calls in every case.
            action.onMaintenanceDoNothing();
        }
    }

    public interface CheckMaintenance {
        public void onStartMaintenanceActivity(final MaintenanceItem maintenanceItem);

        public void onMaintenanceDoNothing();
    }
}
