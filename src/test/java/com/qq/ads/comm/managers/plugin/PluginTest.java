/*
 * Checks the plugin installer's file handling in a temporary folder. Extracting a bundled plugin
 * that the test app does not ship must throw and leave neither file behind. A random signature
 * must fail verification whether the file exists or not. A version file without a signature part
 * is read but rejected, and matchesFiles moves the plugin and version pair into a cache directory.
 * appendProcessDigest must add a stable suffix once the process name is known.
 */
package com.qq.ads.comm.managers.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bundledPluginIsNotUnpackedWhenTheAssetIsMissing() {
        File plugin = new File(tmp.getRoot(), "plugin.jar");
        File version = new File(tmp.getRoot(), "plugin.ver");
        // The test app has no such asset, so extraction throws and must not leave a partial plugin
        // or version file.
        assertThrows(Exception.class,
                () -> PluginInstaller.extractAssetPlugin(RuntimeEnvironment.getApplication(), plugin, version));
        assertFalse(version.exists());
        assertFalse(plugin.exists());
    }

    @Test
    public void installedPluginIsRefusedOnABadSignature() throws Exception {
        File plugin = tmp.newFile("plugin.jar");
        Files.write(plugin.toPath(), new byte[]{1, 2, 3});
        byte[] junk = new byte[256];
        // A fixed seed makes the 256 random bytes the same on every run; NO_WRAP keeps the Base64
        // on one line.
        new Random(7).nextBytes(junk);
        String badSig = Base64.encodeToString(junk, Base64.NO_WRAP);
        assertFalse(SignatureVerifier.Holder.INSTANCE.verifyFile(badSig, plugin));
        // A missing file also gives false rather than an exception.
        assertFalse(SignatureVerifier.Holder.INSTANCE.verifyFile(badSig, new File(tmp.getRoot(), "none")));

        // A version file without a signature part is read but not accepted.
        File version = new File(tmp.getRoot(), "v/plugin.ver");
        // The v directory is not created beforehand, yet the content is read back below, so
        // writeText creates the parent.
        PluginFiles.writeText("12", version);
        PluginInfo info = new PluginInfo(plugin, version);
        assertFalse(info.loadInfo());
        assertEquals("12", info.getContent());
        assertNull(info.getSignature());
        // A missing plugin file makes loadInfo fail even with a readable version file.
        assertFalse(new PluginInfo(new File(tmp.getRoot(), "none"), version).loadInfo());
        // A null target is reported as an IOException.
        assertThrows(IOException.class, () -> PluginFiles.writeText("x", null));

        // The pair is moved to the cache location, plugin first.
        File cachePlugin = new File(tmp.getRoot(), "cache/p.jar");
        File cacheVersion = new File(tmp.getRoot(), "cache/p.ver");
        assertTrue(new File(tmp.getRoot(), "cache").mkdirs());
        // Returns true and moves both files; neither remains at the old paths.
        assertTrue(info.matchesFiles(cachePlugin, cacheVersion));
        assertTrue(cachePlugin.exists() && cacheVersion.exists());
        assertFalse(plugin.exists() || version.exists());
        assertTrue(new PluginInfo(cachePlugin, cacheVersion).matchesFiles(cachePlugin, cacheVersion));
        // The old paths no longer exist after the move, so a PluginInfo still pointing at them
        // does not match.
        assertFalse(new PluginInfo(plugin, version).matchesFiles(cachePlugin, cacheVersion));
    }

    @Test
    public void directoryNamesCarryTheProcessDigestOnceTheProcessIsKnown() {
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric the process name equals the package name.
        assertEquals(app.getPackageName(), PluginInstaller.getProcessName(app));
        String named = PluginInstaller.appendProcessDigest("dir");
        assertTrue(named.startsWith("dir"));
        assertNotEquals("dir", named);
        // The same input gives the same name twice, so the suffix is stable within the process.
        assertEquals(named, PluginInstaller.appendProcessDigest("dir"));
        // An empty name is returned unchanged, with no suffix added.
        assertEquals("", PluginInstaller.appendProcessDigest(""));
    }
}
