/*
 * Stand-in for the device's package manager reading an update archive: package and version come
 * from Robolectric's own reading of the file; the signers come from the archive's JAR (v1)
 * signature, verified by java.util.jar while every entry is read. An archive with an unsigned or
 * altered entry has no signers.
 */
package com.quadafen.standin;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
  @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, 0);
    if (info == null || (flags & (PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES)) == 0)
      return info;
    Certificate[] signers = null;
    try (JarFile archive = new JarFile(path, true)) {
      byte[] buffer = new byte[8192];
      for (Enumeration<JarEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        try (InputStream in = archive.getInputStream(entry)) {
          while (in.read(buffer) != -1) { }
        }
        Certificate[] these = entry.getCertificates();
        if (these == null || (signers != null && !java.util.Arrays.equals(signers, these))) return null;
        signers = these;
      }
      if (signers == null) return null;
      info.signatures = new Signature[signers.length];
      for (int i = 0; i < signers.length; i++) info.signatures[i] = new Signature(signers[i].getEncoded());
    } catch (Exception e) {
      return null;
    }
    info.signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(info.signatures);
    return info;
  }
}
