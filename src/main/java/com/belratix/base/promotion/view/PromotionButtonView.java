/*
 * Shows a promotion button with an image and a notification badge, and opens a promotion menu
 * overlay when tapped. init inflates the layout, wires the click handler and, when the ads
 * config's "menu" dictionary has a positive animationRepeatDelay, registers a repeating game-loop
 * timer that calls animate(0). animate then chains one-shot timers frame by frame and restores the
 * default drawable once the frames run out. refresh replays the last visibility through
 * showPromotionButton, which reads the menu "ads" list, recounts the badge when that list changes
 * and hides everything when the list is empty or unreadable. A tap disables the view until the
 * menu is closed again, so only one menu can be opening at a time.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;

import java.util.List;

public class PromotionButtonView extends FrameLayout implements Refreshable {
    protected Button promotionNotificationButton;
    public S8ImageView promotionImageView;
    protected Button promotionButton;

    /**
     * Last value of show after showPromotionButton adjusted it; refresh passes it back in to
     * reapply visibility.
     */
    protected boolean wasStorm8ButtonShown;
    protected PromotionMenuView promotionMenuView;
    /**
     * Sum of notificationBubble over launchable items in cachedApps, kept so badge visibility can
     * be recomputed without recounting.
     */
    protected int notificationCount;

    /**
     * The ads list that notificationCount was computed from, compared by reference rather than by
     * contents.
     */
    private List<PromotionAdMenuItem> cachedApps;

    /**
     * Timer names for the repeating start timer and the one-shot per-frame timer.
     */
    private final static String timerNameForStarting = "PromotionButtonView.setupButton()";

    private final static String timerNameForRepeating = "PromotionButtonView.animate()";

    public PromotionButtonView(Context context) {
        super(context);
        init();
    }

    public PromotionButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        // Inflating with attachToRoot true puts the layout inside this view, so the findViewById
        // calls below search it.
        S8LayoutInflater.getInflater(getContext()).inflate(R.layout.promotion_button_view, this, true);
        promotionNotificationButton = (Button) this.findViewById(R.id.promotion_notification_button);
        promotionImageView = (S8ImageView) this.findViewById(R.id.promotion_image_view);
        promotionButton = (Button) this.findViewById(R.id.promotion_button);
        // Click handling and animation scheduling are only set up when the layout contains the
        // promotion button.
        if (promotionButton != null) {
            promotionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PromotionButtonView.this.promotionButtonTapped(v);
                }
            });

            setupButton();
        }
    }

    private void setupButton() {
        // Any exception here, such as a missing "menu" dictionary, is swallowed and leaves the
        // button without animation.
        try {
            RootGameContext gameContext = RootGameContext.instance();
            StormHashMap menuAds = gameContext.ads.getDictionary("menu");
            // Used as both the initial delay and the repeat interval; for example 30 starts a
            // sequence after 30 and again every 30 after that.
            int animationRepeatDelay = menuAds.getInt("animationRepeatDelay");

            // A zero or negative delay registers no timer, so animate is never started from here.
            if (animationRepeatDelay > 0) {
                // schedule the animation sequences
                GameLoopTimerSelector selector = GameLoopTimerSelector.timerSelector(timerNameForStarting,
                        new Runnable() {
                            public void run() {
                                animate(0);
                            }
                        }, animationRepeatDelay, animationRepeatDelay, true);
                GameController.instance().addGameLoopTimerSelector(selector);
            }

        } catch (Exception e) {
            // no crash
        }
    }

    /**
     * Shows the given animation frame of the menu button and schedules the next one,
     * falling back to the default button image once all frames are shown.
     */
    public void animate(int frame) {

        // Only high-end devices animate; on others the button keeps the image it already shows.
        boolean isHighEnd = ConfigManager.instance().boolValue("IS_HIGH_END_DEVICE");
        try {
            if (isHighEnd) {
                StormHashMap menuAds = RootGameContext.instance().ads.getDictionary("menu");
                List<?> frames = menuAds.getArray("animationFrames");

                // Past the last frame the default drawable is restored and nothing more is
                // scheduled, ending this sequence until the start timer fires again. With 3
                // frames, animate(0) to animate(2) load URLs and animate(3) restores the default.
                if (frame >= frames.size()) {
                    promotionImageView.setImageResource(R.drawable.crosspromo_storm8_button);
                } else {

                    // Each entry of animationFrames must be a String URL; any other type throws
                    // and is caught below.
                    promotionImageView.setImageUrl((String) frames.get(frame));

                    float nextFrameInterval = menuAds.getFloat("nextFrameInterval");
                    // With a non-positive interval only the current frame is shown and it stays
                    // until the start timer begins a new sequence.
                    if (nextFrameInterval > 0) {

                        // schedule the next animation sequence
                        {
                            final int nextFrame = frame + 1;
                            // A repeat interval of 0.0 makes this a single call, so each frame
                            // schedules only its own successor.
                            GameLoopTimerSelector selector = GameLoopTimerSelector.timerSelector(timerNameForRepeating,
                                    new Runnable() {
                                        public void run() {
                                            animate(nextFrame);
                                        }
                                    }, nextFrameInterval, 0.0, true);
                            GameController.instance().addGameLoopTimerSelector(selector);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

    }


    public void refresh() {
        showPromotionButton(wasStorm8ButtonShown);
    }

    /**
     * Synchronized together with the isEnabled check, this lets only the first tap open the menu;
     * the view stays disabled until a close path re-enables it.
     */
    public synchronized void promotionButtonTapped(View sender) {

        if (this.isEnabled()) {
            this.setEnabled(false);
            showPromotionMenu(true, true);
        }
    }

    public void showPromotionMenu(boolean bringUp, boolean animate) {
        // The menu view is created lazily, reused while it exists, and set to null again by both
        // close paths, so the next open builds a fresh one.
        if (bringUp && AppBase.instance().currentActivity() instanceof GameActivity) {
            if (promotionMenuView == null) {
                promotionMenuView = new PromotionMenuView(this.getContext(), this);
            }
            promotionMenuView.refresh();
            ViewUtil.showOverlay(promotionMenuView);
        }

        if (animate && AppBase.instance().currentActivity() instanceof GameActivity) { // make sure current activity if game

            if (bringUp) {
                Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.promotion_slide_down);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {

                        // The close button only becomes tappable once the slide-down animation has
                        // finished.
                        promotionMenuView.closeButton.setEnabled(true); // don't enable tapping until finish animating in
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                promotionMenuView.setAnimation(anim);
            } else {
                Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.promotion_slide_up_out);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {

                        // Cleanup runs on the UI thread: it hides the overlay, re-enables the
                        // button, releases the drawables and drops the reference.
                        RootAppBase.runOnUiThread(new Runnable() {
                            public void run() {
                                ViewUtil.hideOverlay(promotionMenuView);
                                PromotionButtonView.this.setEnabled(true);
                                S8ActivityBase.unbindDrawables(promotionMenuView);
                                promotionMenuView = null;
                                System.gc();
                            }
                        });

                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                promotionMenuView.setAnimation(anim);
            }

        } else {
            // Without animation, or outside GameActivity, closing hides the overlay immediately,
            // but only if a menu exists.
            if (!bringUp && promotionMenuView != null) {
                this.setEnabled(true);

                ViewUtil.hideOverlay(promotionMenuView);
                promotionMenuView = null;
            }
        }
    }

    /**
     * show is forced to false when the ads list is empty or reading it throws, for example when
     * the "ads" key is missing.
     */
    public void showPromotionButton(boolean show) {
        List<PromotionAdMenuItem> apps = null;
        try {
            RootGameContext gameContext = (RootGameContext) ConfigManager.instance().getValue("GameContext");
            apps = (List<PromotionAdMenuItem>) gameContext.ads.getDictionary("menu").get("ads");
            if (apps.size() == 0) {
                show = false;
            }
        } catch (Exception e) {
            show = false;
        }

        wasStorm8ButtonShown = show;
        boolean visible;

        visible = false;

        // The menu apps list is swapped out as a whole, so a reference check is enough
        // to know when the notification badge has to be recounted.
        if (show) {
            if (cachedApps != apps) {
                cachedApps = apps;
                int notiNumber = 0;

                if (cachedApps != null) {
                    // Example: bubbles of 2 and 1 on launchable items plus 3 on a non-launchable
                    // item give a count of 3 and badge text "3".
                    for (PromotionAdMenuItem item : cachedApps) {
                        if (item.launchable()) {
                            notiNumber += item.notificationBubble;
                        }
                    }
                }

                notificationCount = notiNumber;
                // The badge text is only rewritten for a positive count; a zero count simply hides
                // the badge below.
                if (notiNumber > 0 && promotionNotificationButton != null) {
                    promotionNotificationButton.setText(String.valueOf(notiNumber));
                }

            }

            // Uses the stored count, so an unchanged list still gets its earlier badge state.
            visible = notificationCount > 0;
        }

        if (promotionNotificationButton != null) {
            promotionNotificationButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        this.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        if (promotionMenuView != null) {
            // An open menu is hidden or shown along with the button.
            promotionMenuView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
