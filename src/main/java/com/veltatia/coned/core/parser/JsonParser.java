package com.veltatia.coned.core.parser;

import android.os.Handler;
import android.os.Looper;

import com.veltatia.app_upgrade_lib.EndMaintenanceEvent;
import com.veltatia.app_upgrade_lib.Maintenance;
import com.veltatia.app_upgrade_lib.MaintenanceItem;
import com.veltatia.app_upgrade_lib.MaintenanceUtils;
import com.veltatia.app_upgrade_lib.ServiceKey;
import com.veltatia.app_upgrade_lib.VersionControlItem;
import com.veltatia.app_upgrade_lib.VersionControlUtils;
import com.veltatia.coned.core.exceptions.ParserException;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.L;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.model.Login;
import com.veltatia.coned.model.SessionStatus;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * JSON parser (Jackson); the models bind through their getters and setters.
 */
public class JsonParser implements IParser {

    private static final String TAG = JsonParser.class.getSimpleName();

    /**
     * Shared: an ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public <T> T getResponseEntity(final String response, final Class<T> clazz) throws ParserException {
        try {
            return MAPPER.readValue(response, clazz);
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
            throw new ParserException(e.getMessage(), e);
        }
    }

    @Override
    public Login getLoginResponse(final String response) throws ParserException {
        return getResponseEntity(response, Login.class);
    }

    @Override
    public SessionStatus parseStatusResponse(final String response) throws ParserException {
        return getResponseEntity(response, SessionStatus.class);
    }

    /**
     * The document is one object: the URLs under their ConEdUrlKeys keys, "ElectricServiceMode",
     * "maintenance" and "maintenanceMsg", and "versionControl", a list of items each with
     * "version", "showMessage", "message", "forceToUpgrade" and "url". Keys that are missing leave
     * their stored URL as it was.
     */
    @Override
    public void parseUrls(final String response) throws ParserException {
        JsonNode root;
        try {
            root = MAPPER.readTree(response);
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
            throw new ParserException(e.getMessage(), e);
        }
        PreferencesHelper helper = PreferencesHelper.getInstance();

        for (ConEdUrlKeys key : ConEdUrlKeys.values()) {
            String url = getText(root, key.getKey());
            if (url != null) {
                helper.setUrl(key, url);
            }
        }
        String mode = getText(root, PreferencesHelper.ELECTRIC_SERVICE_MODE);
        if (mode != null) {
            helper.setElectricServiceMode(mode);
        }

        MaintenanceItem maintenanceItem = new MaintenanceItem();
        maintenanceItem.setMaintenance(root.path(ServiceKey.MAINTENANCE.getKey()).asBoolean());
        maintenanceItem.setMessage(getText(root, ServiceKey.MAINTENANCE_MSG.getKey()));
        helper.setMaintenance(maintenanceItem.isMaintenance(), maintenanceItem.getMessage());

        Map<String, VersionControlItem> versionControlMap = new HashMap<String, VersionControlItem>();
        for (JsonNode node : root.path(ServiceKey.VERSION_CONTROL.getKey())) {
            VersionControlItem item = new VersionControlItem();
            item.setShowMessage(node.path(ServiceKey.SHOW_MESSAGE.getKey()).asBoolean());
            item.setMessage(getText(node, ServiceKey.MESSAGE.getKey()));
            item.setForceToUpgrade(node.path(ServiceKey.FORCE_TO_UPGRADE.getKey()).asBoolean());
            item.setUrl(getText(node, ServiceKey.URL.getKey()));
            versionControlMap.put(getText(node, ServiceKey.VERSION.getKey()), item);
        }
        final Maintenance maintenance = new Maintenance(maintenanceItem, versionControlMap);

        // The item for this app's version; any other version gets an empty item.
        VersionControlItem versionControlItem = maintenance.getVersionControlMap().get(helper.getAppVersion());
        if (versionControlItem == null) {
            versionControlItem = new VersionControlItem();
        }
        helper.setVersionControl(versionControlItem);

        // Each check posts its item when it applies; with neither, an open maintenance screen is
        // told that maintenance is over. Posted from the main thread, so a screen that started
        // this load has started and registered before the event is delivered.
        final VersionControlItem item = versionControlItem;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!MaintenanceUtils.isMaintenance(maintenance.getMaintenanceItem())
                        && !VersionControlUtils.isVersionControl(item)) {
                    EventBus.getDefault().post(new EndMaintenanceEvent());
                }
            }
        });
    }

    /**
     * Null when the key is missing or holds null.
     */
    private static String getText(final JsonNode node, final String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? null : value.asText();
    }
}
