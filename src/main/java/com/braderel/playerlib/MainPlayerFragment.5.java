package com.braderel.playerlib;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;
import java.util.ArrayList;
import java.util.List;

public class MainPlayerFragment extends Fragment implements
        TimeLineView.OnTimeLineViewChangeListener,
        VOGOWifiManager.PlayerStatus,
        Player.EventListener,
        MarkerManager.OnClickListener,
        Player.InAppUIListener,
        PlayerTouchHandler.ScrollListener,
        MoreButtonsLayout.OnMoreButtonsLayoutListener,
        MultiMainView.MultiMainViewListener,
        View.OnDragListener,
        DrawingOverlayToolbarLayout.OnDrawingOverlayToolbarLayoutListener,
        DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener,
        DrawingOverlaySettingsLayout.OnDrawingOverlaySettingsLayoutListener,
        ColorPickerLayout.OnColorPickerLayoutListener
{
    private static final String LOG_TAG;

    private GradientDrawable mWaitingBackground;
    private GradientDrawable mCloseBackground;

    private RelativeLayout mHeaderPaneLayout;
    private LinearLayout mThumbnailVerticalLayout;
    private TouchListeningScrollView mThumbnailVerticalScrollView;
    TouchListeningConstraintLayout mControlLayout;
    private ImageButton mArrowForwardButton;
    private ImageButton mArrowBackButton;
    private ImageButton mButtonsToggleScroll;
    private TextView mDebugTextView;
    private ProgressBar mProgressBar;

    private ProgressBar mWaitingMessageProgressBar;
    private View mWaitingMessageContainerView;
    private TextView mWaitingMessageTextView;

    private ImageButton mCloseButton;

    private Handler mMainLoopHandler;

    private View mArrowDownView;

    private View mBottomLogoLinearLayout;
    private TextView mRequestTextView;
    private boolean mIsHeaderLayoutVisible = true;
    private boolean mIsBottomLayoutVisible = false;


    private MultiMainView mMainGridLayout = null;

    private List<ThumbnailView> mThumbnailViews = new ArrayList<>();

    private ThumbnailListMode mThumbnailListMode = ThumbnailListMode.HORIZONTAL;


    // ID of the channel for which the payment is in progress.
    private int mPaymentInProgressChannelId = -1;

    private ThumbnailView.ThumbnailMode thumbnailMode =  ThumbnailView.ThumbnailMode.Video;

    /**
     * ThumbnailListMode is an enum that defines the orientation of the layout.
     */
    private enum ThumbnailListMode {
        HORIZONTAL,
        VERTICAL
    }






    public void setUIColorOnThumbnailModeChange()
    {
        boolean isVideoMode = isVideoMode();
        // Video mode and the vogoscope flavor force black backgrounds. Otherwise the theme colours
        // are used.
        int ui_bg_color = isVideoMode || MainPlayerFragment.isVogoscopeFlavor() ? Color.BLACK : getPrimaryColor();
        int bg_secondary_color = isVideoMode || MainPlayerFragment.isVogoscopeFlavor() ? Color.BLACK : getSecondaryColor();
        int bgColor = MainPlayerFragment.isVogoscopeFlavor() ? Color.BLACK : getPrimaryColor();

        mThumbnailVerticalLayout.setBackgroundColor(ui_bg_color);


        // In portrait outside video mode, the scroll view background is left as it is.
        if(isVideoMode)
            mThumbnailVerticalScrollView.setBackgroundColor(ui_bg_color);
        else // Only for landscape.
        {
            if(isLandscape(getContext()))
                mThumbnailVerticalScrollView.setBackgroundColor(bg_secondary_color);
        }
        if(mArrowDownView != null)
        {
            mArrowDownView.setBackgroundColor(bg_secondary_color);
        }
        mCloseButton.setImageDrawable(adaptColor(mCloseButton.getDrawable(), getSecondaryColor()));
        if(mIsHeaderLayoutVisible) getView().findViewById(R.id.headerPaneLayout).setBackgroundColor(bgColor);
        updateThumbnailColors();
    }
    private void setupWaitingViews() {
        boolean isVideoMode = isVideoMode();

        // Both drawables must be GradientDrawable shapes for the cast to hold. Video mode uses a
        // spinner and no stroke, while the vignette uses a 10 px primary-colour border and no
        // spinner.
        mWaitingBackground = (GradientDrawable) getResources().getDrawable(isVideoMode ? R.drawable.waiting_message_background : R.drawable.waiting_message_background_vignette);
        mWaitingMessageContainerView.setBackground(mWaitingBackground);
        mWaitingBackground.setColor(isVideoMode ? getResources().getColor(R.color.waiting_bg) : getSecondaryColor());
        mWaitingBackground.setStroke(isVideoMode ? 0 : 10, getPrimaryColor());
        mWaitingMessageProgressBar.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
        mWaitingMessageTextView.setTextColor(isVideoMode ? getResources().getColor(R.color.white) : getPrimaryColor());
        // The close background may not exist yet, in which case only the message views are styled.
        if (mCloseBackground != null) {
            mCloseBackground.setColor(isVideoMode ? getResources().getColor(R.color.waiting_bg) : Color.BLACK);
            mCloseBackground.setStroke(isVideoMode ? 0 : 4, isVogoscopeFlavor() ? getSecondaryColor() : Color.BLACK);
        }
    }


    public static StateListDrawable makeSelector(int colorSelected, int colorNormal) {
        StateListDrawable res = new StateListDrawable();
        OvalShape ovalShape = new OvalShape();

        // Both drawables share one OvalShape and differ only by their colour filter.
        ShapeDrawable shapeDrawable = new ShapeDrawable(ovalShape);
        ShapeDrawable shapeDrawableSelected = new ShapeDrawable(ovalShape);

        shapeDrawable.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        shapeDrawableSelected.setColorFilter(colorSelected, PorterDuff.Mode.SRC_IN);

        // A StateListDrawable uses the first state set that matches, so the empty state set must
        // stay last as the fallback for the normal look.
        res.addState(new int[]{android.R.attr.state_pressed}, shapeDrawableSelected);
        res.addState(new int[0], shapeDrawable);
        return res;
    }

    private int m_iNbDebugTrick = 0;
    private long m_LastDebugTrickTime = 0;

    private void onDebugTrickClick() {
        mMainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                // Taps more than 350 ms apart restart the count. Ten quick taps toggle the
                // statistics display between 0 and 1 and reset the count. The work is posted so
                // the counters are only touched from the main loop handler.
                if (System.currentTimeMillis() - m_LastDebugTrickTime > 350) {
                    m_iNbDebugTrick = 0;
                }

                m_iNbDebugTrick++;
                if (m_iNbDebugTrick >= 10) {
                    ConfigAppUi.m_bDisplayStatistics = (ConfigAppUi.m_bDisplayStatistics + 1) % 2;

                    updateStats();

                    handleRegisterContextMenu();

                    m_iNbDebugTrick = 0;
                }

                m_LastDebugTrickTime = System.currentTimeMillis();
            }
        });
    }


    private void handleRegisterContextMenu() {
        if (ConfigAppUi.m_bDisplayStatistics == 0) {
            unregisterForContextMenu(mDebugTextView);
        } else
            registerForContextMenu(mDebugTextView);
    }


    boolean mIsLoaderVisible = false;

    private void toggleLoader(boolean show) {
        mIsLoaderVisible = show;
        updateLoadingViews();
    }

    public void updateVideoViews(boolean videoForceNotDisplayed) {
        // A forced-off video also hides the loader, since nothing will finish loading.
        if (videoForceNotDisplayed) // if video is forced off, hide the loading circle.
        {
            mProgressBar.setVisibility(View.GONE);
        }
        mMainGridLayout.invalidateMainTextureViews();

        // Relies on the declaration order of Player.State: only states declared after Buffering
        // allow the video to be shown.
        boolean videoCanAttemptToDisplay = (getPlayer().core().getState().ordinal() > Player.State.Buffering.ordinal() && !videoForceNotDisplayed && getPlayer().core().canReplay());

        mHeaderPaneLayout.setVisibility(mIsHeaderLayoutVisible ? View.VISIBLE : View.GONE);
        getCurrentThumbnailPanel().setVisibility(videoForceNotDisplayed ? View.INVISIBLE : View.VISIBLE);

        if (mArrowDownView != null)
            mArrowDownView.setVisibility(videoForceNotDisplayed ? View.INVISIBLE : View.VISIBLE);
        mBottomLogoLinearLayout.setVisibility(mIsBottomLayoutVisible && !videoForceNotDisplayed ? View.VISIBLE : View.GONE);
        mControlLayout.setVisibility(videoForceNotDisplayed ? View.INVISIBLE : View.VISIBLE);

        if (mArrowForwardButton != null)
            mArrowForwardButton.setVisibility(videoForceNotDisplayed || isVideoMode() ? View.GONE : View.VISIBLE);
        if (mArrowForwardButton != null)
            mArrowBackButton.setVisibility(videoForceNotDisplayed || isVideoMode() ? View.GONE : View.VISIBLE);

        if (mButtonsToggleScroll != null)
            mButtonsToggleScroll.setVisibility(isVideoMode() && isScrollViewScrollable() && videoCanAttemptToDisplay ? View.VISIBLE : View.GONE);
    }

    /**
     * Formats a signed offset: under a minute as seconds with an "s" suffix, under an hour as
     * m:ss, otherwise h:mm:ss. For example, 42000 gives "+42s", -75000 gives "-1:15" and 3725000
     * gives "+1:02:05". Zero counts as positive and gives "+0s".
     */
    private String deltaMsToString(long ms)
    {
        long deltaAbs = Math.abs(ms);
        int seconds = (int) (deltaAbs / 1000) % 60;
        int minutes = (int) ((deltaAbs / (1000 * 60)) % 60);
        int hours = (int) ((deltaAbs / (1000 * 60 * 60)));

        String timeStr;
        if (deltaAbs < 60000) {
            timeStr = String.format("%d", seconds);
        } else if (deltaAbs < 3600000) {
            timeStr = String.format("%d:%02d", minutes, seconds);
        } else {
            timeStr = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }

        String sign = ms >= 0 ? "+" : "-";
        timeStr = sign + timeStr;
        if (deltaAbs < 60000)
            timeStr += "s";
        return timeStr;
    }

    long mLastRequestedPosition = 0;

    private void updateLoadingViews() {
        // A zero requested position means no request. While scrolling with a request, the signed
        // offset from the scroll start replaces the spinner.
        if (mLastRequestedPosition != 0 && isScrolling()) {
            long deltaSeek = (mLastRequestedPosition - getStartScrollPosition());
            mRequestTextView.setVisibility(View.VISIBLE);
            mRequestTextView.setText(deltaMsToString(deltaSeek));
            mProgressBar.setVisibility(View.GONE);
        } else {
            mRequestTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(mIsLoaderVisible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Switches the system bars of the activity window.
     *
     * @param immersive if true, the navigation bar is hidden in sticky immersive mode; if false, the decor view
     *                  is made visible and the navigation bar is made translucent.
     */
    private void toggleSystemBarsVisibility(boolean immersive) {
        View decorView = requireActivity().getWindow().getDecorView();

        if (immersive) {
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(flags);
        } else {
            decorView.setVisibility(View.VISIBLE);

            Window win = requireActivity().getWindow();
            win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    static boolean isLandscape(Context context) {
        // Returns false when there is no context, for example when the fragment is detached.
        if (context == null) return false;
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void setupThumbnailListMode(boolean switchThumbnailList) {
        // Landscape or video mode always uses the vertical list. The panel is switched only on
        // request, but the mode is always recorded.
        ThumbnailListMode thumbnailListModeToSwitchTo = (isLandscape(getContext()) || isVideoMode()) ? ThumbnailListMode.VERTICAL : ThumbnailListMode.HORIZONTAL;
        
        if(switchThumbnailList){
            setCurrentThumbnailPanel(thumbnailListModeToSwitchTo);
        }
        mThumbnailListMode = thumbnailListModeToSwitchTo;
    }

    private void buildDragView(ThumbnailView thumbnailView, View ref) {
        final View v = ref;
        final int id = thumbnailView.getChannel().getId();
        // When the texture is showing, the shadow is built from a bitmap of the current frame. The
        // drag starts only after the shadow image has been laid out at the thumbnail's size, so
        // the shadow has real dimensions.
        if (thumbnailView.getTextureView().getVisibility() == View.VISIBLE) {
            ImageView shadow = getView().findViewById(R.id.shadowImage);
            shadow.setImageBitmap(thumbnailView.getTextureView().getBitmap());
            shadow.setLayoutParams(new ViewGroup.LayoutParams(thumbnailView.getWidth(), thumbnailView.getHeight()));
            shadow.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    startDragAndDrop(view, v, id);
                }
            });
        } else {
            startDragAndDrop(thumbnailView, ref, id);
        }
    }

    private void startDragAndDrop(View view, View ref, Object localState) {
        // The drag carries no clip content; only the local state and tag are used.
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
        // The channel id is kept in the view's tag, and the view itself is passed as the drag's
        // local state.
        ref.setTag(localState);
        ref.startDragAndDrop(data, shadowBuilder, ref, 0);
    }


    private void updateThumbnails(boolean forceRebuild) {
        // Check if the thumbnails have changed.
        List<? extends Channel> channels = getPlayer().core().getChannels();
        // Any difference in count, or in channel id at the same position, counts as a change, so a
        // reordered list is rebuilt too.
        boolean channelsChanged = channels.size() != mThumbnailViews.size();
        if (channels.size() == mThumbnailViews.size()) {
            for (int i = 0; i < channels.size(); ++i) {
                if (channels.get(i).getId() != mThumbnailViews.get(i).getChannel().getId()) {
                    channelsChanged = true;
                    break;
                }
            }
        }

        if (channelsChanged || forceRebuild) {
            // Clear cached thumbnail.
            clearThumbnailViews();

            // With no channels, the old views are already cleared and the vertical layout is left
            // invisible.
            if (channels.size() == 0)
                return;

            LinearLayout linearLayout = getCurrentThumbnailLinearLayout();
            LinearLayout horizontalLayout = new LinearLayout(getContext());
            horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            horizontalLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);

            for (int i = 0; i < channels.size(); i++) {
                final Channel channel = channels.get(i);

                boolean locked = channel.getStatus() == Channel.Status.NotPurchased;
                // A locked channel shows the loader only while its payment is pending. An unlocked
                // one shows it until it is buffered.
                boolean loading = (locked && channel.getId() == mPaymentInProgressChannelId) // Buy: Show loading icon if the channel is locked and it is the channel for which the payment is being handled.
                        || (!locked && !channel.isBuffered()); // Play: Show loading icon if the channel is not locked and it is not ready for playback.


                final ThumbnailView thumbnailView = new ThumbnailView(getContext(), thumbnailMode, getPrimaryColor(), getSecondaryColor());
                thumbnailView.setChannel(channel);
                thumbnailView.setLoading(loading);
                thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final Channel channel = thumbnailView.getChannel();
                        if (channel == null) return false;
                        if (mMainGridLayout.isAlreadyInMultiMainViews(getPlayer().core(), channel.getId()))
                            return false;
                        buildDragView(thumbnailView, v);
                        mMainGridLayout.setOnDragListener(MainPlayerFragment.this);
                        return true;
                    }
                });
                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainPlayerFragment.this.onThumbnailClicked(thumbnailView);
                    }
                });


                // Once the paid channel has buffered, the pending payment is cleared and that
                // channel becomes current. This happens only once because the id is reset to -1.
                if( channel.getId() == mPaymentInProgressChannelId && channel.isBuffered()){
                    // Payment in progress and channel is buffered.
                    mPaymentInProgressChannelId = -1;
                    getPlayer().core().setCurrentChannel(channel, channel.getId());
                }


                mThumbnailViews.add(thumbnailView);
                // Video mode and landscape stack thumbnails or rows vertically. Portrait outside
                // video mode lays them out in a horizontal line.
                linearLayout.setOrientation(isVideoMode() || isLandscape(getContext()) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params;
                int width, height;
                if (isVideoMode()) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int displayWidth = displayMetrics.widthPixels;
                    double widthTmp;
                    if(!isLandscape(getContext()))
                    {
                        widthTmp = displayWidth / 2.;
                    }
                    else{
                        // In landscape the width is the smaller of 220 dp in pixels and a quarter
                        // of the screen width.
                        widthTmp = Math.min(Utils.dpToPx(getContext(),220),getResources().getDisplayMetrics().widthPixels/4);
                    }
                    // Keeps a 16:9 ratio. For example, a 1080 px wide portrait display gives 540 x
                    // 303 thumbnails.
                    height = (int) (widthTmp / (16. / 9.));
                    width = (int) widthTmp;
                } else {
                    // Outside video mode the sizes are raw pixels, except the vertical width,
                    // which is converted from dp.
                    height = 160;
                    switch (mThumbnailListMode){
                        case HORIZONTAL:
                            width = 160;
                            Log.d("HORIZONTAL", "HORIZONTAL");
                            break;
                        case VERTICAL:
                        default:
                            Log.d("VERTICAL", "VERTICAL");
                            width =  Utils.dpToPx(getContext(),83);
                            break;
                    }
                }

                params = new LinearLayout.LayoutParams(width, height);

                if (isVideoMode()) {
                    params.setMargins(0, 0, 0, 0);
                } else {
                    if(!isLandscape(getContext()) && thumbnailMode == ThumbnailView.ThumbnailMode.InfosVertical){
                        params.setMargins(1, 1, 20, 1);
                    }
                    else {
                        params.setMargins(3, 3, 3, 3);
                    }
                }
                thumbnailView.setLayoutParams(params);

                if (isLandscape(getContext()) || !isVideoMode()) {
                    linearLayout.addView(thumbnailView);
                } else {
                    // Portrait video mode: thumbnails are laid out two per row.
                    if (i % 2 == 0) {
                        horizontalLayout = new LinearLayout(getContext());
                        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                        horizontalLayout.addView(thumbnailView);
                        if (i == getChannels().size() - 1) {
                            linearLayout.addView(horizontalLayout);
                        }
                    } else {
                        horizontalLayout.addView(thumbnailView);
                        linearLayout.addView(horizontalLayout);
                    }
                }
            }

            linearLayout.setVisibility(View.VISIBLE);

            // Observe the layout and set the scroll buttons visibility.
            final ViewTreeObserver observer = linearLayout.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs once after the next layout pass, when the scroll view's size is known.
                    // It then unregisters itself.
                    mButtonsToggleScroll.setVisibility(isScrollViewScrollable() ? View.VISIBLE : (isVideoMode() ? View.GONE : View.INVISIBLE));
                    // Make sure the observer is still "alive" before removing it.
                    if (observer.isAlive())
                        observer.removeOnGlobalLayoutListener(this);
                }
            });

            bindThumbnailSurfaces();


            /* If the thumbnail panel is hidden (invisible), show it transparently so its new
             * layout gets calculated, and hide it again after 100ms if it is still transparent.
             */
            final FrameLayout thumbnailPanel = getCurrentThumbnailPanel();
            // A hidden panel is made visible at zero alpha so its new children get measured. After
            // 100 ms it is hidden again only if nothing has made it opaque in the meantime.
            if(thumbnailPanel.getVisibility() == View.INVISIBLE){
                thumbnailPanel.setAlpha(0.0f);

                //Don't make it visible in drawing mode in landscape.
                if(!isDrawingModeAndLandscape()){
                    thumbnailPanel.setVisibility(View.VISIBLE);
                }

                mMainLoopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(thumbnailPanel.getAlpha() == 0.0f){
                            thumbnailPanel.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 100);
            }
            
            updateSelectedThumbnail();
        }
    }

    private void clearThumbnailViews() {
        // Surfaces are unbound first because unbinding walks mThumbnailViews, which is emptied
        // below.
        unbindThumbnailSurfaces();
        mThumbnailVerticalLayout.setVisibility(View.INVISIBLE);
        for (ThumbnailView thumbnailView : mThumbnailViews) {
            // Each view is detached from its old row or layout so that a rebuild can add it to a
            // new parent.
            ViewParent staleParent = thumbnailView.getParent();
            // If the thumbnail view is attached to a parent, remove it.
            if (staleParent instanceof ViewGroup) {
                ViewGroup staleGroup = (ViewGroup) staleParent;
                staleGroup.removeView(thumbnailView);
            }
        }
        mThumbnailViews.clear();
    }

    protected void bindThumbnailSurfaces() {
        if (getPlayer() == null)
            return;

        // Surfaces are bound only in video mode. Thumbnails with rendering disabled or no channel
        // are skipped.
        if (!isVideoMode())
            return;



        for (ThumbnailView thumbnailView : mThumbnailViews) {
            final Channel channel = thumbnailView.getChannel();
            if (!thumbnailView.isRenderingEnabled() || channel == null)
                continue;
            final int channelId = channel.getId();

            getPlayer().core().setSurface(thumbnailView.getTextureView(), channelId, channelId, 2);
        }
    }

    protected void unbindThumbnailSurfaces() {
        if (getPlayer() == null)
            return;
        for (ThumbnailView thumbnailView : mThumbnailViews) {
            final Channel channel = thumbnailView.getChannel();
            if (!thumbnailView.isRenderingEnabled() || channel == null)
                continue;

            final int channelId = channel.getId();

            getPlayer().core().removeSurface(channelId);

            // Resets the flag so the thumbnail's surface can be bound again later.
            thumbnailView.setRenderingCreated(false);
        }
    }

    private void setThumbnailsPlaying(boolean playing) {

        if (getPlayer() == null) return;

        // Paused thumbnails get speed 0, and playing ones follow the player's speed.
        int thumbnailSpeed = playing ? getPlayer().core().getSpeed() : 0;

        for (ThumbnailView thumbnailView : mThumbnailViews) {
            // One setSpeedTargets call covers every thumbnail, so the first mismatch triggers it
            // and the loop stops.
            final int channelId = thumbnailView.getChannel().getId();
            if (getPlayer().core().getSpeedTargets(
                    2, channelId, channelId) != thumbnailSpeed) {
                Log.d(LOG_TAG, "setThumbnailsPlaying: " + Integer.toString(thumbnailSpeed));
                getPlayer().core().setSpeedTargets(thumbnailSpeed, 2);
                break;
            }
        }

        final int surfaceFlags = playing ? 0xff : 0x1;
        mMainGridLayout.setMainTextureViewsRenderingType(surfaceFlags);
    }

    private void updateThumbnailColors() {
        if (getPlayer().core().getCurrentChannel() == null) return;

        for (ThumbnailView thumbnailView : mThumbnailViews) {
            thumbnailView.setColors(getPrimaryColor(), getSecondaryColor());
            thumbnailView.setThumbnailColors();
        }
    }

    private void updateSelectedThumbnail() {
        final Player player = getPlayer().core();
        final Channel selectedChannel = player.getCurrentChannel();
        // With no current channel, selection states are left unchanged.
        if (selectedChannel == null) return;

        final boolean isMultiMainViewMode = mMainGridLayout.isMultiMainMode();
        for (ThumbnailView thumbnailView : mThumbnailViews) {
            final Channel thumbnailChannel = thumbnailView.getChannel();

            // In multi-view mode every channel shown in the grid is marked as selected. Otherwise
            // only the current channel is marked.
            final boolean isSelected =
                    isMultiMainViewMode ?
                        mMainGridLayout.isAlreadyInMultiMainViews(player, thumbnailChannel.getId()) :
                        thumbnailChannel != null && thumbnailChannel.getId() == selectedChannel.getId();
            thumbnailView.setSelected(isSelected);
        }
    }


}
