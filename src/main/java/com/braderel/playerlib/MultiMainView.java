/*
 * Arranges one or more video views in a grid and keeps each one registered as a surface with the
 * player core. Views are created by initMultiMainView (re-registering existing views, starting
 * fresh, or rebuilding from saved id arrays) and by updateMultiMainView. They are removed by
 * removeVideoFromMultiMain, which getRenderingIdAndRemoveOtherChannels and onChannelsChanged call.
 * Each add or remove touches three things together: the list mMainTextureViews, the player's
 * surface registry and the grid. Grid geometry flows from computeBestGridSize, which picks rows
 * and columns from the view count and current size, into updateGridLayout, which gives each view a
 * 9:16 height-to-width box with centering margins. The listener set in initMultiMainView is called
 * without a null check, so it must be set before any add or remove.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import androidx.gridlayout.widget.GridLayout;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiMainView extends GridLayout {

    enum MainDisplayMode {Single, Multiple}
    /**
     * Switched to Multiple when a second view is added and back to Single when removal leaves
     * exactly one view; several methods branch on it.
     */
    MainDisplayMode mainDisplayMode = MainDisplayMode.Single;
    /**
     * Counter passed to Player.GetMainRenderingId and incremented each time a new view takes an
     * id, so successive views get distinct ids.
     */
    private int maxRenderingIdIndex = 0;

    private static final String LOG_TAG = "MultiMainView";
    /**
     * Height per unit of width for video, 0.5625; a 1600-wide box holds video 900 high.
     */
    private static final double videoDisplayRatio = (double) 9 / 16;
    private List<MainTextureView> mMainTextureViews = new ArrayList<>();
    MultiMainViewListener multiMainViewListener;

    private Handler mMainLoopHandler;
    /**
     * Both counts stay 0 until computeBestGridSize runs, which then sets each to at least 1.
     */
    private int gridRowCount = 0;
    private int gridColumnCount = 0;

    /**
     * Add and remove flows fire onMainDisplayModeChange first when the mode flips, then bracket
     * the change with begin and finish, and report mosaic changes in between.
     */
    interface MultiMainViewListener {

        void onMosaicModeChange(boolean isMosaic);

        void onMainDisplayModeChange();

        void onBeginMainViewsAddOrRemove();

        void onFinishMainViewsAddOrRemove();
    }

    public MultiMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public List<MainTextureView> getMainTextureViews() {
        return mMainTextureViews;
    }

    public void setCanDrawingOverlay(boolean enabled) {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            mainTextureView.setCanDrawingOverlay(enabled);
        }
        resetMainTextureViewsZoom();
    }

    /**
     * Returns two parallel arrays, rendering ids first and channel ids second, in list order; a
     * view without a channel is recorded as channel 1. These are the arrays initMultiMainView
     * accepts to rebuild the same views.
     */
    public int[][] getMainTextureViewChannelAndRenderingIds() {
        int[] mainTextureViewRenderingIds = new int[mMainTextureViews.size()];
        int[] mainTextureViewChannelIds = new int[mMainTextureViews.size()];
        for (int i = 0; i < mMainTextureViews.size(); i++) {
            mainTextureViewRenderingIds[i] = mMainTextureViews.get(i).getRenderingId();
            if (mMainTextureViews.get(i).getChannel()!=null) mainTextureViewChannelIds[i] = mMainTextureViews.get(i).getChannel().getId();
            else mainTextureViewChannelIds[i] = 1;
        }

        return (new int[][]{mainTextureViewRenderingIds, mainTextureViewChannelIds});
    }

    public MainTextureView getMainViewAtIndex(int index) {
        // Returns null when the index is not below the list size.
        if (getMainTextureViews() != null && getMainTextureViews().size() > index)
            return getMainTextureViews().get(index);
        return null;
    }

    public void initMultiMainView(MultiMainViewListener multiMainViewListener, int[] mainTextureViewRenderingIds, int[] mainTextureViewChannelIds) {

        this.multiMainViewListener = multiMainViewListener;

        Player player = getPlayerFromMultiMain();
        if (player == null) return;

        // HOT RELOAD
        if (mMainTextureViews.size() > 0) {
            for (MainTextureView mainTextureView : mMainTextureViews) {
                int renderingId = mainTextureView.getRenderingId();
                Channel channel = mainTextureView.getChannel();
                int channelId = channel != null ? channel.getId() : 1;
                player.setSurface(mainTextureView, renderingId, channelId, Player.RENDERING_TYPE_MAIN);
            }
            return;
        }

        // cold start
        if (mainTextureViewRenderingIds == null || mainTextureViewRenderingIds.length < 1) {
            MainTextureView mainTextureView = new MainTextureView(getContext());
            mainTextureView.setChannel(find(player.getChannels(), 1));
            mainTextureView.setRenderingId(Player.GetMainRenderingId(maxRenderingIdIndex));
            mMainTextureViews.add(mainTextureView);
            player.setSurface(mainTextureView, Player.GetMainRenderingId(maxRenderingIdIndex), Player.CHANNEL_AUTO_SELECT, Player.RENDERING_TYPE_MAIN);
            maxRenderingIdIndex++;

            addViewToGridLayout(mainTextureView);
        } else { // retain instance
            // The channel array is read at the same indexes, so it must be at least as long as the
            // rendering id array.
            for (int i = 0; i < mainTextureViewRenderingIds.length; i++) {
                int mainTextureViewRenderingId = mainTextureViewRenderingIds[i];
                int mainTextureViewChannelId = mainTextureViewChannelIds[i];

                MainTextureView mainTextureView = new MainTextureView(getContext());
                mainTextureView.setChannel(find(player.getChannels(), mainTextureViewChannelId));
                mainTextureView.setRenderingId(mainTextureViewRenderingId);
                mMainTextureViews.add(mainTextureView);

                // a single display is registered with -111 instead of its channel id
                int surfaceChannelId = mainTextureViewRenderingIds.length == 1 ? Player.CHANNEL_AUTO_SELECT : mainTextureViewChannelId;
                player.setSurface(mainTextureView, mainTextureViewRenderingId, surfaceChannelId, Player.RENDERING_TYPE_MAIN);
                addViewToGridLayout(mainTextureView);
            }
            // The counter is rebuilt from the last saved id only, so ids handed out later follow
            // from that entry's value.
            int lastId = mainTextureViewRenderingIds[mainTextureViewRenderingIds.length - 1];
            maxRenderingIdIndex = lastId - 999;
        }

        // onSizeChanged only schedules grid updates once this handler exists, so size changes
        // before initialization are ignored.
        mMainLoopHandler = new Handler(Looper.getMainLooper());

        // set Main Display Mode
        if (mMainTextureViews.size() > 1) this.mainDisplayMode = MainDisplayMode.Multiple;
        else this.mainDisplayMode = MainDisplayMode.Single;
    }

    public void updateMultiMainView(int channelId, MainPlayerFragment mainPlayerFragment, PlayerTouchHandler.ScrollListener scrollListener) {
        // Builds a view for the channel, takes the next rendering id, registers it with the
        // player, attaches the fragment and scroll listener, and only then adds it to the list and
        // grid. The list must already hold the view when addViewToGridLayout runs, because the
        // grid size is computed from the list length.
        MainTextureView mainTextureView = new MainTextureView(getContext());
        Player player = PlayerService.getPlayer().core();
        if (player == null) return;
        Channel channel = find(player.getChannels(), channelId);
        mainTextureView.setChannel(channel);
        mainTextureView.setRenderingId(Player.GetMainRenderingId(maxRenderingIdIndex));

        int renderingId = Player.GetMainRenderingId(maxRenderingIdIndex);
        maxRenderingIdIndex++;

        player.setSurface(mainTextureView, renderingId, channelId, Player.RENDERING_TYPE_MAIN);
        mainTextureView.SetParent(mainPlayerFragment, channel, scrollListener, renderingId);

        mMainTextureViews.add(mainTextureView);
        addViewToGridLayout(mainTextureView);
    }

    /**
     * Linear search by id; returns null when no channel matches, and the views accept a null
     * channel.
     */
    public Channel find(List<? extends Channel> channels, int channelId) {
        for (Channel ch : channels) {
            if (ch.getId() == channelId) {
                return ch;
            }
        }
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The grid is recomputed only when the size really changed, since computeBestGridSize
        // reads getWidth and getHeight.
        if ((oldw != w) || (oldh != h)) {
            Log.d(LOG_TAG, "onSizeChanged w: "+w);
            Log.d(LOG_TAG, "onSizeChanged oldw: "+oldw);
            Log.d(LOG_TAG, "onSizeChanged oldh: "+oldh);
            Log.d(LOG_TAG, "onSizeChanged h: "+h);

            // defer the grid update to the main loop
            if (mMainLoopHandler != null) {
                final int DELAY = 0;
                // Posting with zero delay runs the grid update after the current layout pass
                // instead of changing layout params from inside onSizeChanged.
                mMainLoopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateGridLayoutRowColumn();
                    }
                }, DELAY);
            }
        }
    }

    /**
     * Requires computeBestGridSize to have run first, because it divides by both counts. Example:
     * 1600x900 in 1 row by 2 columns gives cells of 800x900, video of 800x450, no side margin and
     * 225 above and below.
     */
    public void updateGridLayout() {
        int rowCount = gridRowCount;
        int columnCount = gridColumnCount;

        int cellWidth = getWidth() / columnCount;
        int cellHeight = getHeight() / rowCount;

        // The best width and height for the video that could fill a TextureView
        double[] bestVideoWH = getBestWHFromVideoRatio(cellWidth, cellHeight);
        int videoWidth = (int) Math.ceil(bestVideoWH[0]);
        int videoHeight = (int) Math.ceil(bestVideoWH[1]);
        // Half of the leftover space goes on each side as a margin, which centers the video in its
        // cell.
        int videoWidthPadding = (cellWidth - videoWidth) / 2;
        int videoHeightPadding = (cellHeight - videoHeight) / 2;

        int videoCount = 0;
        for (int iRow = 0; iRow < rowCount; iRow++) {
            Log.d(LOG_TAG,"updateGridLayout iRow: "+iRow);
            for (int iColumn = 0; iColumn < columnCount; iColumn++) {
                // Stops once every view has params; cells beyond the last view stay empty.
                if (videoCount >= mMainTextureViews.size()) {
                    return;
                }
                MainTextureView mainTextureView = mMainTextureViews.get(videoCount);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = videoWidth;
                params.height = videoHeight;
                params.setMargins(videoWidthPadding, videoHeightPadding, videoWidthPadding, videoHeightPadding);
                params.rowSpec = GridLayout.spec(iRow);

                // A view left alone on the last row spans all columns and is centered there,
                // instead of sitting in the first column.
                boolean shouldBeCenter = shouldBeCenterOnLine(videoCount);
                if (shouldBeCenter) {
                    Log.d("updateGridLayout", "updateGridLayout shouldBeCenter: "+shouldBeCenter);
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, columnCount);
                } else {
                    params.columnSpec = GridLayout.spec(iColumn);
                }

                mainTextureView.setLayoutParams(params);
                params.setGravity(Gravity.CENTER);
                videoCount++;
            }
        }
        invalidate();
        requestLayout();
    }



    private boolean shouldBeCenterOnLine(int videoCount) {
        // True only for the last view when it is the only one on the last row of a grid with more
        // than one column. For 3 views in 2x2, index 2 equals (2-1)*2, so it is centered.
        return videoCount == mMainTextureViews.size() - 1
                && gridColumnCount > 1
                && videoCount == (gridRowCount - 1) * gridColumnCount;
    }

    public void addViewToGridLayout(MainTextureView mainTextureView) {

        // Computed before addView, from the list that already holds the new view. The row count
        // here only grows while the column count is always replaced.
        this.computeBestGridSize();

        addView(mainTextureView);
        if (gridRowCount > this.getRowCount())
            this.setRowCount(gridRowCount);
        this.setColumnCount(gridColumnCount);

        this.updateGridLayout();
    }

    public void onMultiMainDoubleTapped(MainTextureView doubleTappedMainTextureView) {
        // Double-tapping keeps only the tapped view's channel and removes every other view; a view
        // without a channel does nothing.
        Channel channel = doubleTappedMainTextureView.getChannel();
        if (channel != null)
            getRenderingIdAndRemoveOtherChannels(channel.getId());
    }

    public void updateGridLayoutRowColumn() {
        computeBestGridSize();
        // rows and columns are only ever increased here
        if (gridRowCount > this.getRowCount())
            this.setRowCount(gridRowCount);
        if (gridColumnCount > this.getColumnCount())
            this.setColumnCount(gridColumnCount);
        this.updateGridLayout();
    }

    public void removeViewFromGridLayout(MainTextureView mMainTextureView) {
        // Callers remove the view from the list first, so the size is computed for the views that
        // remain. Counts are set after the params are rewritten.
        this.computeBestGridSize();

        this.removeView(mMainTextureView);
        this.updateGridLayout();

        this.setRowCount(gridRowCount);
        this.setColumnCount(gridColumnCount);
    }


    public void setMainTextureViewsRenderingType(int renderingType) {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            if (mainTextureView == null) continue;
            if (mainTextureView.mPlayerTouchHandler == null) continue;

            mainTextureView.mPlayerTouchHandler.setRenderingType(renderingType);
        }
    }

    public void setMainTextureViewsSeekFactor(int seekFactor) {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            mainTextureView.mPlayerTouchHandler.setSeekFactor(seekFactor);
        }
    }

    public void setMainTextureViewsBackgroundImageVisibility(boolean visibility) {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            mainTextureView.setBackgroundImageVisibility(visibility);
        }
    }

    public void resetMainTextureViewsZoom() {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            mainTextureView.resetZoom();
        }
    }

    /*
     * Resets the parents of all mainTextureViews.
     */
    public void setMainTextureViewsParent(MainPlayerFragment mainPlayerFragment, PlayerTouchHandler.ScrollListener scrollListener) {

        // Single mode uses only the first view, so the list must not be empty. A view whose
        // rendering id is 0 gets a freshly allocated id passed to SetParent, which uses up one
        // counter value.
        if (this.mainDisplayMode == MainDisplayMode.Single) {
            MainTextureView mainTextureView = mMainTextureViews.get(0);
            int renderingId;
            if (mainTextureView.getRenderingId() != 0)
                renderingId = mainTextureView.getRenderingId();
            else {
                renderingId = Player.GetMainRenderingId(maxRenderingIdIndex);
                maxRenderingIdIndex++;
            }
            mainTextureView.SetParent(mainPlayerFragment, mainTextureView.getChannel(), scrollListener, renderingId);
            return;
        }

        for (MainTextureView mainTextureView : mMainTextureViews) {
            Channel channel = mainTextureView.getChannel();
            int renderingId = mainTextureView.getRenderingId();
            mainTextureView.SetParent(mainPlayerFragment, channel, scrollListener, renderingId);
        }
    }

    public void invalidateMainTextureViews() {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            mainTextureView.invalidate();
        }
    }

    public boolean isMainTextureViewsScrolling() {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            // True as soon as any view reports scrolling.
            if (mainTextureView.isScrolling()) return true;
        }
        return false;
    }

    public void computeBestGridSize() {

        int displays = mMainTextureViews.size();
        int mosaicWidth =  getWidth();
        int mosaicHeight =  getHeight();
        double maxSurfaceAdjustedToAspectRatio = 0;

        int resultColumnCount = 0;
        int resultRowCount = 0;

        // best solution to fill a mosaic (width x height) with a TextureView within rows x columns
        if (displays != 1) {
            // A grid r x c is accepted when it holds every view (r*c >= n), is at most twice that
            // size, and its first r-1 rows cannot hold all views, so no row is left empty. For n=2 on 1600x900, 2x2 fails the row test and 1x1
            // is too small. 1 row x 2 columns gives 800x450 and 2 rows x 1 column also gives
            // 800x450. The strict > keeps the first one found, which is 1 row x 2 columns.
            for (int c = displays; c > 0; c--) {
                for (int r = displays; r > 0; r--) {

                    int cellsBeforeLastRow = (r - 1) * c;

                    if (cellsBeforeLastRow < displays) {
                        int cellCount = r * c;
                        if (cellCount >= displays && cellCount<= (2 * displays)) {
                            double candidateSurfaceAdjustedToAspectRatio = getSurfaceAdjustedToAspectRatio(((float) mosaicWidth / c), ((float) mosaicHeight / r));
                            // Example for 3 views on 1600x900: 1x3 gives 533x300, 2x2 gives
                            // 800x450, and 3x1 gives 533x300 after truncation. The search keeps
                            // 2x2.
                            if (candidateSurfaceAdjustedToAspectRatio > maxSurfaceAdjustedToAspectRatio) {
                                maxSurfaceAdjustedToAspectRatio = candidateSurfaceAdjustedToAspectRatio;
                                resultColumnCount = c;
                                resultRowCount = r;
                            }
                        }
                    }
                }
            }
        }

        // Zero views give a zero view count, the loop never runs, and the 1x1 fallback applies.
        gridRowCount = Math.max(1, resultRowCount); // min 1
        gridColumnCount = Math.max(1, resultColumnCount);
    }

    /**
     * Returns the largest 9:16 video box that fits in w by h. For 800x900 the width is kept,
     * giving 800x450. For 1600x300 the height is kept and the width is truncated to an int, giving
     * 533x300.
     */
    public double[] getBestWHFromVideoRatio(double w, double h) {
        // The best width and height for the video that could fill a TextureView
        // 1) Keep width become longer and height become shorter
        double _h = videoDisplayRatio * w;
        if (_h <= h) {
            return new double[]{w, _h};
        } else {
            // 2) height become longer and width become shorter
            int _w = (int) (h / videoDisplayRatio);
            return new double[]{_w, h};
        }
    }

    /**
     * Area of the fitted video box, used to score grid candidates. A taller or wider cell scores
     * no better once the other side limits the box.
     */
    public double getSurfaceAdjustedToAspectRatio(double canvasWidth, double canvasHeight) {

        double[] bestWHFromVideoRatio = getBestWHFromVideoRatio(canvasWidth, canvasHeight);
        return bestWHFromVideoRatio[0] * bestWHFromVideoRatio[1];
    }

    public void setMainTextureViews(List<MainTextureView> mainTextureViews) {
        this.mMainTextureViews = mainTextureViews;
    }

    public void setMainDisplayMode(MainDisplayMode mainDisplayMode) {
        this.mainDisplayMode = mainDisplayMode;
    }

    public int getRenderingIdAndRemoveOtherChannels(int channelIdNeedKept) {
        int renderingId = 0;
        // it might be in multi-view mode
        if (mMainTextureViews.size() > 1) {

            // Walks backwards because removeVideoFromMultiMain shrinks the list, and removing
            // later entries leaves lower indexes valid. A view without a channel counts as channel
            // 1.
            for (int i = mMainTextureViews.size() - 1; i >= 0; i--) {
                MainTextureView mainTextureView = mMainTextureViews.get(i);
                int channelId = mainTextureView.getChannel() != null ? mainTextureView.getChannel().getId() : 1; // default channelId 1
                if (channelId == channelIdNeedKept) { // done.
                    renderingId = mainTextureView.getRenderingId();
                } else {
                    // Once removals leave one view, the mode becomes Single and further removal
                    // calls return early. With 3 views and no match, two are removed and the last
                    // survives.
                    removeVideoFromMultiMain(mainTextureView.getRenderingId(), 0); // remove other videos
                }
            }
        }

        // When no view held the channel, the surviving single view is switched to that channel and
        // its id is returned. Example: 3 views, none matching, then 2 removed, and the third is
        // reassigned.
        if (renderingId == 0 && mMainTextureViews.size() == 1) {
            Player player = getPlayerFromMultiMain();
            if (player != null) {
                Channel newChannel = find(player.getChannels(), channelIdNeedKept);
                mMainTextureViews.get(0).setChannel(newChannel);
                return mMainTextureViews.get(0).getRenderingId();
            }
        }

        return renderingId;
    }

    public void addVideoToMultiMain(int channelId, Player player, MainPlayerFragment mainPlayerFragment, PlayerTouchHandler.ScrollListener scrollListener) {
        // A lone view without a channel is first given the player's current channel, so the
        // duplicate check below can see it.
        if (mMainTextureViews.size() == 1 && mMainTextureViews.get(0).getChannel() == null)
            mMainTextureViews.get(0).setChannel(player.getCurrentChannel());

        // A channel that is current or already shown in a view is not added twice.
        if (isAlreadyInMultiMainViews(player, channelId)) return;

        this.mainDisplayMode = MainDisplayMode.Multiple;

        multiMainViewListener.onMainDisplayModeChange();
        multiMainViewListener.onBeginMainViewsAddOrRemove();
        updateMultiMainView(channelId, mainPlayerFragment, scrollListener);
        // Mosaic mode is reported only when entering it; this path never reports leaving it.
        if (isMosaicMode(0)) multiMainViewListener.onMosaicModeChange(true);
        multiMainViewListener.onFinishMainViewsAddOrRemove();
    }

    public boolean isMosaicMode(int playerChannelsOffset) {
        Player player = getPlayerFromMultiMain();
        if (player==null) return false;
        int chCount = player.getChannels().size();
        int viewCount = mMainTextureViews.size();
        // Mosaic means more than one channel and at least as many views as channels plus the
        // offset. With 3 channels and 3 views, offset 0 gives true and offset 1 gives false.
        return chCount > 1 && chCount+playerChannelsOffset <= viewCount;
    }

    public boolean isMultiMainMode() {
        return (this.mainDisplayMode == MainDisplayMode.Multiple);
    }

    public boolean isAlreadyInMultiMainViews(Player player, int channelIdCompareTo) {

        // The player's current channel always counts as shown. Other views are scanned only in
        // Multiple mode.
        if (channelIdCompareTo == player.getCurrentChannel().getId()) return true;

        if (isMultiMainMode()) {
            for (MainTextureView mainTextureView : mMainTextureViews) {
                if (mainTextureView.getChannel() == null) continue;
                if (mainTextureView.getChannel().getId() == channelIdCompareTo) return true;
            }
        }
        return false;
    }

    public MainTextureView getMainTextureView(int renderingId) {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            if (mainTextureView.getRenderingId() == renderingId) {
                return mainTextureView;
            }
        }
        return null;
    }

    public MainTextureView getMainTextureViewFrom(int channelId) {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            // A view without a channel reads as 0 here, not 1 as elsewhere, so looking up 0 finds
            // views without a channel.
            int viewChannelId = mainTextureView.getChannel() == null ? 0 : mainTextureView.getChannel().getId();
            if (viewChannelId == channelId) {
                return mainTextureView;
            }
        }
        return null;
    }

    public MainTextureView removeMainView(int renderingId) {
        for (MainTextureView mainTextureView : mMainTextureViews) {
            if (mainTextureView.getRenderingId() == renderingId) {
                // Returning straight after the removal means the loop's iterator is never advanced
                // over the changed list.
                mMainTextureViews.remove(mainTextureView);
                return mainTextureView;
            }
        }
        return null;
    }

    public void removeVideoFromMultiMain(int renderingId, int playerChannelsOffset) {
        // Has no effect in Single mode, so the last view cannot be removed through this path.
        if (!isMultiMainMode()) return;

        // Mosaic state is captured before removal, with the caller's offset, so that it can be
        // compared afterwards.
        boolean wasMosaic = isMosaicMode(playerChannelsOffset);

        MainTextureView removedView = removeMainView(renderingId);
        removeViewFromGridLayout(removedView);
        Player player = getPlayerFromMultiMain();
        if (player != null) player.removeSurface(renderingId);

        if (mMainTextureViews.size() == 1) { //fewer than 2 remaining channels
            this.mainDisplayMode = MainDisplayMode.Single;
            multiMainViewListener.onMainDisplayModeChange();
        }

        multiMainViewListener.onBeginMainViewsAddOrRemove();

        boolean isMosaic = isMosaicMode(0);
        // A flip in mosaic state is reported only while more than one view remains.
        if ((isMosaic != wasMosaic) && mMainTextureViews.size() > 1) multiMainViewListener.onMosaicModeChange(isMosaic);

        multiMainViewListener.onFinishMainViewsAddOrRemove();
    }

    /**
     * Returns null when the service has no player or the player has no core.
     */
    private Player getPlayerFromMultiMain() {
        Player player = null;
        if (PlayerService.getPlayer() != null) player = PlayerService.getPlayer().core();
        if (player == null) return null;
        return player;
    }

    public void onChannelsChanged(JSONObject payload) {

        // Both keys hold arrays of channel ids; a missing key gives null and skips that branch.
        JSONArray removedChannels = payload.optJSONArray("RemovedChannels");
        JSONArray addedChannels = payload.optJSONArray("AddedChannels");

        // Some of our channels were removed
        if (removedChannels != null && removedChannels.length() > 0) {

            boolean hadDisplaysInMultiModeAtEventTime = false;
            for (int i=0;i<removedChannels.length();i++) {

                // Removed channels without a view are ignored. Each match is removed with offset 1
                // when the mosaic state before removal is measured.
                MainTextureView mainTextureView = getMainTextureViewFrom(removedChannels.optInt(i));
                if (mainTextureView != null) {
                    int removedRenderingId = mainTextureView.getRenderingId();
                    removeVideoFromMultiMain(removedRenderingId, 1); // called when removed one channel
                    hadDisplaysInMultiModeAtEventTime = true;
                }
            }
            // did not remove video from multi-mode
            // test for switch to Single mode
            if (!hadDisplaysInMultiModeAtEventTime) {
                if (this.mMainTextureViews.size() == 1) {
                    mainDisplayMode = MainDisplayMode.Single;
                    multiMainViewListener.onMainDisplayModeChange();
                } else {
                    if (isMosaicMode(0)) multiMainViewListener.onMosaicModeChange(true);
                }
            }
        }

        // Some of our channels were added?
        if (addedChannels != null && addedChannels.length() > 0 && mMainTextureViews!=null && mMainTextureViews.size()>1) {

            // Compares mosaic with offset 0 and offset 1 and reports the offset-1 result when they
            // differ. Example: 2 channels and 2 views give true then false, so false is reported.
            boolean hProjectedMosaic = isMosaicMode(0);
            boolean hSubsequentMosaic = isMosaicMode(1);
            if (hProjectedMosaic != hSubsequentMosaic) {
                multiMainViewListener.onMosaicModeChange(hSubsequentMosaic);
            }
        }
    }

    public void removeSurfaces() {
        Player player = getPlayerFromMultiMain();
        // removeViewFromGridLayout does not touch the list, so iterating it here is unaffected.
        // Grid sizes are computed from the full count each time, and the list is replaced only at
        // the end.
        for (MainTextureView mainTextureView : mMainTextureViews) {
            removeViewFromGridLayout(mainTextureView);
            if (player != null)
                player.removeSurface(mainTextureView.getRenderingId());
        }
        mMainTextureViews = new ArrayList<MainTextureView>();
    }

    public boolean isMainRenderingId(int renderingId) {
        // True when any current view holds this rendering id.
        for (MainTextureView mainTextureView : mMainTextureViews) {
            if (mainTextureView.getRenderingId() == renderingId) {
                return true;
            }
        }
        return false;
    }
}
