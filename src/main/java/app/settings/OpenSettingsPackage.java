/*
 * React Native package that registers one native module, AndroidOpenSettings, and no view
 * managers.
 */
package app.settings;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.levelasquez.androidopensettings.AndroidOpenSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenSettingsPackage implements ReactPackage {
    @Override
    public List createNativeModules(
            ReactApplicationContext reactContext) {

        // Each call builds a new module instance bound to the context passed in.
        List modules = new ArrayList<>();
        modules.add(new AndroidOpenSettings(reactContext));
        return modules;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        // The returned list is empty and cannot be changed.
        return Collections.emptyList();
    }

}
