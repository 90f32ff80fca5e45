// The phone and its user, for the app on Robolectric: launches the manifest's launcher activity, follows
// the activities it starts, and plays a script of user actions (one command a line, # comments), keeping
// the app's clock in step with the wall clock so threads, AsyncTasks, handlers and timers run as on a
// phone. Each command and what came of it goes to stdout and to OUT/log.txt. Commands: see run().
package phone;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.*;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.*;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public final File out;
    /** What stopped the script: the app crashed, or a command could not be done. */
    public Throwable failure;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> sent = new ArrayList<>(); // intents to other apps, for `intents`
    private final StringBuilder said = new StringBuilder();
    private final PrintWriter log;
    private Intent away;       // the other app in front (gallery, mail...), until back or its answer
    private int awayCode;      // its request code, -1 when no result is due
    private Class<?> launcher; // the launcher activity, once launched
    private File gallery;      // the gallery's answer to the next pick
    private TextView typed;    // has the keyboard up
    private int toasts;
    private String toast;
    private long last = System.nanoTime(), toastUntil;
    private TwitterServer twitter;
    private volatile RuntimeException crash;
    private final Set<View> surfaces = new HashSet<>(); // SurfaceViews that have their surface

    public Phone(File out) throws IOException {
        this.out = out;
        out.mkdirs();
        log = new PrintWriter(new FileWriter(new File(out, "log.txt")), true);
        Stethoscope.setupPhone(app);
        ShadowChoreographer.setPaused(true); // frames come at 60 Hz of the app's clock, as on a screen
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        for (File d : new File[]{Environment.getDataDirectory(), Environment.getExternalStorageDirectory()})
            ShadowStatFs.registerStats(d, 1 << 20, 1 << 19, 1 << 19); // 4 GB, half free
        // A crash on any thread is held and then thrown from the next idle(), which stops the
        // script, whereas on a phone the process would be killed at once.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = new IllegalStateException("app crashed in thread " + t.getName(), e));
    }

    /** A phone with the app started and its main screen showing. */
    public static Phone start() throws IOException {
        Phone p = new Phone(new File(prop("out", "target/run")));
        p.play("start");
        if (p.failure != null) throw new AssertionError(p.said.toString(), p.failure);
        return p;
    }

    static String prop(String name, String dflt) {
        String v = System.getProperty(name);
        return v == null || v.isEmpty() || v.startsWith("${") ? dflt : v;
    }

    /** Plays the lines; returns what was printed. After a failure the rest is skipped. */
    public String play(String... lines) {
        int mark = said.length();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || failure != null) continue;
            say("> " + line);
            try {
                run(line.split("\\s+"), line);
                idle(250); // the user's pace
            } catch (Throwable e) {
                failure = e;
                StringWriter w = new StringWriter();
                e.printStackTrace(new PrintWriter(w));
                say("!! " + w.toString().trim().replaceAll("\n\tat (org.junit|jdk.internal|java.base/j|org.robolectric.internal).*", "")
                        .replace("\n", "\n!! "));
            }
        }
        return said.substring(mark);
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The shown view with this id name, topmost window first (else the first found); #N is the Nth clickable view without an id in the top window. */
    public View view(String name) {
        if (name.startsWith("#")) {
            List<View> w = windows(), nth = unnamed(w.get(w.size() - 1));
            return nth.get(Integer.parseInt(name.substring(1)) - 1);
        }
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        View any = null;
        List<View> w = windows();
        for (int k = w.size() - 1; k >= 0; k--)
            for (View v : all(w.get(k), new ArrayList<>())) {
                if (v.getId() == id && v.isShown()) return v;
                if (v.getId() == id && any == null) any = v;
            }
        if (any == null) throw new IllegalArgumentException("no view " + name + " on the screen");
        return any;
    }

    public void close() {
        if (twitter != null) twitter.stop();
        log.close();
    }

    private void run(String[] a, String line) throws Exception {
        String c = a[0], rest = a.length > 1 ? line.substring(line.indexOf(a[1])) : "";
        if (launcher == null && !Arrays.asList("launch", "start", "wav", "device", "bluetooth", "twitter", "gallery").contains(c)) begin();
        if (away != null && !Arrays.asList("back", "gallery", "intents", "screen", "wait", "wav", "device", "twitter", "sql", "prefs").contains(c))
            throw new IllegalStateException("another app is in front (" + away.getAction() + "): back, or gallery");
        switch (c) {
            case "launch": launch(); break;
            case "start": begin(); break;
            case "restart": // the app closed and started again; its database and preferences stay
                activity().finish();
                idle(500);
                begin();
                break;
            case "wait": idle((long) (Double.parseDouble(a[1]) * 1000)); break;
            case "tap": touch(view(a[1]), false); break;
            case "longpress": touch(view(a[1]), true); break;
            case "type": { // type ID text...
                TextView t = (TextView) view(a[1]);
                t.requestFocus();
                // The whole text replaces what was there in one setText, so a TextWatcher sees a
                // single change, whereas a keyboard enters it one character at a time.
                t.setText(rest.substring(a[1].length()).trim());
                if (t instanceof EditText) ((EditText) t).setSelection(t.length());
                typed = t;
                break;
            }
            case "row": { // row ID N [long]
                AdapterView<?> l = (AdapterView<?>) view(a[1]);
                int n = Integer.parseInt(a[2]);
                View child = l.getChildAt(n - l.getFirstVisiblePosition());
                if (a.length > 3) l.getOnItemLongClickListener().onItemLongClick(l, child, n, l.getAdapter().getItemId(n));
                else l.performItemClick(child, n, l.getAdapter().getItemId(n));
                break;
            }
            case "dialog": { // dialog positive|negative|neutral, dialog item N
                Dialog d = dialog();
                if (a[1].equals("item")) ((ShadowAlertDialog) Shadow.extract(d)).clickOnItem(Integer.parseInt(a[2]));
                else touch(((AlertDialog) d).getButton(a[1].equals("positive") ? Dialog.BUTTON_POSITIVE
                        : a[1].equals("negative") ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_NEUTRAL), false);
                break;
            }
            case "spinner": ((AdapterView<?>) view(a[1])).setSelection(Integer.parseInt(a[2])); break;
            case "date": { // date Y M D, M from 1
                DatePickerDialog d = (DatePickerDialog) dialog();
                d.updateDate(Integer.parseInt(a[1]), Integer.parseInt(a[2]) - 1, Integer.parseInt(a[3]));
                touch(d.getButton(Dialog.BUTTON_POSITIVE), false);
                break;
            }
            case "swipe": { // swipe ID left|right
                View v = view(a[1]);
                float w = v.getWidth(), y = v.getHeight() / 2f, f = a[2].equals("left") ? 0.3f : -0.3f;
                gesture(v, new float[][]{{w / 2 + f * w, y}}, new float[][]{{w / 2 - f * w, y}});
                break;
            }
            case "pinch": { // pinch ID in|out
                View v = view(a[1]);
                float x = v.getWidth() / 2f, y = v.getHeight() / 2f, d0 = x * (a[2].equals("out") ? 0.2f : 0.8f), d1 = x - d0;
                gesture(v, new float[][]{{x - d0, y}, {x + d0, y}}, new float[][]{{x - d1, y}, {x + d1, y}});
                break;
            }
            case "edgeswipe": { // from the left edge of the screen to the right
                View v = activity().getWindow().getDecorView();
                gesture(v, new float[][]{{2, v.getHeight() / 2f}}, new float[][]{{v.getWidth() * 0.7f, v.getHeight() / 2f}});
                break;
            }
            case "back": back(); break;
            case "shot": shot(a[1]); break;
            case "screen": screen(); break;
            case "intents":
                for (Intent i : sent) say("  " + describe(i));
                if (sent.isEmpty()) say("  none");
                sent.clear();
                break;
            case "device": // device on WAVFILE, device off
                if (a[1].equals("on")) Stethoscope.on(app, new File(a[2]));
                else Stethoscope.off(app);
                break;
            case "bluetooth": // bluetooth on|off, the phone's switch
                ((ShadowBluetoothAdapter) Shadow.extract(android.bluetooth.BluetoothAdapter.getDefaultAdapter())).setEnabled(a[1].equals("on"));
                break;
            case "headset": // headset plug|unplug [mic]
                // This is sent as an ordinary broadcast, so a receiver registered afterwards gets
                // nothing, whereas Android's headset-plug broadcast is sticky and reaches
                // receivers as they register.
                app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", a[1].equals("plug") ? 1 : 0)
                        .putExtra("microphone", a.length > 2 ? 1 : 0).putExtra("name", "Headset"));
                break;
            case "gallery": // the gallery's answer to the pending or the next pick
                gallery = new File(a[1]);
                if (!gallery.isFile()) throw new FileNotFoundException(a[1]);
                if (away != null && Intent.ACTION_PICK.equals(away.getAction())) pick();
                else say("  the next pick gets " + gallery);
                break;
            case "wav": // wav FILE BPM SECONDS [uneven]
                say("  wrote " + HeartWav.write(new File(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), a.length > 4));
                break;
            case "sql": sql(rest); break;
            case "prefs": prefs(); break;
            case "twitter": // twitter server, twitter page
                if (a[1].equals("page")) twitterPage();
                else {
                    twitter = TwitterServer.start(new File(out, "twitter"));
                    say("  twitter server started, posts go to " + new File(out, "twitter"));
                }
                break;
            default: throw new IllegalArgumentException("unknown command: " + c);
        }
    }

    /** Lets the phone run for ms of wall-clock time, the app's clock following. */
    public void idle(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        do {
            LockSupport.parkNanos(10_000_000);
            long now = System.nanoTime();
            // a frame at a time: a frame comes when the clock is set at or past its vsync, 16 ms after the last
            for (; now - last >= 16_000_000; last += 16_000_000) ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(16));
            follow();
            RuntimeException e = crash;
            crash = null;
            if (e != null) throw e;
        } while (System.nanoTime() < end);
    }

    // activities started and finished, other apps, toasts, the device
    private void follow() {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            ComponentName cn = r.intent.getComponent();
            if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                open(r.intent);
                continue;
            }
            sent.add(r.intent);
            say("  started " + describe(r.intent));
            if (away == null && activity() != null) stack.get(stack.size() - 1).pause().stop();
            away = r.intent;
            awayCode = r.requestCode;
            if (gallery != null && Intent.ACTION_PICK.equals(away.getAction())) pick();
        }
        for (int k = stack.size() - 1; k >= 0; k--) {
            ActivityController<? extends Activity> c = stack.get(k);
            if (!c.get().isFinishing()) continue;
            boolean top = k == stack.size() - 1;
            if (top && away == null) c.pause();
            // The finished activity is stopped and destroyed before the one below it restarts and
            // resumes, whereas Android resumes the one below first and stops and destroys the
            // finished one afterwards.
            c.stop().destroy();
            stack.remove(k);
            say("  " + c.get().getClass().getSimpleName() + " finished");
            if (top && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
        for (String e; (e = Stethoscope.events.poll()) != null; ) say("  device: " + e);
        surfaces();
        List<Toast> t = shadowOf(app).getShownToasts();
        for (; toasts < t.size(); toasts++) {
            toast = ReflectionHelpers.getField(Shadow.extract(t.get(toasts)), "text");
            toastUntil = System.nanoTime() + (t.get(toasts).getDuration() == Toast.LENGTH_LONG ? 3500 : 2000) * 1_000_000L;
            say("  toast: " + toast);
        }
    }

    private void launch() { // the icon
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        launcher = activity().getClass();
    }

    // as the compositor does: a shown SurfaceView gets its surface, a hidden one loses it
    private void surfaces() {
        Set<View> shown = new HashSet<>();
        for (View root : windows()) for (View v : all(root, new ArrayList<>())) if (v instanceof SurfaceView && v.isShown() && v.getWidth() > 0) shown.add(v);
        Set<View> both = new HashSet<>(shown);
        both.addAll(surfaces);
        for (View v : both) {
            boolean on = shown.contains(v);
            if (on == surfaces.contains(v)) continue;
            ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) {
                if (!on) cb.surfaceDestroyed(h);
                else {
                    cb.surfaceCreated(h);
                    cb.surfaceChanged(h, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
                }
            }
            if (on) surfaces.add(v);
            else surfaces.remove(v);
        }
    }

    // launch, then wait until the launcher activity has handed over (its intro played)
    private void begin() {
        if (stack.isEmpty()) launch();
        for (long end = System.nanoTime() + 60_000_000_000L; activity() != null && activity().getClass() == launcher && System.nanoTime() < end; )
            idle(100);
        idle(1000);
        say("  showing " + (activity() == null ? "nothing" : activity().getClass().getSimpleName()));
    }

    @SuppressWarnings("unchecked")
    private void open(Intent i) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            if (activity() != null) stack.get(stack.size() - 1).pause();
            // The activity below is stopped before the new one is created, whereas Android stops
            // it only after the new one has resumed.
            if (activity() != null && !activity().isFinishing()) stack.get(stack.size() - 1).stop();
            stack.add(Robolectric.buildActivity(cls, i).setup());
            last = System.nanoTime(); // building it here is slow; on a phone it is not
            say("  opened " + cls.getSimpleName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // the other app answers (or the user comes back) and the app is in front again
    private void comeBack(int code, Intent data) {
        Intent req = away;
        away = null;
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.restart();
        if (awayCode >= 0) shadowOf(c.get()).receiveResult(req, code, data);
        c.resume();
    }

    private void pick() {
        say("  gallery picked " + gallery);
        // The answer carries a file: URI, whereas a gallery app on a phone normally answers with a
        // content: URI.
        comeBack(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery.getAbsoluteFile())));
        gallery = null;
    }

    private void back() {
        if (activity() == null) {
            say("  (the home screen)");
        } else if (away != null) {
            say("  back from the other app");
            comeBack(Activity.RESULT_CANCELED, null);
        } else if (typed != null && typed.isShown()) { // the view sees it first, then the keyboard goes
            typed.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            typed.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            typed = null;
            say("  keyboard hidden");
        } else {
            typed = null;
            Dialog d = dialog();
            long t = SystemClock.uptimeMillis();
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent e = new KeyEvent(t, t, action, KeyEvent.KEYCODE_BACK, 0);
                if (d != null) d.dispatchKeyEvent(e);
                else activity().dispatchKeyEvent(e);
            }
        }
    }

    // a tap or long press lands on the view, or on the nearest ancestor that takes it
    private void touch(View v, boolean longPress) {
        if (!v.isShown()) throw new IllegalStateException(name(v) + " is not shown");
        while (!(longPress ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View) v = (View) v.getParent();
        // performClick and performLongClick are called directly, so no MotionEvent reaches the
        // view: touch listeners, onTouchEvent and a parent's onInterceptTouchEvent never see the
        // tap, unlike a finger on a phone.
        if (!v.isEnabled()) say("  " + name(v) + " is disabled");
        else if (longPress) v.performLongClick();
        else v.performClick();
    }

    // one or two fingers from `from` to `to` in 10 moves, in the view's coordinates
    private void gesture(View v, float[][] from, float[][] to) {
        long t0 = SystemClock.uptimeMillis(), t = t0;
        int n = from.length, second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        send(v, t0, t, MotionEvent.ACTION_DOWN, from, 1);
        if (n > 1) send(v, t0, t, MotionEvent.ACTION_POINTER_DOWN | second, from, 2);
        float[][] p = from;
        for (int k = 1; k <= 10; k++) {
            p = new float[n][2];
            for (int i = 0; i < n; i++)
                for (int j = 0; j < 2; j++) p[i][j] = from[i][j] + (to[i][j] - from[i][j]) * k / 10;
            send(v, t0, t += 16, MotionEvent.ACTION_MOVE, p, n);
        }
        if (n > 1) send(v, t0, t, MotionEvent.ACTION_POINTER_UP | second, p, 2);
        send(v, t0, t, MotionEvent.ACTION_UP, p, 1);
    }

    private static void send(View v, long down, long t, int action, float[][] p, int n) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (pp[i] = new MotionEvent.PointerProperties()).id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            (pc[i] = new MotionEvent.PointerCoords()).x = p[i][0];
            pc[i].y = p[i][1];
            pc[i].pressure = pc[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private Dialog dialog() {
        List<Dialog> d = ShadowDialog.getShownDialogs();
        for (int k = d.size() - 1; k >= 0; k--) if (d.get(k).isShowing()) return d.get(k);
        return null;
    }

    /** The windows on the screen, bottom first: the activity in front, then its dialogs and popups. */
    private List<View> windows() {
        List<View> r = new ArrayList<>();
        try {
            Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            for (View v : new ArrayList<View>(ReflectionHelpers.getField(g, "mViews"))) {
                boolean behind = false;
                for (ActivityController<? extends Activity> c : stack)
                    behind |= c.get() != activity() && c.get().getWindow().peekDecorView() == v;
                if (v.isShown() && !behind && away == null) r.add(v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    private static List<View> unnamed(View root) {
        List<View> r = new ArrayList<>();
        for (View v : all(root, new ArrayList<>())) if (v.getId() == View.NO_ID && v.isClickable() && v.isShown()) r.add(v);
        return r;
    }

    private static List<View> all(View v, List<View> into) {
        into.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), into);
        return into;
    }

    private static String name(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }

    private void shot(String name) throws IOException {
        List<View> w = windows();
        if (w.isEmpty()) throw new IllegalStateException("nothing of the app on the screen");
        for (View root : w) { // as the display would: draw at the app's time, drop views whose exit animation ended
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            for (View g : all(root, new ArrayList<>())) {
                List<View> gone = g instanceof ViewGroup ? ReflectionHelpers.getField(g, "mDisappearingChildren") : null;
                if (gone != null) for (View v : new ArrayList<>(gone))
                    if (v.getAnimation() == null || v.getAnimation().hasEnded()) ReflectionHelpers.callInstanceMethod(g, "finishAnimatingView",
                            ReflectionHelpers.ClassParameter.from(View.class, v), ReflectionHelpers.ClassParameter.from(Animation.class, null));
            }
        }
        Bitmap b = Bitmap.createBitmap(w.get(0).getWidth(), w.get(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        w.get(0).draw(c);
        // Each dialog is drawn centred on the screen, whatever its window gravity or x and y
        // offsets.
        for (View v : w.subList(1, w.size())) { // dialogs: centred, dimmed behind
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawARGB((int) (lp.dimAmount * 255), 0, 0, 0);
            c.save();
            c.translate((b.getWidth() - v.getWidth()) / 2f, (b.getHeight() - v.getHeight()) / 2f);
            v.draw(c);
            c.restore();
        }
        File f = new File(out, name + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        say("  " + f + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }

    // what the screen shows: per window, the shown views with an id or a text
    private void screen() {
        if (away != null) say("  another app: " + away.getAction());
        for (View root : windows()) {
            Activity a = activity();
            say("  [" + (a.getWindow().peekDecorView() == root ? a.getClass().getSimpleName() : "dialog") + "]");
            List<View> nth = unnamed(root);
            for (View v : all(root, new ArrayList<>())) {
                if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) continue;
                String s = nth.contains(v) ? "#" + (nth.indexOf(v) + 1) : name(v), text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
                if (text.isEmpty() && (s.isEmpty() || !s.startsWith("#") && v.getResources().getResourcePackageName(v.getId()).equals("android"))) continue;
                s += " (" + v.getClass().getSimpleName() + ")" + (text.isEmpty() ? "" : " \"" + text.replace("\n", "\\n") + "\"");
                if (v instanceof CompoundButton) s += ((CompoundButton) v).isChecked() ? " [on]" : " [off]";
                int res = v instanceof ImageView ? ReflectionHelpers.getField(v, "mResource") : 0;
                if (res != 0) s += " image=" + v.getResources().getResourceEntryName(res);
                if (v instanceof AdapterView) s += " rows=" + ((AdapterView<?>) v).getCount() + " selected=" + ((AdapterView<?>) v).getSelectedItemPosition();
                say("    " + s + (v.isEnabled() ? "" : " disabled"));
            }
        }
        if (toast != null && System.nanoTime() < toastUntil) say("  [toast] \"" + toast + "\"");
    }

    private String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getComponent() != null) s.append(" to ").append(i.getComponent().flattenToShortString());
        if (i.getPackage() != null) s.append(" package=").append(i.getPackage());
        if (i.getType() != null) s.append(" type=").append(i.getType());
        if (i.getData() != null) s.append(" data=").append(i.getData());
        Bundle x = i.getExtras();
        if (x != null) for (String k : new TreeSet<>(x.keySet())) {
            Object v = x.get(k);
            if (v instanceof Intent) v = "[" + describe((Intent) v) + "]";
            if (v instanceof Uri) v = file((Uri) v);
            if (v instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object o : (List<?>) v) l.add(o instanceof Uri ? file((Uri) o) : o);
                v = l;
            }
            s.append("\n    ").append(k).append(" = ").append(String.valueOf(v).replace("\n", "\n      "));
        }
        return s.toString();
    }

    private static String file(Uri u) {
        File f = new File(String.valueOf(u.getPath()));
        return !"file".equals(u.getScheme()) ? u.toString() : f + (f.isFile() ? " (" + f.length() + " bytes)" : " (missing)");
    }

    private void sql(String query) {
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(database().getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery(query, null)) {
            say("  " + String.join(" | ", c.getColumnNames()));
            while (c.moveToNext()) {
                StringBuilder s = new StringBuilder();
                for (int k = 0; k < c.getColumnCount(); k++) {
                    int t = c.getType(k);
                    s.append(k == 0 ? "  " : " | ").append(t == Cursor.FIELD_TYPE_BLOB ? "<" + c.getBlob(k).length + " bytes>"
                            : t == Cursor.FIELD_TYPE_NULL ? "null" : c.getString(k));
                }
                say(s.toString());
            }
            say("  (" + c.getCount() + " rows)");
        }
    }

    /** The app's database file, the only one it keeps. */
    public static File database() {
        return RuntimeEnvironment.getApplication().getDatabasePath("any").getParentFile().listFiles((d, n) -> n.endsWith(".db"))[0];
    }

    /** The rows of a query on the app's database, "a|b;c|d;", for tests. */
    public static String rows(String query) {
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(database().getPath(),
                null, SQLiteDatabase.OPEN_READONLY); Cursor c = d.rawQuery(query, null)) {
            StringBuilder s = new StringBuilder();
            while (c.moveToNext()) {
                for (int k = 0; k < c.getColumnCount(); k++) s.append(k == 0 ? "" : "|").append(c.getString(k));
                s.append(';');
            }
            return s.toString();
        }
    }

    // the preference files the app opened
    private void prefs() {
        Map<String, ?> opened = ReflectionHelpers.getField(app.getBaseContext(), "mSharedPrefsPaths");
        for (String n : new TreeSet<>(opened == null ? Collections.emptySet() : opened.keySet()))
            say("  " + n + ": " + new TreeMap<>(app.getSharedPreferences(n, 0).getAll()));
    }

    // the browser's part of the Twitter PIN page: load it (127.0.0.1 only), tell the app it finished,
    // and carry out the app's one script call, HTMLOUT.getPin(<first code element>)
    private void twitterPage() throws Exception {
        WebView w = null;
        for (View root : windows()) for (View v : all(root, new ArrayList<>())) if (v instanceof WebView && v.isShown()) w = (WebView) v;
        if (w == null) throw new IllegalStateException("no web page on the screen");
        ShadowWebView s = Shadow.extract(w);
        URL u = new URL(s.getLastLoadedUrl());
        if (!u.getHost().equals("127.0.0.1") && !u.getHost().equals("localhost")) throw new IllegalStateException("no network but 127.0.0.1: " + u);
        String html;
        try (InputStream in = u.openStream()) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        say("  loaded " + u + " (" + html.length() + " chars)");
        // Only onPageFinished is called, once, after the page has been read; onPageStarted never
        // comes, and the page is neither rendered nor are its own scripts run, unlike a WebView on
        // a phone.
        s.getWebViewClient().onPageFinished(w, u.toString());
        Matcher m = Pattern.compile("<code[^>]*>(.*?)</code>", Pattern.DOTALL).matcher(html);
        if (!String.valueOf(s.getLastLoadedUrl()).startsWith("javascript:window.HTMLOUT.getPin(")) return;
        if (!m.find()) throw new IllegalStateException("script error in the page: no code element");
        Object bridge = s.getJavascriptInterface("HTMLOUT");
        Method get = bridge.getClass().getDeclaredMethod("getPin", String.class);
        get.setAccessible(true);
        String pin = m.group(1);
        say("  javascript: HTMLOUT.getPin(\"" + pin + "\")");
        new Thread(() -> { // on the WebView's own bridge thread
            try {
                get.invoke(bridge, pin);
            } catch (ReflectiveOperationException e) {
                crash = new IllegalStateException("app crashed in getPin", e.getCause());
            }
        }, "JavaBridge").start();
    }

    private void say(String s) {
        System.out.println(s);
        log.println(s);
        said.append(s).append('\n');
    }
}
