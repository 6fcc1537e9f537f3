/*
 * Drives the SDK's binders through transact as the archive app would, under Robolectric, and
 * checks each call's effect on files in external storage, on live activities and on the process
 * exit. setUp runs init with ARCHIVE_APP as the only allowed package, so calls made as STRANGER
 * show the refusals. Tests that build an activity keep its controller in game, so tearDown
 * destroys it even after a failed assertion.
 */
package com.ralredex.app.sdk.binder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;

import com.ralredex.app.sdk.ArchiveManager;
import com.ralredex.app.sdk.BaseArchive;
import com.ralredex.app.sdk.archive.ArchiveUtils;
import com.ralredex.app.sdk.util.BundleBinderCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BinderJobsTest {
    private static final String ARCHIVE_APP = "com.example.archive";
    private static final String STRANGER = "com.example.other";
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh registry and its clients
     * map starts empty.
     */
    private final ClientRegistry registry = new ClientRegistry();
    private File sdcard;
    private ActivityController<Activity> game;

    // A callback binder whose death the test can bring about.
    static class CallbackBinder extends Binder {
        /**
         * Null until the binder under test calls linkToDeath, so a test that calls binderDied on
         * it relies on setLinkFunction having linked.
         */
        IBinder.DeathRecipient recipient;

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }
    }

    @Before
    public void setUp() {
        // Runs before every test, resetting the allowed list to ARCHIVE_APP alone.
        ArchiveManager.getInstance().init(RuntimeEnvironment.getApplication(), ARCHIVE_APP);
        sdcard = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        if (game != null) {
            // Destroying sends onActivityDestroyed, so ArchiveManager stops counting this
            // activity.
            game.pause().stop().destroy();
        }
    }

    // Calls the binder as the archive app would: interface token, package name, then the arguments.
    private static Parcel call(IBinder binder, int code, String packageName, Object... args) throws Exception {
        // Arguments must come in the order onTransact reads them for the given code, or the reads
        // go astray.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(BaseArchive.DESCRIPTOR);
        data.writeString(packageName);
        for (Object arg : args) {
            // A Boolean goes as 1 or 0 to match the readInt() != 0 on the other side.
            if (arg instanceof Boolean) {
                data.writeInt((Boolean) arg ? 1 : 0);
            } else if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof String[]) {
                data.writeStringArray((String[]) arg);
            } else {
                // Anything that is not a Boolean, String or String[] is taken to be a binder;
                // another type fails the cast.
                data.writeStrongBinder((IBinder) arg);
            }
        }
        // Rewinds to the interface token, since a local transact hands the same Parcel straight to
        // onTransact.
        data.setDataPosition(0);
        // A true return means onTransact handled the code rather than passing it to Binder.
        assertTrue(binder.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        // Consumes the no-exception marker, so the next read on the reply is the result itself.
        reply.readException();
        return reply;
    }

    private File write(String path, String content) throws Exception {
        File file = new File(sdcard, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        // Skips the 4-byte header that each archive here starts with, plain or from51, so
        // ZipInputStream begins at the first entry.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip, 4, zip.length - 4))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }

    // Runs the call with System.exit turned into an exception; gives the exit status, or null when none.
    private static Integer exitStatus(Callable<?> call) throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // A one-element array, because the anonymous SecurityManager can write only through an
        // effectively final reference.
        Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps the test running and lets the finally block
            // put the old manager back.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // Records the status and throws, so System.exit never ends the JVM.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            call.call();
        } catch (SecurityException e) {
            // the exit that was asked for
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    @Test
    public void linkKeepsCallbackUntilItDies() throws Exception {
        ArchiveBinderService service = new ArchiveBinderService();
        CallbackBinder callback = new CallbackBinder();
        call(service, BaseArchive.TRANSACTION_setLinkFunction, ARCHIVE_APP, callback);
        // The RemoteCallback that setLinkFunction built hands back the very binder that was sent.
        assertSame(callback, service.callback.asBinder());
        // Simulating the callback's death clears the service's callback.
        callback.recipient.binderDied();
        assertNull(service.callback);

        CallbackBinder first = new CallbackBinder();
        CallbackBinder second = new CallbackBinder();
        // "one" and "two" are not in the allowed list, yet both are kept, so linking is not
        // refused by that list here.
        call(registry, BaseArchive.TRANSACTION_setLinkFunction, "one", first);
        call(registry, BaseArchive.TRANSACTION_setLinkFunction, "two", second);
        assertEquals(2, registry.clients.size());
        first.recipient.binderDied();
        // Only the dead client's key goes; "two" stays registered.
        assertEquals(Arrays.asList("two"), new ArrayList<>(registry.clients.keySet()));
    }

    @Test
    public void zipsNamedFilesLeavingDataAuthOut() throws Exception {
        write("game/saves/slot1.dat", "level 3");
        write("game/shared_prefs/dataAuth", "secret");
        String[] named = {new File(sdcard, "game").getPath()};
        File plain = new File(sdcard, "out/plain.zip");
        File from51 = new File(sdcard, "out/from51.zip");
        // readInt 1 is the boolean true that zipFiles returned.
        assertEquals(1, call(registry, BaseArchive.TRANSACTION_zipFiles, ARCHIVE_APP, false, plain.getPath(), named).readInt());
        assertEquals(1, call(registry, BaseArchive.TRANSACTION_zipFiles, ARCHIVE_APP, true, from51.getPath(), named).readInt());
        // Entry names are relative to external storage, and dataAuth under shared_prefs is left
        // out.
        assertEquals(Arrays.asList("game/saves/slot1.dat"), entries(Files.readAllBytes(plain.toPath())));
        // from51: the archived files' size in the 4-byte header, and the whole file XORed
        byte[] data = Files.readAllBytes(from51.toPath());
        ArchiveUtils.xorBytes(data);
        // The header is big-endian 7, the bytes of "level 3"; the 6 bytes of "secret" would have
        // made it 13.
        assertArrayEquals(new byte[]{0, 0, 0, 7}, Arrays.copyOf(data, 4));
        // In the from51 archive, entry names carry an sdcard/ prefix.
        assertEquals(Arrays.asList("sdcard/game/saves/slot1.dat"), entries(data));
    }

    @Test
    public void collectsPathsOfTargetsLessExcludes() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        File keep = write("Android/data/" + pkg + "/files/slot1.dat", "1");
        write("Android/data/" + pkg + "/files/cache.tmp", "2");
        // With inCache true, targets are relative to external storage, and %s is filled with the
        // game's package.
        Parcel reply = call(registry, BaseArchive.TRANSACTION_collectPaths, ARCHIVE_APP, true,
                new String[]{"Android/data/%s/files"}, new String[]{".tmp"});
        // The exclude ".tmp" drops cache.tmp, and results come back as absolute paths.
        assertArrayEquals(new String[]{keep.getAbsolutePath()}, reply.createStringArray());

        // With inCache false, the target is a full path and is taken as given.
        reply = call(registry, BaseArchive.TRANSACTION_collectPaths, ARCHIVE_APP, false,
                new String[]{keep.getPath()}, new String[0]);
        assertArrayEquals(new String[]{keep.getAbsolutePath()}, reply.createStringArray());
    }

    @Test
    public void isGameActiveWhileAnActivityLives() throws Exception {
        // setup() runs create, start and resume, and onActivityCreated adds the activity to
        // ArchiveManager's list.
        game = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, call(registry, BaseArchive.TRANSACTION_isGameActive, ARCHIVE_APP).readInt());
        game.pause().stop().destroy();
        // Cleared so tearDown does not destroy the same activity again.
        game = null;
        assertEquals(0, call(registry, BaseArchive.TRANSACTION_isGameActive, ARCHIVE_APP).readInt());
    }

    @Test
    public void exitGameFinishesActivitiesAndExits() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup();
        Integer status = exitStatus(() -> call(registry, BaseArchive.TRANSACTION_exitGame, ARCHIVE_APP));
        // The SDK exits with status -1.
        assertEquals(Integer.valueOf(-1), status);
        // The activity was told to finish before the exit.
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void servesNoPackageThatTheGameDidNotName() throws Exception {
        // A live activity, so any refusal below comes from the package check and not from the game
        // being absent.
        game = Robolectric.buildActivity(Activity.class).setup();
        write("game/saves/slot1.dat", "level 3");
        File save = new File(sdcard, "out/save.zip");
        call(registry, BaseArchive.TRANSACTION_zipFiles, STRANGER, false, save.getPath(),
                new String[]{new File(sdcard, "game").getPath()});
        // No archive is written for a package outside the allowed list.
        assertFalse(save.exists());
        Parcel reply = call(registry, BaseArchive.TRANSACTION_collectPaths, STRANGER, true,
                new String[]{"game"}, new String[0]);
        // The refusal is an empty array rather than null, since createStringArray would give null
        // for a null array.
        assertEquals(0, reply.createStringArray().length);
        // A null status means System.exit was never called.
        assertNull(exitStatus(() -> call(registry, BaseArchive.TRANSACTION_exitGame, STRANGER)));
        assertFalse(game.get().isFinishing());
        // Reports inactive to STRANGER even while the activity lives.
        assertEquals(0, call(registry, BaseArchive.TRANSACTION_isGameActive, STRANGER).readInt());
    }

    @Test
    public void putBinderHandsTheBinderOnInABundle() {
        Bundle bundle = new Bundle();
        // At Robolectric's default SDK level, Bundle's public putBinder path is taken.
        BundleBinderCompat.putBinder(bundle, "archive", registry);
        assertSame(registry, bundle.getBinder("archive"));

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is pretended to be 17, below API 18, so the compat class takes its other path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            Bundle legacy = new Bundle();
            BundleBinderCompat.putBinder(legacy, "archive", registry);
            assertSame(registry, legacy.getBinder("archive"));
        } finally {
            // SDK_INT is a static field shared with later tests, so it is restored even when the
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
