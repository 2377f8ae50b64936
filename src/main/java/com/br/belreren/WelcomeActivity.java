/*
 * Runs the welcome screen: a pager of splash images that advances on its own, plus buttons leading
 * to sign-up and sign-in. A Timer thread fires after 3 s and then every 8 s, and posts the page
 * change to the main thread. onDestroy cancels that timer. A reflected scroller changes the
 * pager's scroll animation. The static field fa exposes the running instance to other classes.
 */
package com.br.belreren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.br.belreren.main_app.R;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity {

    /**
     * Holds the most recently created instance. It is set in onCreate and never cleared here.
     */
    public static Activity fa;

    WelcomeSplashScreenPagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    Button welcome_signUpButton;
    Button welcome_signInButton;
    TextView txtWelcome, txtTitle1;
    ImageView ic_concessionaria;
    /**
     * One entry per pager page. NUM_PAGES in the auto-advance runnable is taken from its length.
     */
    private int [] IMAGE_IDS = {R.drawable.splash_9};
    private Timer swipeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        fa = this;

        txtWelcome = findViewById(R.id.txtWelcome);
        txtTitle1 = findViewById(R.id.txtTitle1);
        ic_concessionaria = findViewById(R.id.icConcessionaria);

        // Constants switch the dealer icon and the white text color at build level.
        if (!Constants.SHOW_IC_CONCESSIONARIA)
            ic_concessionaria.setVisibility(View.INVISIBLE);

        if (Constants.WELCOME_TEXT_COLOR_WHITE) {
            txtWelcome.setTextColor(getResources().getColor(R.color.white_text));
            txtTitle1.setTextColor(getResources().getColor(R.color.white_text));
        }

        mPagerAdapter = new WelcomeSplashScreenPagerAdapter(this, IMAGE_IDS);
        mViewPager = findViewById(R.id.welcome_SplashScreenPager);
        mViewPager.setAdapter(mPagerAdapter);

        try {
            Interpolator sInterpolator = new DecelerateInterpolator();
            // Swaps the pager's private mScroller for FixedSpeedScroller, so page changes use its
            // own speed with a decelerating curve. If the field cannot be found or set, the
            // exceptions are swallowed and the default scroller stays in place.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            FixedSpeedScroller scrollerValue = new FixedSpeedScroller(mViewPager.getContext(), sInterpolator);
            scroller.set(mViewPager, scrollerValue);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            int NUM_PAGES = IMAGE_IDS.length;
            // Starts at -1 and is used before being incremented. With one image, the ticks pass
            // -1, then 0, and then wrap back to 0 each time the counter reaches NUM_PAGES.
            int currentPage = -1;

            public void run() {
                if (currentPage == NUM_PAGES) {
                    currentPage = 0;
                }
                mViewPager.setCurrentItem(currentPage++, true);
            }
        };
        // First tick after 3 s, then every 8 s. The timer runs on its own thread, so it posts
        // Update to the main-thread handler. onDestroy cancels it.
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(Update);
            }
        }, 3000, 8000);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The welcome texts are replaced only when a page other than the first becomes
                // selected.
                if (position != 0) {
                    txtWelcome.setText(WelcomeActivity.this.getResources().getString(R.string.welcome_title));
                    txtTitle1.setText(WelcomeActivity.this.getResources().getString(R.string.welcome_subtitle1));
                }
            }
        });

        welcome_signUpButton = findViewById(R.id.welcome_singUpButton);
        welcome_signUpButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startSignupActivity();
            }
        });
        welcome_signInButton = findViewById(R.id.welcome_signInButton);
        welcome_signInButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startSigninActivity();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread, so no further page changes are posted to a destroyed activity.
        swipeTimer.cancel();
    }

    private void startSignupActivity() {
        Intent signupIntent = new Intent(this, SignUpActivity.class);
        startActivity(signupIntent);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    private void startSigninActivity() {
        Intent signinIntent = new Intent(this, SignInActivity.class);
        startActivity(signinIntent);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }
}
