/*
 * Robolectric tests for the plugin dex-optimization support: ELF validation, signing block and zip
 * reading, shell commands, dexopt naming and commands, extraction, directories, process checks, a
 * background optimizer behind a faked package service binder, main-thread posting and reflective
 * lookup. Inputs are built byte by byte into the TemporaryFolder: elf writes minimal ELF headers
 * and signedZip splices a signing block into an in-memory zip. The background test depends on
 * PathManager and DexOptHelper naming agreeing, since the fake binder writes exactly the file
 * those helpers name.
 */
package com.bytedance.pangle.dexopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.bytedance.pangle.env.MainLooperInstance;
import com.bytedance.pangle.env.PathManager;
import com.bytedance.pangle.env.ProcessUtils;
import com.bytedance.pangle.env.ThreadHelper;
import com.bytedance.pangle.reflect.cache.ReflectCache;
import com.bytedance.pangle.reflect.lookup.ReflectLookup;
import com.bytedance.pangle.util.zip.ApkSigningBlockReader;
import com.bytedance.pangle.util.zip.ZipEntryChecker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PangleTest {
    /**
     * A fresh temporary folder per test holds every built ELF, zip and output directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An ELF header of the given class (1/2), data order (1 LE, 2 BE) and version. */
    private File elf(int cls, int data, int version, boolean sections) throws IOException {
        boolean is64 = cls == 2;
        int eh = is64 ? 64 : 52, shent = is64 ? 64 : 40;
        // The leading NUL makes offset 0 the empty name, so the string-table section can name
        // itself at offset 1; the array is 11 bytes long.
        byte[] names = "\0.shstrtab\0".getBytes(StandardCharsets.US_ASCII);
        // Section headers follow the ELF header and the names directly: 64 + 11 = 75 for the
        // 64-bit class and 52 + 11 = 63 for the 32-bit one.
        int shoff = eh + names.length;
        // With sections the buffer is 75 + 128 = 203 bytes (64-bit) or 63 + 80 = 143 (32-bit). Any
        // data value other than 2 writes little-endian, so multi-byte fields match the order the
        // header claims except in the invalid-order case.
        ByteBuffer b = ByteBuffer.allocate(shoff + (sections ? 2 * shent : 0))
                .order(data == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Identification: magic, class, data order and ident version 1. Bytes 7 to 15 stay zero.
        b.put(new byte[]{0x7f, 'E', 'L', 'F', (byte) cls, (byte) data, 1});
        b.position(16);
        // From offset 16: type 3 (a shared object in the ELF standard), machine 0, then the
        // version argument, which the test sets to 2 to make a header invalid.
        b.putShort((short) 3).putShort((short) 0).putInt(version);
        // Entry 0, the program-header offset set to eh, then the section-header offset. These
        // fields are 8 bytes wide in the 64-bit class and 4 in the 32-bit class, which is why the
        // two header sizes differ.
        if (is64) b.putLong(0).putLong(eh).putLong(shoff); else b.putInt(0).putInt(eh).putInt(shoff);
        // Flags, header size, program-header entry size (56 or 32), zero program headers, and the
        // section-header entry size. Then a count of 2 with name-table index 1, or 0 and 0 without
        // sections.
        b.putInt(0).putShort((short) eh).putShort((short) (is64 ? 56 : 32)).putShort((short) 0)
                .putShort((short) shent).putShort((short) (sections ? 2 : 0)).putShort((short) (sections ? 1 : 0));
        b.put(names);
        if (sections) {
            // Section 0 stays all zero as the null section, and section 1 starts one entry later.
            b.position(shoff + shent);
            // Name offset 1 and type 3, a string table. Its data is the names written at offset
            // eh, with their length as the size.
            b.putInt(1).putInt(3);
            if (is64) b.putLong(0).putLong(0).putLong(eh).putLong(names.length);
            else b.putInt(0).putInt(0).putInt(eh).putInt(names.length);
        }
        File f = tmp.newFile();
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void elfFileIsToldValidOrNotFromItsHeader() throws Exception {
        // Both classes and both byte orders pass when the rest is well formed. The cases that fail
        // are class 3, data order 3, version 2, a damaged magic byte, and a file cut to 30 bytes,
        // which is less than even the 52-byte 32-bit header.
        assertTrue(ElfFile.isValidElf(elf(2, 1, 1, true)));
        assertTrue(ElfFile.isValidElf(elf(1, 2, 1, true)));
        assertFalse(ElfFile.isValidElf(elf(3, 1, 1, false)));
        assertFalse(ElfFile.isValidElf(elf(2, 3, 1, false)));
        assertFalse(ElfFile.isValidElf(elf(2, 1, 2, false)));
        File badMagic = elf(2, 1, 1, false);
        byte[] bytes = Files.readAllBytes(badMagic.toPath());
        bytes[1] = 'X';
        Files.write(badMagic.toPath(), bytes);
        assertFalse(ElfFile.isValidElf(badMagic));
        File shortFile = tmp.newFile();
        Files.write(shortFile.toPath(), Arrays.copyOf(Files.readAllBytes(elf(2, 1, 1, false).toPath()), 30));
        assertFalse(ElfFile.isValidElf(shortFile));
        // allDexFilesExist needs the file to exist and be an ELF.
        assertTrue(DexOptHelper.allDexFilesExist(elf(2, 1, 1, false).getPath()));
        assertFalse(DexOptHelper.allDexFilesExist(new File(tmp.getRoot(), "none").getPath()));
        assertFalse(DexOptHelper.allDexFilesExist(shortFile.getPath()));
    }

    /**
     * Each entry holds its own name as content, so an extracted entry can be checked by comparing
     * its bytes with its name.
     */
    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (String name : names) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(name.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A zip with an APK signing block holding one pair per id, spliced before the central directory. */
    private File signedZip(int... ids) throws IOException {
        byte[] zip = zip("classes.dex");
        ByteBuffer z = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // ZipOutputStream writes no archive comment, so the end-of-central-directory record is
        // exactly the last 22 bytes. Its field at offset 16 holds where the central directory
        // starts.
        int eocd = zip.length - 22;
        int cd = z.getInt(eocd + 16);
        // Each pair takes 16 bytes (length 8, id, value 7) and the trailer takes 24. The leading
        // size field is not counted, hence the extra 8 when allocating: one id gives size 40 and a
        // 48-byte block.
        long size = ids.length * 16L + 24;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size);
        for (int id : ids) block.putLong(8).putInt(id).putInt(7);
        // Trailer: the size again, then two fixed 8-byte values that make up the rest of the 24
        // counted bytes.
        block.putLong(size).putLong(2334950737559900225L).putLong(3617552046287187010L);
        // The central directory moves back by the block length, so its recorded offset is raised
        // by the same amount. The writes below place the block directly before it.
        z.putInt(eocd + 16, cd + block.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(zip, 0, cd);
        out.write(block.array());
        out.write(zip, cd, zip.length - cd);
        File f = tmp.newFile();
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    @Test
    public void apkSigningBlockIsRead() throws Exception {
        // readSignatureInfo returns three strings. Here the first pair is skipped, the second pair
        // fills the first two fields, and the third field stays empty.
        String[] v2 = ApkSigningBlockReader.readSignatureInfo(signedZip(0x42424242, 0x7109871a));
        assertFalse(v2[0].isEmpty());
        assertFalse(v2[1].isEmpty());
        assertEquals("", v2[2]);
        // The first v2/v3 pair in block order decides the scheme.
        String[] v3 = ApkSigningBlockReader.readSignatureInfo(signedZip(0xf05368c0, 0x7109871a));
        assertFalse(v3[0].isEmpty());
        assertNotEquals(v2[1], v3[1]);
        // A block with neither pair: no digest, an error, and no scheme carried over from the last file.
        String[] none = ApkSigningBlockReader.readSignatureInfo(signedZip(0x42424242));
        assertEquals("", none[0]);
        assertEquals("", none[1]);
        assertFalse(none[2].isEmpty());
        // A zip with no signing block at all gives three empty strings, unlike the
        // block-without-pair case, which fills the third field.
        File plain = tmp.newFile();
        Files.write(plain.toPath(), zip("a.txt"));
        assertArrayEquals(new String[]{"", "", ""}, ApkSigningBlockReader.readSignatureInfo(plain));
    }

    private static void assertArrayEquals(String[] expected, String[] actual) {
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
    }

    @Test
    public void zipEntriesAreChecked() throws Exception {
        File plain = tmp.newFile();
        Files.write(plain.toPath(), zip("a.txt", "lib/x.so"));
        // These entry names fill only the third field. Bytes that are not a zip give three empty
        // strings rather than an exception.
        String[] result = ZipEntryChecker.inspectZip(plain);
        assertEquals("", result[0]);
        assertEquals("", result[1]);
        assertFalse(result[2].isEmpty());
        File notZip = tmp.newFile();
        Files.write(notZip.toPath(), new byte[]{1, 2, 3});
        assertArrayEquals(new String[]{"", "", ""}, ZipEntryChecker.inspectZip(notZip));
    }

    @Test
    public void commandRunsAndItsOutputIsRead() {
        // exec is true only when the command runs and exits with status 0. A non-zero exit, an
        // empty array and a nonexistent binary all come back false instead of throwing.
        assertTrue(CommandRunner.exec(new String[]{"true"}));
        assertFalse(CommandRunner.exec(new String[]{"sh", "-c", "echo x; exit 3"}));
        assertFalse(CommandRunner.exec(new String[0]));
        assertFalse(CommandRunner.exec(new String[]{tmp.getRoot() + "/no-such-binary"}));
        // More output than a pipe buffer on both streams: the child only ends if both are drained.
        assertTrue(CommandRunner.exec(new String[]{"sh", "-c",
                "head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2"}));
    }

    @Test
    public void dexOptHelpersMapNamesAndBuildCommands() throws Exception {
        // Standalone mode yields nine parts, with the APK path ending the eighth and the output
        // path ending the ninth (endsWith allows a prefix); mode 0 yields one part fewer.
        String[] cmd = DexOptHelper.buildDexOptCommand("/p/base.apk", "/o/base.out", DexOptHelper.modeStandalone);
        assertEquals(9, cmd.length);
        assertTrue(cmd[7].endsWith("/p/base.apk"));
        assertTrue(cmd[8].endsWith("/o/base.out"));
        assertEquals(8, DexOptHelper.buildDexOptCommand("/p/base.apk", "/o/base.out", 0).length);
        // An unknown suffix keeps the name and gets the target suffix; the directory is dropped.
        String optimized = DexOptHelper.toOptimizedName("/data/plugin/base.zzz");
        assertTrue(optimized.startsWith("base.zzz") && optimized.length() > "base.zzz".length());
        // toTempOutputName of the bare name equals toOptimizedName of the full path, because the
        // directory is dropped.
        assertEquals(optimized, DexOptHelper.toTempOutputName("base.zzz"));
        File root = tmp.newFolder();
        // With no paths, allOutputsExist is true. With one path it turns true only once a file
        // named by toOptimizedName exists in the directory.
        assertTrue(DexOptHelper.allOutputsExist(root.getPath()));
        assertFalse(DexOptHelper.allOutputsExist(root.getPath(), "/p/base.zzz"));
        assertTrue(new File(root, optimized).createNewFile());
        assertTrue(DexOptHelper.allOutputsExist(root.getPath(), "/p/base.zzz"));
        // The host has no compiler binary, so running it fails.
        assertFalse(DexOptHelper.runDexOpt("/p/base.apk", "/o/base.out"));
        // DexInstaller.optimize also reports false for this name and version on the same host.
        assertFalse(new DexInstaller().optimize("plugin", 1));
    }

    @Test
    public void dexFileUtilsExtractEntryReadOnlyAndClearOnlyDirectChildren() throws Exception {
        File zipFile = tmp.newFile();
        Files.write(zipFile.toPath(), zip("classes.dex"));
        File dir = tmp.newFolder();
        DexFileUtils.NamedFile target = new DexFileUtils.NamedFile(dir, "out.dex");
        try (ZipFile zf = new ZipFile(zipFile)) {
            // The extracted file holds the entry's bytes and lacks owner write permission. The
            // count of 1 shows nothing else is left in the directory.
            DexFileUtils.extractEntry(zf, zf.getEntry("classes.dex"), target, "p");
        }
        assertEquals("classes.dex", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertFalse(Files.getPosixFilePermissions(target.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertEquals(1, dir.list().length);

        File sub = new File(dir, "sub");
        assertTrue(new File(sub, "inner").mkdirs());
        // clearDirectory removes files directly in dir but keeps the subdirectory and everything
        // inside it.
        DexFileUtils.clearDirectory(dir);
        assertArrayEquals(new String[]{"sub"}, dir.list());
        assertTrue(new File(sub, "inner").exists());
        // No count stored for the plugin: no dex paths.
        assertEquals("", DexFileUtils.getDexPaths("plugin", 1));
    }

    @Test
    public void pluginDirectoriesAreLaidOut() {
        // The root is resolved once per process under the files dir.
        String files = PathManager.getSubPath(null);
        // Opt and oat directories are created on request under the root and differ for the same
        // name and version.
        String opt = PathManager.getPluginOptDir("plug", 3);
        String oat = PathManager.getPluginOatDir("plug", 3);
        assertTrue(opt.startsWith(files) && new File(opt).isDirectory());
        assertTrue(oat.startsWith(files) && new File(oat).isDirectory());
        assertNotEquals(opt, oat);
        // The dex path is returned without being created, though its parent directory is.
        String dex = PathManager.getPluginDexDir("plug", 3);
        assertTrue(new File(dex).getParentFile().isDirectory());
        assertFalse(new File(dex).exists());
        // The plugin path is not created either, and it sits two levels below the root.
        File path = new File(PathManager.getPluginPath("other", 2));
        assertFalse(path.exists());
        assertEquals(new File(PathManager.getSubPath(null)), path.getParentFile().getParentFile());
        assertTrue(new File(PathManager.getDownloadDir()).isDirectory());
    }

    @Test
    public void processAndMainProcessChecksAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric the process name equals the package name, so the app counts as its
        // main process.
        assertEquals(app.getPackageName(), ProcessUtils.getProcessName());
        assertTrue(ProcessUtils.isMainProcess(app));
    }

    /** Robolectric's Parcel reads FileDescriptor.fd by reflection, which JDK 17 refuses: write a placeholder. */
    @Implements(Parcel.class)
    public static class FdParcel extends ShadowParcel {
        @Implementation
        protected static long nativeWriteFileDescriptor(long nativePtr, FileDescriptor val) {
            nativeWriteInt(nativePtr, -1);
            return 0;
        }
    }

    @Test
    @Config(shadows = FdParcel.class)
    public void backgroundDexOptOptimizesPendingPluginsThroughThePackageService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each key is a plugin name and each value its version, the same pair used for its paths
        // below. commit writes them before the background run starts.
        SharedPreferences prefs = DexOptHelper.getPreferences(app);
        prefs.edit().putInt("done", 1).putInt("pending", 2).commit();
        // The system package service, answering the shell command by writing the oat file of "done".
        File oat = new File(PathManager.getPluginOatDir("done", 1),
                DexOptHelper.toOptimizedName(PathManager.getPluginDexDir("done", 1)));
        File compiled = elf(2, 1, 1, false);
        // The static serviceBinder field is replaced by reflection, so the installer's
        // transactions reach this in-process Binder.
        Field binder = PackageManagerInstaller.class.getDeclaredField("serviceBinder");
        binder.setAccessible(true);
        binder.set(null, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Only a shell command transaction writes the file, and only the first time. Every
                // transaction gets a reply carrying no exception.
                if (code == IBinder.SHELL_COMMAND_TRANSACTION && !oat.exists()) {
                    try {
                        Files.copy(compiled.toPath(), oat.toPath());
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                reply.writeNoException();
                return true;
            }
        });

        // The optimization runs off the test thread, so the test polls up to 100 times with a 50
        // ms sleep, about five seconds in all, until the done entry disappears.
        BackgroundDexOpt.scheduleDexOpt();
        for (int i = 0; i < 100 && prefs.contains("done"); i++) Thread.sleep(50);
        assertFalse(prefs.contains("done"));
        // Called directly, this keeps the pending entry, because the fake binder never writes that
        // plugin's output.
        BackgroundDexOpt.runPendingOptimizations();
        assertTrue(prefs.contains("pending"));
    }

    @Test
    public void threadsAndMainLooperInstance() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        // The flag is still false after join because the main looper has not run yet. It turns
        // true only when idle runs the task, on the main looper.
        Thread worker = new Thread(() -> ThreadHelper.runOnMainThread(() -> ran.set(Looper.myLooper() == Looper.getMainLooper())));
        worker.start();
        worker.join();
        assertFalse(ran.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.get());
        assertNotNull(MainLooperInstance.getInstance());
    }

    /**
     * A private field, a private constructor and a private method are declared only on Base, so
     * lookups through Derived must search superclasses.
     */
    static class Base {
        private String secret = "s";

        private Base(int x) {
        }

        /**
         * Derived's implicit constructor calls this one, which is why Base keeps a non-private
         * no-argument constructor.
         */
        Base() {
        }

        private int twice(int x) {
            return 2 * x;
        }
    }

    static class Derived extends Base {
    }

    @Test
    public void reflectiveLookupFindsAndCachesMembers() throws Exception {
        // Inherited private members are not declared by Derived: found through the cache's lookup.
        assertEquals("s", ReflectLookup.findField(Derived.class, "secret").get(new Derived()));
        assertEquals(8, ReflectLookup.findMethod(Derived.class, "twice", int.class).invoke(new Derived(), 4));
        assertNotNull(ReflectLookup.findConstructor(Base.class, int.class).newInstance(1));
        // A private constructor of a class outside this test's nest can be called too.
        ((ElfFile) ReflectLookup.findConstructor(ElfFile.class, File.class).newInstance(elf(2, 1, 1, true))).close();
        // Repeated cache lookups return the identical Field and Method objects.
        assertSame(ReflectCache.findField(Derived.class, "secret"), ReflectCache.findField(Derived.class, "secret"));
        assertSame(ReflectCache.findMethod(Derived.class, "twice", int.class),
                ReflectCache.findMethod(Derived.class, "twice", int.class));
        // A lookup that matches nothing returns null instead of throwing, including a method whose
        // name exists but whose parameter types differ.
        assertNull(ReflectLookup.findField(Derived.class, "missing"));
        assertNull(ReflectLookup.findMethod(Derived.class, "twice", long.class));
        assertNull(ReflectLookup.findConstructor(Derived.class, String.class));
    }
}
