/*
 * Stand-in for the device and its launcher: Robolectric hosts the app here. Host starts the
 * stand-in backend, gives the settings a device would give (granted permissions, media info for
 * MediaPlayer, a microphone source), runs the app's main looper while its background work goes
 * on, follows the activities the app starts, and shows a screen as text and as a PNG.
 * The launcher (StartApp) and the tests use it; nothing here belongs to the app.
 */
package stubs.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.backend.StandInBackend;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static StandInBackend backend;

    private Host() {
    }

    /** Starts the stand-in backend once for this JVM. */
    public static synchronized StandInBackend backend() {
        if (backend == null) {
            try {
                backend = StandInBackend.start();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in backend did not start", e);
            }
        }
        return backend;
    }

    /** What a device gives the app: microphone permission and a silent microphone (media plays through HostMediaPlayer). */
    public static void deviceSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(new short[0]);
        standInDomains();
    }

    /** The microphone hears these samples once, then silence; a blocking read lasts as long as its audio (16 kHz). */
    public static void microphone(short[] samples) {
        final int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = next();
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                pace(blocking, size / 2);
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    data[offset + i] = next();
                pace(blocking, size);
                return size;
            }

            private short next() {
                synchronized (position) {
                    return position[0] < samples.length ? samples[position[0]++] : 0;
                }
            }
        });
    }

    private static void pace(boolean blocking, int samples) {
        try {
            if (blocking)
                Thread.sleep(samples / 16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper, letting background threads post to it, until cond holds. */
    public static boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and shows an activity, as the system does for an intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T show(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from its launcher activity and follows the activities it starts. */
    public static Activity launch(Class<? extends Activity> launcherActivity, long settleMs) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), launcherActivity.getName());
        return follow(show(intent), settleMs);
    }

    /**
     * Follows the activities that the app starts by itself, with the clock moving on as it would,
     * until one waits for the user: nothing new is started within settleMs.
     */
    public static Activity follow(Activity current, long settleMs) {
        while (true) {
            final Intent[] next = {null};
            for (long waited = 0; next[0] == null && waited < settleMs; waited += 250) {
                runUntil(() -> (next[0] = nextStarted()) != null, 250);
                if (next[0] == null)
                    advance(250);
            }
            if (next[0] == null)
                return current;
            current = show(next[0]);
        }
    }

    /** The visible texts and controls of an activity's window, one a line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = view.getId() > 0 && view.getResources() != null ? idName(view) : "";
        String line = null;
        if (view instanceof EditText)
            line = "field " + id + ": \"" + ((EditText) view).getText() + "\" (" + ((EditText) view).getHint() + ")";
        else if (view instanceof CompoundButton)
            line = "check " + id + " [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText();
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line = (view.isClickable() ? "button " : "text ") + id + ": " + ((TextView) view).getText();
        else if (view instanceof Spinner)
            line = "choice " + id + ": " + ((Spinner) view).getSelectedItem();
        else if (view instanceof ImageView && view.isClickable())
            line = "image button " + id;
        if (line != null)
            out.append(line.replace("\n", " ")).append(view.isEnabled() ? "" : " (disabled)").append('\n');
        if (view instanceof ViewGroup && !(view instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Draws an activity's window to a PNG file. */
    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** Stops the stand-in backend, as if it could not be reached; the next backend() starts a new one. */
    public static synchronized void stopBackend() {
        if (backend != null)
            backend.stop();
        backend = null;
    }

    /**
     * The stand-in's host names end in ".example", which TrustKit's domain check (used for the
     * speech websocket and the translate HTTP API) doesn't list as a top-level domain. Like the
     * hosts file, this lets the app's names reach the stand-in; it takes hold before first use.
     */
    public static void standInDomains() {
        try {
            Class<?> validator = Class.forName("com.datatheorem.android.trustkit.config.DomainValidator");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<Enum> arrayType = (Class<Enum>) Class.forName(validator.getName() + "$ArrayType");
            java.lang.reflect.Method update = validator.getDeclaredMethod("updateTLDOverride", arrayType, String[].class);
            update.setAccessible(true);
            update.invoke(null, Enum.valueOf(arrayType, "GENERIC_PLUS"), new String[] {"example"});
        } catch (java.lang.reflect.InvocationTargetException alreadyInUse) {
            // set before the first check in this JVM
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the app starts activities; the last one started (the one on top,
     * which nextStarted gives first), or null. Those started before it are dropped.
     */
    public static Intent started(long timeoutMs) {
        final Intent[] top = {null};
        runUntil(() -> (top[0] = nextStarted()) != null, timeoutMs);
        while (nextStarted() != null)
            ;
        return top[0];
    }
}
