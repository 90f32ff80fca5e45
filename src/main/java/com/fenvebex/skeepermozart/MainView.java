/*
 * Runs the app's main screen: a left sliding menu and six page fragments, created on first use and
 * swapped into one content area, plus overlay layouts for a measurement result form and a mode
 * selector. onCreate builds views, menu and dialogs, then initializeApp loads settings, starts
 * Bluetooth, listens for headset and Bluetooth audio broadcasts, loads stored profiles and picks
 * the first page. Pages report events through onValuesChanged(module, value), and Bluetooth state
 * arrives through onProgress and the profile callbacks; both drive switchPage, the title, the
 * dialogs and measureState. Measuring starts only with a current profile, a connected headset and
 * the measure page in measuring state, else a static flag defers it.
 */
package com.fenvebex.skeepermozart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.bluetooth.ProfileCallback;
import com.fenvebex.skeepermozart.database.ProfileDao;
import com.fenvebex.skeepermozart.database.SettingsDao;
import com.fenvebex.skeepermozart.database.SkeeperDatabase;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.monitor.FacebookShare;
import com.fenvebex.skeepermozart.ui.BaseFragment;
import com.fenvebex.skeepermozart.ui.GuideFragment;
import com.fenvebex.skeepermozart.ui.GuideResources;
import com.fenvebex.skeepermozart.ui.HistoryFragment;
import com.fenvebex.skeepermozart.ui.MeasureFragment;
import com.fenvebex.skeepermozart.ui.MeasureResultUi;
import com.fenvebex.skeepermozart.ui.ModeSelector;
import com.fenvebex.skeepermozart.ui.ProfileEditFragment;
import com.fenvebex.skeepermozart.ui.ProfileFragment;
import com.fenvebex.skeepermozart.ui.SettingsFragment;
import com.fenvebex.skeepermozart.ui.ValuesListener;
import com.fenvebex.skeepermozart.util.AppConfig;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;
import com.fenvebex.skeepermozart.util.ProgressListener;
import com.fenvebex.skeepermozart.util.ShareSNS;
import com.fenvebex.skeepermozart.util.SoundEngine;

import java.io.File;

/**
 * Shared state lives in public statics, so startMeasuring reaches the last created instance
 * through mainActivity.
 */
