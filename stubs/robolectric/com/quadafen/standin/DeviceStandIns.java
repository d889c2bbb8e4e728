/*
 * Stand-in for the device around the app, set up before each run by Robolectric: the Android key
 * store provider and the file host (this TestEnvironmentLifecyclePlugin, named in
 * META-INF/services); the ABI's native library folder (named x86_64 or arm64 for this machine) and
 * the installed app's release signer, the certificate in stubs/keys/release.p12 (its Application
 * shadow, when the app is created).
 */
package com.quadafen.standin;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.quadafen.mobile.ShadowGroupVoice;
import com.quadafen.mobile.ShadowLobby;
import com.quadafen.mobile.ShadowPcGame;
import com.quadafen.mobile.ShadowWorld;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

public final class DeviceStandIns implements TestEnvironmentLifecyclePlugin {
  @Override public void onSetupApplicationState() {
    try {
      Security.removeProvider(AndroidKeyStoreStandIn.NAME);
      Security.addProvider(new AndroidKeyStoreStandIn());
      FileHost.start();
    } catch (Exception e) {
      throw new IllegalStateException("device stand-ins", e);
    }
  }

  @Implements(Application.class)
  public static class ShadowDeviceApplication extends ShadowApplication {
    @RealObject private Application app;

    /** A new app process: the runtime and server stand-ins start from their data files again. */
    @Implementation protected void onCreate() throws Exception {
      ShadowPcGame.reset();
      ShadowGroupVoice.reset();
      ShadowLobby.reset();
      ShadowWorld.reset();
      SDLActivity.mouseEvents.clear();
      String abi = System.getProperty("os.arch").matches("amd64|x86_64") ? "x86_64" : "arm64";
      app.getApplicationInfo().nativeLibraryDir = new File(app.getApplicationInfo().dataDir, "lib/" + abi).getPath();
      PackageInfo installed = ((ShadowPackageManager) Shadow.extract(app.getPackageManager()))
          .getInternalMutablePackageInfo(app.getPackageName());
      installed.signatures = new Signature[] {releaseSigner()};
      installed.signingInfo = new SigningInfo();
      ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(installed.signatures);
    }
  }

  private static Signature releaseSigner() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    try (InputStream in = new FileInputStream(new File(System.getProperty("stubs.dir"), "keys/release.p12"))) {
      keys.load(in, password);
    }
    return new Signature(keys.getCertificate("release").getEncoded());
  }
}
