/*
 * React Native package that exposes a single native module, Module, built with the application
 * context, and no view managers.
 */
package com.elremex.SDM;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdmReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        // Each call builds a fresh module bound to the context passed in.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new Module(reactContext) );

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {

        return Collections.emptyList();
    }
}