public class MainView extends SlidingFragmentActivity implements View.OnClickListener, ProfileCallback,
        ValuesListener, ProgressListener {
    /**
     * Set in onCreate; startMeasuring and the save-failure toast use it, so neither works before
     * an instance exists.
     */
    public static Activity mainActivity = null;
    /**
     * Reset to false at the start of initializeApp, before the headset receiver is registered.
     */
    public static boolean headsetPlugged = false;
    public static boolean headsetHasMic = false;
    /**
     * Set by refreshBluetoothState when the headset connects while measuring cannot start yet;
     * switchPage(1) clears it and calls startMeasuring while measureState is 4096.
     */
    public static boolean pendingMeasureStart = false;
    SlidingMenu slidingMenu;
    RelativeLayout titleAreaLayout;
    ImageView profileImageView;
    TextView profileLabel;
    ImageButton menuButton;
    TextView mainTitle;
    TextView selectedModeName;
    ImageView bluetoothIcon;
    RelativeLayout darkBackground;
    RelativeLayout measureResultLayout;
    RelativeLayout modeSelectLayout;
    FacebookShare lifecycleHelper;
    /**
     * One slot per page: 0 profile list, 1 measure, 2 history, 3 guide, 4 settings, 5 profile
     * edit. switchPage fills a slot on first visit and reuses it afterwards, so a slot may still
     * be null; callers that talk to a page before showing it check for that.
     */
    protected BaseFragment[] fragments = new BaseFragment[6];
    /**
     * Starts at -1, matching no page, so the first switchPage call always creates and shows a
     * page.
     */
    private int currentPage = -1;
    /**
     * Time of the back press that showed the exit toast; a second press within 2000 ms of it
     * closes the app.
     */
    private long lastBackPressTime = 0;
    /**
     * Cleared by onValuesChanged(-1, 8) and set by (-1, 7) together with the menu's swipe mode;
     * while false the menu button no longer toggles the menu.
     */
    private boolean menuEnabled = true;
    private Handler delayHandler;
    private Runnable delayedTask;
    private BroadcastReceiver headsetReceiver;
    private Toast exitToast;
    AlertDialog disconnectDialog = null;
    ProgressDialog progressDialog = null;
    private final int progressPageIndex = 4;
    private final int profilePageIndex = 5;
    /**
     * Created in initSlidingMenu; refreshBluetoothState posts measureStartTask to it 1500 ms after
     * a connection event.
     */
    Handler callbackHandler;
    private Runnable measureStartTask;
    // 4096: measuring, 4097: playing the saved record
    int measureState = 4096;
    /**
     * True from API 19 up; then the status bar is translucent and the menu background turns black
     * while the result form or mode selector is open, and back to menuBackgroundColor when it
     * closes.
     */
    boolean isModernApi = false;
    /**
     * Menu background restored whenever an overlay that turned it black is closed.
     */
    int menuBackgroundColor = 0xFFC0DD76;

    /**
     * onCreate gives these sets their durations (500 ms in, 700 ms out) and attaches
     * fadeOutListener to the out set.
     */
    AnimationSet fadeInSet = new AnimationSet(true);
    AnimationSet fadeOutSet = new AnimationSet(true);
    Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    Animation.AnimationListener fadeOutListener = new MainAnimationListener(this);
    SlidingMenu.OnOpenListener menuOpenListener = new MainSlideOpenListener(this);

    SlidingMenu.OnCloseListener menuCloseListener = new MainSlideCloseListener(this);
    /**
     * Updates the Bluetooth icon and, with the headset connected, tries to start measuring. On the
     * measure page in measuring state, a connection event (true) waits 1500 ms through
     * measureStartTask, while false, as the profile callbacks pass, starts at once; on any other
     * page or in playback it only sets pendingMeasureStart. Example: connect while on history,
     * then open measure with measureState 4096, and switchPage starts measuring. The icon goes
     * through runOnUiThread so this can run from any thread.
     */
    void refreshBluetoothState(boolean isConnection){
        int stateResId;
        if (BluetoothManager.getInstance().isHeadsetConnected() == true) {
            stateResId = R.drawable.icon_bluetooth_on;
            if (currentPage == 1 && measureState == 4096) {
                if (isConnection == true) {
                    callbackHandler.postDelayed(measureStartTask, 1500);
                } else {
                    startMeasuring();
                }
            } else {
                pendingMeasureStart = true;
            }
        } else {
            stateResId = R.drawable.icon_bluetooth;
        }
        runOnUiThread(new MainImageRunnable(this, stateResId));
    }

    /**
     * Posts the title change for page index to the UI thread; switchPage calls it on every real
     * switch.
     */
    private void updatePageTitle(int index) {
        runOnUiThread(new ConditionTextRunnable(this, index));
    }

    /**
     * Does nothing without a current profile or a connected headset; otherwise it sets the headset
     * mode to the current profile's type and, only if setMode returns true, shows the mode toast
     * through mainActivity on the UI thread.
     */
    public static void startMeasuring() {
        if (BabyProfile.current != null) {
            if (BluetoothManager.getInstance().isHeadsetConnected() == true) {
                if (BluetoothManager.getInstance().setMode(BabyProfile.current.type) == true) {
                    mainActivity.runOnUiThread(new ModeToastRunnable());
                }
            }
        }
    }

    /**
     * Builds the behind view, sizing it from design values scaled by UiConstants.scaleX and
     * scaleY, then configures the SlidingMenu. It also creates delayHandler, callbackHandler and
     * their runnables, so it must run before anything posts them, such as refreshBluetoothState.
     */
    private void initSlidingMenu() {
        setBehindContentView(R.layout.activity_menu);
        profileImageView = (ImageView) findViewById(R.id.iv_menu_profile_picture);
        profileLabel = (TextView) findViewById(R.id.tv_menu_profile_text);
        // Text size is in pixels, scaled by scaleY; with scaleY 0.5 it becomes 42 px.
        profileLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 84 * UiConstants.scaleY);
        LinearLayout profileLayout = (LinearLayout) findViewById(R.id.ll_menu_profile_view);
        ImageUtils.setViewSize(profileLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                292);
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) profileImageView
                .getLayoutParams();
        // The picture is square, both sides scaled by scaleY, with a left margin scaled by scaleX:
        // at scaleX 1 and scaleY 0.5 it is 87 by 87 px, 58 px in.
        imageParams.width = (int) (175 * UiConstants.scaleY);
        imageParams.height = (int) (175 * UiConstants.scaleY);
        imageParams.setMargins((int) (58 * UiConstants.scaleX), 0, 0, 0);
        profileImageView.setLayoutParams(imageParams);

        // menuLayoutIds, menuTextIds and GuideResources.menuIcons are parallel arrays; the last
        // two need at least as many entries as the first. Every item shares this activity as click
        // listener.
        for (int index = 0; index < UiConstants.menuLayoutIds.length; index++) {
            LinearLayout layout = (LinearLayout) findViewById(UiConstants.menuLayoutIds[index]);
            ImageUtils.setViewSize(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                    160);
            layout.setOnClickListener(this);
            TextView menuText = (TextView) findViewById(UiConstants.menuTextIds[index]);
            Drawable menuIcon = getResources().getDrawable(
                    GuideResources.menuIcons[index]);
            // The icon starts 58*scaleX from the left and is 120*scaleY wide and 160*scaleY tall;
            // at scale 1 its bounds are 58,0,178,160. Each product is truncated to int before
            // adding.
            menuIcon.setBounds(
                    (int) (58 * UiConstants.scaleX),
                    0,
                    (int) (120 * UiConstants.scaleY)
                            + (int) (58 * UiConstants.scaleX),
                    (int) (160 * UiConstants.scaleY));
            menuText.setCompoundDrawables(menuIcon, null, null, null);
            // The gap adds the same 58 px inset used in the icon bounds to a 25 px spacing: 83 px
            // at scaleX 1.
            menuText.setCompoundDrawablePadding((int) (25
                    * UiConstants.scaleX)
                    + (int) (58 * UiConstants.scaleX));
            menuText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    72 * UiConstants.scaleY);
        }
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        // The menu opens by swipe only from the screen edge margin; onValuesChanged switches this
        // to TOUCHMODE_NONE and back.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setFadeDegree(0.75f);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setShadowWidth((int) (20 * UiConstants.scaleX));
        slidingMenu.setShadowDrawable(R.drawable.shadow_menu);
        // Integer arithmetic: the content keeps screenWidth*216/1024 pixels visible while the menu
        // is open, so a 1080 px wide screen gives 233280/1024 = 227.
        slidingMenu
                .setBehindOffset(UiConstants.screenWidth
                        * 216
                        / 1024);
        slidingMenu.setBackgroundColor(menuBackgroundColor);
        // Handler() binds to the calling thread's looper, here the main thread, so runnables
        // posted to these handlers run on the UI thread.
        delayHandler = new Handler();
        delayedTask = new MainRefreshRunnable(this);
        callbackHandler = new MainHandler(this);
        measureStartTask = new MainInitRunnable(this);
    }

    /**
     * Fills the menu header and the title-bar mode indicator from BabyProfile. A profileId of -1
     * counts as no profile: placeholder picture and text, and menu items 1 and 2 (measure,
     * history) disabled; a real profile re-enables them. The second block is checked on its own
     * and only sets and shows selectedModeName, never hiding it.
     */
    private void refreshProfileInfo() {
        if (BabyProfile.current != null && BabyProfile.current.profileId != -1) {
            // type indexes GuideResources.modeIcons here and menuModeIcons below, so it must be a
            // valid index into both.
            int guideIconResId = GuideResources.modeIcons[BabyProfile.current.type];
            if (BabyProfile.photo != null) {
                profileImageView.setImageBitmap(BabyProfile.photo);
            } else {
                profileImageView.setImageResource(R.drawable.icon_picture_white);
            }
            Drawable guideIconDrawable = getResources().getDrawable(
                    guideIconResId);
            // Square icon of 146*scaleY, 146 px at scale 1.
            guideIconDrawable
                    .setBounds(
                            0,
                            0,
                            0 + (int) (146 * UiConstants.scaleY),
                            0 + (int) (146 * UiConstants.scaleY));
            profileLabel.setCompoundDrawables(guideIconDrawable, null, null, null);
            profileLabel.setText(BabyProfile.current.name);
            LinearLayout measureMenuItem = ((LinearLayout) findViewById(UiConstants.menuLayoutIds[1]));
            // Items 1 and 2 are enabled and disabled together, so checking item 1 stands for both.
            if (measureMenuItem.isEnabled() == false) {
                measureMenuItem.setEnabled(true);
                ((LinearLayout) findViewById(UiConstants.menuLayoutIds[2]))
                        .setEnabled(true);
            }
        } else {
            profileImageView.setImageResource(R.drawable.icon_picture_white);
            profileLabel.setCompoundDrawables(null, null, null, null);
            profileLabel.setText(getResources().getString(R.string.menu_no_profile));
            ((LinearLayout) findViewById(UiConstants.menuLayoutIds[1]))
                    .setEnabled(false);
            ((LinearLayout) findViewById(UiConstants.menuLayoutIds[2]))
                    .setEnabled(false);
        }
        if(BabyProfile.current != null && BabyProfile.current.type >= 0) {
            Drawable guideIconDraw = null;
            if (BabyProfile.photo != null) {
                // The photo is cropped to a circle for the title bar; without one the mode's menu
                // icon is used, either way drawn 116*scaleY square to the right of the text.
                Bitmap guideIconBitmap = ImageUtils.toCircle(BabyProfile.photo);
                guideIconDraw = new BitmapDrawable(getResources(),
                        guideIconBitmap);
            } else {
                guideIconDraw = getResources().getDrawable(
                        GuideResources.menuModeIcons[BabyProfile.current.type]);
            }
            guideIconDraw.setBounds(
                    0,
                    0,
                    0 + (int) (116 * UiConstants.scaleY),
                    0 + (int) (116 * UiConstants.scaleY));
            selectedModeName.setCompoundDrawables(null, null, guideIconDraw, null);
            selectedModeName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every onCreate, restored or not. Settings load before Bluetooth init, and
     * initDataStores runs before BabyProfile.profiles is read. Page choice: no profiles goes to the
     * edit page (5) with the add title. A current profile goes to the measure page (1), otherwise
     * the profile list (0).
     */
    private void initializeApp() {
        headsetPlugged = false;
        AppSettings.loadShowHbind(this);
        AppSettings.loadHbVibration(this);
        AppSettings.loadShowFetreg(this);
        AppSettings.loadShowSelavgihg(this);
        AppSettings.loadShowTotavgihg(this);
        AppSettings.loadMeasureTime(this);
        AppSettings.loadSensitivityLevel(this);
        AppSettings.loadAudioForce(this);
        AppSettings.loadLevelMeter(this);
        // The buffer multiplier is derived once per start from detectDeviceQuirks.
        AppConfig.bufferMultiplier = AppSettings.detectDeviceQuirks();
        BluetoothManager.getInstance().initialize(this, false);
        // One receiver per instance, listening for wired headset plugs, ACL connect and
        // disconnect, and SCO audio state; onDestroy unregisters it.
        headsetReceiver = new HeadsetReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        registerReceiver(headsetReceiver, filter);
        // Hardware volume keys then adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Both sound values follow the screen scale: at scaleY 1 volumeScale is 100 and hrOffset
        // is (int) 292.5 = 292.
        SoundEngine.volumeScale = 100.0f * UiConstants.scaleY;
        SoundEngine.hrOffset = (int) (585.0f * UiConstants.scaleY * 0.5f);
        SoundEngine.applyInputGain();
        // Profiles must be loaded before the checks below read BabyProfile.profiles and current.
        initDataStores();
        // Example: three profiles and no current profile open page 0; no profiles at all open page
        // 5.
        if (BabyProfile.profiles.size() > 0) {
            if (BabyProfile.current != null) {
                switchPage(1);
            } else {
                switchPage(0);
            }
        } else {
            switchPage(5);
            mainTitle.setText(R.string.title_add_profile);
        }
        // Runs after initDataStores so the menu header shows the loaded profile.
        refreshProfileInfo();
        SoundEngine.playSilence = false;
    }

    /**
     * Opens the database through getInstance before the DAOs read from it, and clears the static
     * profile list first so it holds only what ProfileDao loads now, also when the activity is
     * recreated.
     */
    @SuppressLint("SdCardPath")
    private void initDataStores() {
        SkeeperDatabase.getInstance();
        BabyProfile.clearProfiles();
        SettingsDao.loadSettings();
        ProfileDao.loadProfiles();
    }

    /**
     * Called only after a menu click switched pages; delayedTask runs 300 ms later on the UI
     * thread.
     */
    private void scheduleDelayedTask() {
        delayHandler.postDelayed(delayedTask, 300);
    }

    /**
     * Closes the menu once the page a menu click chose is showing.
     */
    void refreshView() {
        slidingMenu.showContent();
    }

    /**
     * Event sink for the pages: module matches the page indices, with -1 for general requests, and
     * value is the event. synchronized serialises calls from different threads. Case 1 falls into
     * case 2 for any value but 5, 10 and 11, so value 9 from module 1 or 2 shows the progress
     * dialog and runs MainStartRunnable on a new thread.
     */
    @Override
    public synchronized void onValuesChanged(int module, int value) {
        switch (module) {
            case -1:
                // 7 and 8 unlock and lock the menu: TOUCHMODE_NONE blocks the edge swipe, and
                // menuEnabled gates the menu button.
                if (value == 7) {
                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                    menuEnabled = true;
                } else if (value == 8) {
                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                    menuEnabled = false;
                } else if (value == 1) {
                    refreshProfileInfo();
                } else if (value == 100) {
                    // A page not yet created opens in measuring mode when switchPage creates it.
                    if (fragments[1] != null)
                        fragments[1]
                                .showOption(4096);
                    measureState = 4096;
                    switchPage(1);
                } else if (value == 101) {
                    switchPage(2);
                }
                break;
            case 0:
                // 20481 opens the edit page with the add title, 20482 with the modify title, and
                // the value is then passed on to that page. switchPage(5) has just filled
                // fragments[5], so it is not null here.
                if (value == 20481 || value == 20482) {
                    if (value == 20481) {
                        mainTitle.setText(R.string.title_add_profile);
                    } else {
                        mainTitle.setText(R.string.title_modify_profile);
                    }
                    switchPage(5);
                    fragments[5].showOption(value);
                } else if (value == 3) {
                    refreshProfileInfo();
                }
                break;
            case 1:
                // Opens the result form with condition 0 preselected and, from API 19 up, the menu
                // background black.
                if (value == 5) {
                    MeasureResultUi.selectCondition(0);
                   if (isModernApi) slidingMenu.setBackgroundColor(Color.BLACK);
                    MeasureResultUi.showMeasureResult(measureResultLayout);
                    break;
                } else if (value == 10) {
                    // A history page not yet created has no filters to keep.
                    if (fragments[2] != null)
                        fragments[2]
                                .showOption(16385);
                    switchPage(2);
                    break;
                } else if (value == 11) {
                    mainTitle.setText(R.string.title_measure);
                    // fragments[1] is used unchecked, so this value must only arrive once the
                    // measure page exists.
                    fragments[1]
                            .showOption(4096);
                    measureState = 4096;
                    break;
                }
                // other values fall through to case 2
            case 2:
                if (value == 9) {
                    showProgressOrDisconnectDialog(4);
                    (new Thread(new MainStartRunnable(this))).start();
                }
                break;
            case 5:
                // 4: exactly one profile goes to the measure page, more go to the profile list,
                // then the menu header is refreshed. 6 opens the mode selector overlay.
                if (value == 4) {
                    if (BabyProfile.profiles.size() == 1) {
                        switchPage(1);
                    } else {
                        switchPage(0);
                    }
                    refreshProfileInfo();
                } else if (value == 6) {
                   if (isModernApi) slidingMenu.setBackgroundColor(Color.BLACK);
                    modeSelectLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes false so that, on the measure page in measuring state, measuring starts without the
     * 1500 ms delay.
     */
    @Override
    @SuppressLint("NewApi")
    public void onProfileConnected(int profile, BluetoothProfile proxy) {
        Log.d("MozartDev", "App 2.0 - BluetoothServiceConnected : "
                + BluetoothManager.getInstance().isHeadsetConnected());
        refreshBluetoothState(false);
    }

    /**
     * Maps Bluetooth progress to the title-bar icon, always through runOnUiThread: modules 1 to 4
     * each post their own icon runnable, and module 5 passes value to MenuIconRunnable. Module 3
     * with value 1 also shows the disconnect dialog.
     */
    @Override
    public synchronized void onProgress(int module, int value) {
        switch (module) {
            case 1:
                runOnUiThread(new BluetoothOnIconRunnable(this));
                break;
            case 2:
                runOnUiThread(new BluetoothIconRunnable(this));
                break;
            case 3:
                runOnUiThread(new BluetoothErrorIconRunnable(this));
                if (value == 1) {
                    showProgressOrDisconnectDialog(5);
                }
                break;
            case 4:
                runOnUiThread(new BluetoothDataIconRunnable(this));
                break;
            case 5:
                runOnUiThread(new MenuIconRunnable(this, value));
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when index differs from currentPage. A new index creates its page once,
     * calls refreshPage only then, updates the title and replaces the content area with a fade.
     * index must be 0 to 5, or the array access throws. The pending start is checked even without
     * a switch: switchPage(1) while on page 1 returns false but still starts a deferred
     * measurement.
     */
    public boolean switchPage(int index) {
        boolean switched = false;
        if (currentPage != index) {
            // currentPage changes before the transaction is committed, so a repeat call with the
            // same index is ignored even while the commit is still pending.
            currentPage = index;
            if (fragments[index] == null) {
                switch (index) {
                    case 0:
                        fragments[index] = new ProfileFragment();
                        break;
                    case 1:
                        fragments[index] = new MeasureFragment();
                        break;
                    case 2:
                        fragments[index] = new HistoryFragment();
                        break;
                    case 3:
                        fragments[index] = new GuideFragment();
                        break;
                    case 4:
                        fragments[index] = new SettingsFragment();
                        break;
                    case 5:
                        fragments[index] = new ProfileEditFragment();
                        break;
                    default:
                        break;
                }
                fragments[index].refreshPage();
            }
            updatePageTitle(index);
            android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.replace(R.id.rl_mainview_area, fragments[index]);
            fragmentTransaction.commit();
            switched = true;
        }
        if (index == 1 && pendingMeasureStart == true && measureState == 4096) {
            // Cleared before startMeasuring so a deferred start fires only once.
            pendingMeasureStart = false;
            startMeasuring();
        }
        return switched;
    }

    /**
     * State 4 shows the progress dialog built in onCreate; state 5 builds the disconnect alert on
     * first use and reuses it. Either is shown only if not already showing, so repeated events do
     * not stack dialogs; other states are ignored.
     */
    public void showProgressOrDisconnectDialog(int state) {
        switch (state) {
            case 4:
                if (progressDialog.isShowing() == false) {
                    progressDialog.show();
                }
                break;
            case 5:
                if (disconnectDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                            R.style.HoloDialogNA));
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(getString(R.string.dialog_message_mozart_disconnected,
                            getString(R.string.app_name)));
                    builder.setPositiveButton(android.R.string.ok, new DismissDialogListener(this));
                    disconnectDialog = builder.create();
                }
                if (disconnectDialog.isShowing() == false) {
                    disconnectDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors showProgressOrDisconnectDialog; the null checks let it run before either dialog
     * exists.
     */
    public void hideDialog(int state) {
        switch (state) {
            case 4:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            case 5:
                if (disconnectDialog != null && disconnectDialog.isShowing()) {
                    disconnectDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Profile 0 makes the activity ask the user to turn Bluetooth on, with request code 256, and
     * the result passes through onActivityResult. The icon and measuring state are then refreshed
     * with false, as on connection.
     */
    @Override
    public void onProfileDisconnected(int profile) {
        Log.d("MozartDev",
                "App 2.0 - BluetoothServiceDisconnected : "
                        + BluetoothManager.getInstance().isHeadsetConnected() + " Profile:"
                        + profile);
        if (profile == 0) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    256);
        }
        refreshBluetoothState(false);
    }

    /**
     * Every result goes to lifecycleHelper first, the Bluetooth enable request included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        lifecycleHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles back in priority order, each step returning: close the mode selector, leave the edit
     * page, ignore while the result form animates, close the result form, then on the measure page
     * close the analysis, call finishMeasure while historyPrevButton shows, or
     * setRecordingState(false) while discardRecord is set. Only after all of these does the
     * double-press exit apply.
     */
    @Override
    public void onBackPressed() {
        if (currentPage == 5) {
            if (modeSelectLayout.isShown()) {
                ModeSelector.currentMode = -1;
               if (isModernApi) slidingMenu.setBackgroundColor(menuBackgroundColor);
                modeSelectLayout.setVisibility(View.GONE);
                return;
            }
            // With one profile and a current one it returns to measuring, otherwise to the list;
            // with no profiles it goes on to the checks below, so back can exit from the edit
            // page.
            int profileCount = BabyProfile.profiles.size();
            if (profileCount > 0) {
                if (profileCount == 1 && BabyProfile.current != null) {
                    switchPage(1);
                    return;
                }
                switchPage(0);
                return;
            }
        }
        if (MeasureResultUi.animating == true) {
            return;
        }
        if (measureResultLayout.isShown()) {
           if (isModernApi) slidingMenu.setBackgroundColor(menuBackgroundColor);
            MeasureResultUi.hideMeasureResult(measureResultLayout);
            // Closing the form with back sends 12288 to the measure page, as the cancel button
            // does.
            fragments[1].showOption(12288);
        } else {
            if (currentPage == 1) {
                MeasureFragment measureFragment = (MeasureFragment) fragments[1];
                if (measureFragment.resultAnalysisLayout.isShown()) {
                    measureFragment.dismissResult();
                    return;
                }
                if (measureFragment.historyPrevButton.isShown()) {
                    measureFragment.finishMeasure();
                    return;
                } else if (SoundEngine.discardRecord) {
                    measureFragment.setRecordingState(false);
                    return;
                }
            }
            // Example: a press at t=10000 shows the toast; one at 11500 is within 2000 ms and
            // exits; one at 12500 instead shows the toast again and restarts the window.
            if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                lastBackPressTime = System.currentTimeMillis();
                exitToast = Toast.makeText(this, getResources().getString(R.string.application_exit),
                        Toast.LENGTH_SHORT);
                exitToast.show();
            } else if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
                exitToast.cancel();
                super.onBackPressed();
                finish();
            }
        }
    }

    /**
     * One listener for the menu items, condition radios, mode buttons, menu button, result form
     * buttons and mode selector buttons, checked in that order. The result overlay registers
     * itself too, and its own id is skipped so taps on its background do nothing.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId != R.id.rl_measure_result) {
            for (int index = 0; index < UiConstants.menuLayoutIds.length; index++) {
                if (viewId == UiConstants.menuLayoutIds[index]) {
                    boolean forceSwitch = false;
                    // Measure and history need a current profile; without one the click is
                    // dropped.
                    if (BabyProfile.current == null
                            && (index == 1 || index == 2)) {
                        return;
                    }
                    // Choosing measure always returns to measuring state. If the app was in
                    // playback, forceSwitch restores the measure title when page 1 is already
                    // showing, since switchPage then changes nothing.
                    if (index == 1) {
                        // A page not yet created opens in measuring mode when switchPage creates it.
                        if (fragments[index] != null)
                            fragments[index]
                                    .showOption(4096);
                        if (measureState == 4097) {
                            measureState = 4096;
                            forceSwitch = true;
                        }
                    } else if (index == 2 && currentPage == index) {
                        // Choosing history while it is showing sends 16384 to the page instead of
                        // switching.
                        fragments[index].showOption(16384);
                    }
                    // After a real switch delayedTask runs 300 ms later; otherwise the page is
                    // already showing and toggle acts on the open menu at once.
                    if (switchPage(index)) {
                        scheduleDelayedTask();
                    } else {
                        if (forceSwitch) {
                            mainTitle.setText(GuideResources.pageTitleIds[index]);
                        }
                        toggle();
                    }
                    return;
                }
            }
            for (int index = 0; index < UiConstants.conditionRadioIds.length; index++) {
                if (viewId == UiConstants.conditionRadioIds[index]) {
                    MeasureResultUi.selectCondition(index);
                    return;
                }
            }
            for (int index = 0; index < UiConstants.modeButtonIds.length; index++) {
                if (viewId == UiConstants.modeButtonIds[index]) {
                    ModeSelector.setCurrentMode(index);
                    return;
                }
            }
            if (viewId == R.id.btn_main_menu) {
                // On the measure page the button first closes the analysis view instead of
                // toggling the menu.
                if (currentPage == 1) {
                    MeasureFragment measureFragment = ((MeasureFragment) fragments[1]);
                    if (measureFragment.resultAnalysisLayout.isShown()) {
                        measureFragment.dismissResult();
                        return;
                    }
                }
                if (menuEnabled) {
                    toggle();
                }
            } else if (viewId == R.id.btn_measure_result_save || viewId == R.id.btn_measure_result_cancel) {
                // Both buttons are disabled at once so a second tap cannot run this block again
                // while the form closes.
                findViewById(R.id.btn_measure_result_save).setEnabled(false);
                findViewById(R.id.btn_measure_result_cancel).setEnabled(false);
                String memoText = MeasureResultUi.memoEditText.getText().toString();
                // The memo is kept only if it was edited and differs from the placeholder text;
                // otherwise the note is set to null.
                if (MeasureResultUi.memoEdited == true
                        && !memoText.equals(getResources().getString(
                        R.string.measure_result_input_text))) {
                    ((MeasureFragment) fragments[1]).setRecordNote(memoText);
                } else {
                    ((MeasureFragment) fragments[1]).setRecordNote(null);
                }
               if (isModernApi) slidingMenu.setBackgroundColor(menuBackgroundColor);
                MeasureResultUi.hideMeasureResult(measureResultLayout);
                // A negative selectedCondition means no condition was chosen and is handled like
                // cancel.
                if (viewId == R.id.btn_measure_result_save && MeasureResultUi.selectedCondition >= 0) {
                    boolean saved;
                    HistoryRecord oldRecord = HistoryRecord.current;
                    fragments[1]
                            .showOption(MeasureResultUi.selectedCondition);
                    // a new current record means the save succeeded
                    saved = oldRecord != HistoryRecord.current;
                    // On success the page switches to playing the new record: 4097 goes to the
                    // page and into measureState, which also makes a later measure menu click
                    // restore the measure title.
                    if (saved) {
                        fragments[1]
                                .showOption(4097);
                        measureState = 4097;
                        mainTitle.setText(R.string.title_history_play);
                    } else {
                        Toast.makeText(mainActivity, "Can't record to DATABASE:Error OR no more free space", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Cancel, or save with no condition, sends 12288, the same as closing the form
                    // with back.
                    fragments[1]
                            .showOption(12288);
                }
            } else if (viewId == R.id.btn_sel_mode_cancel) {
                // Cancel drops the chosen mode by setting -1 and hides the selector.
                ModeSelector.currentMode = -1;
               if (isModernApi) slidingMenu.setBackgroundColor(menuBackgroundColor);
                modeSelectLayout.setVisibility(View.GONE);
            } else if (viewId == R.id.btn_sel_mode_select) {
                // Only the index of a real mode button reaches the edit page; with nothing chosen
                // the selector just closes.
                if (ModeSelector.currentMode >= 0 && ModeSelector.currentMode < UiConstants.modeButtonIds.length) {
                    fragments[5]
                            .showOption(ModeSelector.currentMode);
                }
               if (isModernApi) slidingMenu.setBackgroundColor(menuBackgroundColor);
                modeSelectLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Order matters: statics first, then the menu, which creates the handlers, then the title-bar
     * views and overlays, then initializeApp, which switches pages, sets mainTitle and fills
     * selectedModeName and so needs those views, then lifecycleHelper, animations and the progress
     * dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        ShareSNS.activity = this;
        // permitAll lifts StrictMode checks on this thread, so disk and network work on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // SDK_INT above JELLY_BEAN_MR2 means API 19 or later.
        isModernApi = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2);
        if(isModernApi){
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_main_view);
        initSlidingMenu();

        titleAreaLayout = (RelativeLayout) findViewById(R.id.rl_title_area);
        menuButton = (ImageButton) findViewById(R.id.btn_main_menu);
        mainTitle = (TextView) findViewById(R.id.tv_maintitle);
        selectedModeName = (TextView) findViewById(R.id.tv_main_sel_mode_name);
        bluetoothIcon = (ImageView) findViewById(R.id.iv_main_bluetooth);
        mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 84 * UiConstants.scaleY);

        ImageUtils.setViewSize(menuButton, 146,
                146);
        ImageUtils.setViewSize(selectedModeName,
                500, 146);
        ImageUtils.setViewSize(bluetoothIcon,
                45, 146);
        menuButton.setOnClickListener(this);

       darkBackground = (RelativeLayout) findViewById(R.id.rl_main_dark_background);
        measureResultLayout = (RelativeLayout) findViewById(R.id.rl_measure_result);
        MeasureResultUi.setup(this);
       measureResultLayout.setOnClickListener(this);
        modeSelectLayout = (RelativeLayout) findViewById(R.id.rl_mode_sel);
        ModeSelector.initModeViews(this);
        modeSelectLayout.setOnClickListener(this);
        // Set here, after initSlidingMenu has configured the menu.
        getSlidingMenu().setOnOpenListener(menuOpenListener);
        getSlidingMenu().setOnCloseListener(menuCloseListener);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Also when restoring: the receiver, the pages and Bluetooth belong to this instance.
        initializeApp();
        // Created after initializeApp; onStart, onStop, onSaveInstanceState and onActivityResult
        // all use it, and they run after onCreate.
        lifecycleHelper = new FacebookShare();
        lifecycleHelper.start(this, savedInstanceState);

       // Fade in lasts 500 ms and fade out 700 ms, both starting immediately; only the out set
       // gets a listener.
       fadeInAnimation.setStartOffset(0);
       fadeInAnimation.setDuration(500);
       fadeOutAnimation.setStartOffset(0);
       fadeOutAnimation.setDuration(700);
       fadeInSet.addAnimation(fadeInAnimation);
       fadeOutSet.addAnimation(fadeOutAnimation);
       fadeOutSet.setAnimationListener(fadeOutListener);
        // Built last, for state 4 of showProgressOrDisconnectDialog. Not cancelable, so it stays
        // until hideDialog(4) dismisses it.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(new ContextThemeWrapper(this, AlertDialog.THEME_HOLO_LIGHT));
            progressDialog.setMessage(getString(R.string.history_prepare_data));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }

    /**
     * Releases what onCreate and initializeApp set up: the receiver, the database, the sound
     * engine (stopped and saved), Bluetooth audio and lifecycleHelper views, then deletes files in
     * the external cache directory.
     */
    @Override
    protected void onDestroy() {
        Log.d("MozartDev", "Mainview OnDestroy");
        unregisterReceiver(headsetReceiver);
       SkeeperDatabase.getInstance().closeDatabase();
        SoundEngine.stopAndSave();
        BluetoothManager.getInstance().releaseAudio();
        lifecycleHelper.clearWindowViews();
        // listFiles returns null when the directory cannot be listed, hence the check; only its
        // direct entries are deleted, and File.delete does not remove non-empty subdirectories.
        File[] cacheFiles = getExternalCacheDir().listFiles();
        if (cacheFiles != null) {
            for (File file : cacheFiles) {
                file.delete();
            }
        }
        super.onDestroy();
    }

    /**
     * The helper's session goes into the same bundle that onCreate later passes back to
     * lifecycleHelper.start.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        lifecycleHelper.saveSession(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * addCallback here pairs with removeCallback in onStop, so the helper is registered only
     * between start and stop.
     */
    @Override
    protected void onStart() {
        lifecycleHelper.addCallback();
        super.onStart();
    }

    @Override
    protected void onStop() {
        lifecycleHelper.removeCallback();
        super.onStop();
    }

}
