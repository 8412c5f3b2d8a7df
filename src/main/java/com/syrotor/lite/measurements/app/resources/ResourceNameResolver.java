/*
 * Builds, once at construction, a map from integer view ids to their field names by reflecting
 * over the app's generated R class. loadResourceIds loads the package's R class through the
 * application context's class loader, picks the first nested class whose name contains "R$id", and
 * reads each of its public int fields. getResourceName then looks ids up in that map, returning
 * null for unknown ids or when loading failed.
 */
package com.syrotor.lite.measurements.app.resources;

import android.content.Context;

import com.syrotor.lite.measurements.app.AppState;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.logging.LogLevel;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * ResourceNameResolver class helps to resolve resource ids to their names.
 */
public class ResourceNameResolver {
    private String tag = this.getClass().getName();
    private SystemServices systemContext;
    private AppState appState;
    private HashMap idNames = new HashMap();
    private Context appContext;

    /**
     * Init ResourceNameResolver and load the ids of the app's R class.
     */
    public ResourceNameResolver(SystemServices systemContext, AppState appState, Context appContext) {
        this.systemContext = systemContext;
        this.appState = appState;
        this.appContext = appContext.getApplicationContext();

        loadResourceIds();
    }

    /**
     * Load mapping between IDs and their names.
     */
    private void loadResourceIds() {
        try {
            Class rClass = appContext.getClassLoader().loadClass(appState.getAppInfo().getPackageName() + ".R");

            Class idClasses[] = null;
            Class idClass = null;
            if (rClass == null) {
                systemContext.getLogger().log(tag, LogLevel.Functionality, "Resources not found");
                return;
            }

            idClasses = rClass.getDeclaredClasses();

            if (idClasses == null) {
                systemContext.getLogger().log(tag, LogLevel.Functionality, "Resources not found");
                return;
            }

            for (int i = 0; i < idClasses.length; i++) {
                // Matches the binary name, such as com.example.R$id, and the first match wins.
                if (idClasses[i].getName().contains("R$id")) {
                    idClass = idClasses[i];
                    break;
                }
            }

            if (idClass == null) {
                return;
            }

            Field fields[] = idClass.getFields();

            if (fields == null) {
                systemContext.getLogger().log(tag, LogLevel.Functionality, "Resources not found");
                return;
            }

            for (Field field : fields) {
                // Static fields are read with a null receiver; if two fields share an id, the
                // later field's name overwrites the earlier one.
                int id = field.getInt(null);
                String newname = field.getName();

                // The int key is boxed to Integer, so the lookup in getResourceName, which also
                // boxes, finds it.
                idNames.put(id, newname);
            }
        } catch (IllegalAccessException iae) {
            // Loading failures are logged and leave the map empty or partly filled, and
            // construction still completes.
            systemContext.getLogger().logException(tag, LogLevel.Basic, iae.toString(), iae);
        } catch (ClassNotFoundException cnfe) {
            systemContext.getLogger().logException(tag, LogLevel.Basic, cnfe.toString(), cnfe);
        }
    }

    /**
     * Get resource name by its id.
     */
    public String getResourceName(int id) {
        return (String) idNames.get(id);
    }
}
