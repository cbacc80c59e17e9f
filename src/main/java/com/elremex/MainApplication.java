/*
 * Supplies the React Native setup for the app. One host per application instance reads its debug,
 * new-architecture and Hermes switches from BuildConfig, and registers the autolinked packages
 * plus SdmReactPackage. getReactHost builds on that same host, and onCreate starts the native
 * library loader.
 */
package com.elremex;

import android.app.Application;
import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import com.elremex.SDM.SdmReactPackage;

import java.util.ArrayList;
import java.util.List;

public final class MainApplication extends Application implements ReactApplication {

  /**
   * The host is given the application as its context. The instance initializer block below sets
   * both flags when the anonymous host is built, before any of its overridden methods is called.
   */
  private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
    private boolean newArchEnabled;
    private final boolean hermesEnabled;

      @Override
      public boolean getUseDeveloperSupport() {
        return BuildConfig.DEBUG;
      }

      @Override
      protected List getPackages() {
        // PackageList gives the autolinked packages. SdmReactPackage is added after them so its
        // modules are registered in the same list.
        ArrayList packages = (new PackageList(this)).getPackages();
        packages.add(new SdmReactPackage());
        return packages;
      }

      @Override
      protected String getJSMainModuleName() {
        return "index";
      }

      @Override
      protected boolean isNewArchEnabled() {
        return this.newArchEnabled;
      }

      @Override
      protected Boolean isHermesEnabled() {
        return this.hermesEnabled;
      }

       {
        this.newArchEnabled = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        this.hermesEnabled = BuildConfig.IS_HERMES_ENABLED;
      }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
      return this.mReactNativeHost;
    }

    @Override
    public ReactHost getReactHost() {
      Context applicationContext = this.getApplicationContext();
      // The same ReactNativeHost is passed in, so both accessors share one set of packages and
      // flags.
      return DefaultReactHost.getDefaultReactHost(applicationContext, this.getReactNativeHost());
    }

    @Override
    public void onCreate() {
      super.onCreate();
      // Runs after super.onCreate and before any React Native code needs its native libraries.
      SoLoader.init(this, false);
    }
  }
