/*
 * Runs a timed intro screen. onCreate sizes the welcome text and image from the screen metrics,
 * then posts an IntroStartRunnable built with this activity to run after 3000 ms, and onDestroy
 * cancels it. setupIntroViews reads the show-intro setting and either opens MainView or builds
 * three cross-fading pages. The per-page arrays are indexed in step with introImages and share its
 * length, and the click and animation listeners are both built with this activity.
 */
package com.fenvebex.skeepermozart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;

public class IntroView extends Activity {

    /**
     * The length of this array sizes every per-page array below. setupIntroViews looks up exactly
     * three views of each kind, so a fourth image would leave index 3 null and the loop would
     * throw on it.
     */
    static final int[] introImages = { R.drawable.tu_01, R.drawable.tu_02, R.drawable.tu_03 };
    
    ImageView[] imageViews = new ImageView[introImages.length];
    TextView[] textViews = new TextView[introImages.length];
    RelativeLayout[] layouts = new RelativeLayout[introImages.length];
    AnimationSet[] animationSets = new AnimationSet[introImages.length];
    /**
     * Typed as Animation but filled with AlphaAnimation instances; element i belongs to page i,
     * like alphaAnimationsIn.
     */
    Animation[] alphaAnimationsOut = new AlphaAnimation[introImages.length];
    Animation[] alphaAnimationsIn = new AlphaAnimation[introImages.length];
    
    /**
     * One listener instance is shared by all three page layouts, so a tap on any page reaches the
     * same handler.
     */
    View.OnClickListener skipClickListener = new IntroClickListener(this);
    final Animation.AnimationListener animationListener = new IntroAnimationListener(this);
    
    int pageIndex = 0;
    
    final void setupIntroViews() {
        // This runs before AppSettings.showIntro is read, so the check below sees the value loaded
        // for this context.
        AppSettings.loadShowIntro(this);
        // With the intro turned off it is skipped: MainView starts and this activity finishes
        // without touching any intro views.
        if(!AppSettings.showIntro) {
            startActivity(new Intent(this, MainView.class));
            finish();
        }
        else {
            imageViews[0] = (ImageView) findViewById(R.id.iv_intro_image_one);
            imageViews[1] = (ImageView) findViewById(R.id.iv_intro_image_two);
            imageViews[2] = (ImageView) findViewById(R.id.iv_intro_image_three);

            textViews[0] = (TextView) findViewById(R.id.tv_intro_text_one);
            textViews[1] = (TextView) findViewById(R.id.tv_intro_text_two);
            textViews[2] = (TextView) findViewById(R.id.tv_intro_text_three);

            layouts[0] = (RelativeLayout) findViewById(R.id.rl_intro_one);
            layouts[1] = (RelativeLayout) findViewById(R.id.rl_intro_two);
            layouts[2] = (RelativeLayout) findViewById(R.id.rl_intro_three);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViews[0].getLayoutParams();
            // The margin is 1100 design pixels times scaleY; with scaleY 0.5 it becomes 550 px,
            // and the cast truncates any fraction.
            layoutParams.topMargin = (int) (1100.0f * UiConstants.scaleY);
            textViews[0].setLayoutParams(layoutParams);
            
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) textViews[1].getLayoutParams();
            layoutParams2.topMargin = (int) (1100.0f * UiConstants.scaleY);
            textViews[1].setLayoutParams(layoutParams2);
            
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) textViews[2].getLayoutParams();
            // The third page uses 100 instead of 1100, so its text sits near the top rather than
            // low on the screen.
            layoutParams3.topMargin = (int) (100.0f * UiConstants.scaleY);
            textViews[2].setLayoutParams(layoutParams3);
            
            // Each page fades in after the previous one, then fades out as the next one appears
            for(int i = 0; i < introImages.length; ++i) { 
                // COMPLEX_UNIT_PX makes the size raw pixels, so text scales with screen height,
                // not density: 70 times a scaleY of 0.5 gives 35 px.
                textViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 70.0f * UiConstants.scaleY);
                layouts[i].setVisibility(View.VISIBLE);
                imageViews[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), introImages[i]));
                imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The true argument makes both child fades share the set's interpolator.
                animationSets[i] = new AnimationSet(true);
                alphaAnimationsOut[i] = new AlphaAnimation(1, 0);
                alphaAnimationsIn[i] = new AlphaAnimation(0, 1);
                
                // Page i fades in over [i*3000, (i+1)*3000] ms and fades out from (i+1)*3000,
                // overlapping the next page's fade-in. Page 0 runs in 0–3000 and out 3000–6000;
                // the last page, i = 2, runs in 6000–9000 and out 9000–11000.
                alphaAnimationsIn[i].setStartOffset(i * 3000);
                alphaAnimationsIn[i].setDuration(3000);
                
                alphaAnimationsOut[i].setStartOffset((i + 1) * 3000);
                if(i == introImages.length - 1) {
                    alphaAnimationsOut[i].setDuration(2000);
                }
                else {
                    alphaAnimationsOut[i].setDuration(3000);
                }
                animationSets[i].addAnimation(alphaAnimationsIn[i]);
                animationSets[i].addAnimation(alphaAnimationsOut[i]);
                // The same listener is attached to all three sets, so it receives start and end
                // events from every page.
                animationSets[i].setAnimationListener(animationListener);
                layouts[i].startAnimation(animationSets[i]);
                layouts[i].setOnClickListener(skipClickListener);
            }
            ((RelativeLayout)findViewById(R.id.rl_intro_views)).setVisibility(View.GONE);
            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rl_intro_main);
            mainLayout.setBackground(null);
            mainLayout.setBackgroundColor(Color.WHITE);
            // Only the first page's text is made visible here.
            textViews[0].setVisibility(TextView.VISIBLE);
        }
    }

    private Handler handler;
    private Runnable startRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById call in this class, including those
        // in setupIntroViews.
        setContentView(R.layout.activity_intro_view);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The metrics are stored before any scaled layout; setupIntroViews later reads
        // UiConstants.scaleY.
        UiConstants.setScreenMetrics(displaymetrics);
        ImageUtils.setViewLayout(findViewById(R.id.tv_intro_welcome_text),  0, 510,0, 0, 0,0);
        ImageUtils.setViewLayout(findViewById(R.id.iv_intro_skeeper),  240, 1675, 0, 0, 605,89);
        
        // A no-argument Handler binds to the current thread's looper, so the posted runnable runs
        // on the UI thread.
        handler = new Handler();
        startRunnable = new IntroStartRunnable(this);
        // IntroStartRunnable runs once, 3000 ms after creation, unless onDestroy removes it first.
        handler.postDelayed(startRunnable, 3000);
    }

    @Override
    protected void onDestroy() {
        // Left within the 3000 ms: the intro neither runs nor opens the main screen later.
        handler.removeCallbacks(startRunnable);
        super.onDestroy();
    }

}
