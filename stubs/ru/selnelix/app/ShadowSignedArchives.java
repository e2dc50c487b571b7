/*
 * Stand-in for the part of the device's package parser that reads an APK's signers, which
 * Robolectric cannot run on the JVM. A shadow of ApplicationPackageManager, used by the tests
 * through @Config(shadows = …): getPackageArchiveInfo gives Robolectric's own result, plus, with
 * GET_SIGNING_CERTIFICATES, the signers of the APK's v1 (jar) signature.
 */
package ru.selnelix.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowSignedArchives extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, 0);
    if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
    Set<Signature> signers = new LinkedHashSet<>();
    // Every entry outside META-INF must be signed, and all by the same certificates.
    try (JarFile jar = new JarFile(path, true)) {
      Set<Certificate> first = null;
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
        Set<Certificate> certificates = new LinkedHashSet<>();
        CodeSigner[] codeSigners = entry.getCodeSigners();
        if (codeSigners != null) for (CodeSigner signer : codeSigners) {
          certificates.add(signer.getSignerCertPath().getCertificates().get(0));
        }
        if (certificates.isEmpty() || (first != null && !first.equals(certificates))) return info;
        first = certificates;
      }
      if (first != null) for (Certificate certificate : first) signers.add(new Signature(certificate.getEncoded()));
    } catch (Exception unreadable) {
      return info;
    }
    SigningInfo signing = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(signers.toArray(new Signature[0]));
    info.signingInfo = signing;
    return info;
  }
}
