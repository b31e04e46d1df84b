package com.braderel.playerlib;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Marker;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class MainPlayerFragment extends Fragment implements TimeLineView.OnTimeLineViewChangeListener, VOGOWifiManager.PlayerStatus, Player.EventListener, MarkerManager.OnClickListener, Player.InAppUIListener, PlayerTouchHandler.ScrollListener, MoreButtonsLayout.OnMoreButtonsLayoutListener, MultiMainView.MultiMainViewListener, View.OnDragListener, DrawingOverlayToolbarLayout.OnDrawingOverlayToolbarLayoutListener, DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener, DrawingOverlaySettingsLayout.OnDrawingOverlaySettingsLayoutListener, ColorPickerLayout.OnColorPickerLayoutListener {

    private static final String LOG_TAG;

    private boolean mIsHeaderLayoutVisible = true;

    private String mOtherPreferredSsid;

    private TouchListeningHorizontalScrollView mThumbnailHorizontalScrollView;
    private LinearLayout mThumbnailHorizontalLayout;
    private OrientationEventListener sensorEvent;
    MoreButtonsLayout mMoreButtonLayout;
    private enum SensorStateChangeActions{
        WATCH_FOR_LANDSCAPE_CHANGES,
        SWITCH_FROM_LANDSCAPE_TO_STANDARD,
        WATCH_FOR_POTRAIT_CHANGES,
        SWITCH_FROM_POTRAIT_TO_STANDARD
    }

    private LinearLayout mThumbnailVerticalLayout;
    private TouchListeningScrollView mThumbnailVerticalScrollView;
    private SensorStateChangeActions mSensorStateChanges;
    private RichPlayer mPlayer;
    private MultiMainView mMainGridLayout = null;

    private ImageButton mPlayButton;
    private ImageButton mSlowMotionButton;

    private Handler mMainLoopHandler;

    private List<ThumbnailView> mThumbnailViews = new ArrayList<>();
    private boolean mMarkerControlsEnabled = false;

    private ThumbnailListMode mThumbnailListMode = ThumbnailListMode.HORIZONTAL;

    private VOGOWifiManager mVogoWifiManager;

    private enum ThumbnailListMode{
        HORIZONTAL,
        VERTICAL
    }
    /**
     * -1 means no in-app payment is pending; reloadChannelCell resets it.
     */
    private int mPaymentInProgressChannelId = -1;
    private Map<Integer, VOGOWifiManager.PermissionHandler> mPermissionHandlers = new HashMap<>();

    private void onThumbnailClicked(ThumbnailView tv){
        // select channel
        // Manage In App payment
        Channel channel = tv.getChannel();
        if (channel == null || getPlayer() == null) return;
        Channel currentChannel = getPlayer().core().getCurrentChannel();

        // Channels are matched by id, not by reference.
        if (currentChannel != null && currentChannel.getId() == channel.getId()){
            // Reset zoom if the user clicks on the current displayed thumbnail
            mMainGridLayout.resetMainTextureViewsZoom();
            // Remove other main views if necessary and send back the main view associated to the current channel
            if (mMainGridLayout.isMultiMainMode()){
                // In multi-view mode this collapses the grid to this channel's view; the returned
                // id is not needed here.
                mMainGridLayout.getRenderingIdAndRemoveOtherChannels(channel.getId());
            }
        } else
        if (channel.getStatus() == Channel.Status.NotPurchased){
            showControlsWithAutoHide();
            mPaymentInProgressChannelId = channel.getId();
            tv.setLoading(true);
            getPlayer().core().showInAppPopup(getActivity(), channel, this);
        } else  {
            // Remove other main views if necessary and send back the main view associated to the id of the channel to be reloaded
            int renderingId = mMainGridLayout.getRenderingIdAndRemoveOtherChannels(channel.getId());
            // Only reload channel when one part of the screen is covered
            if (!mMainGridLayout.isMultiMainMode()) getPlayer().core().setCurrentChannel(channel, renderingId);
        }
    }

    private ThumbnailView getThumbnailView(Channel channel){
        for (ThumbnailView thumbnailView : mThumbnailViews) {
            Channel c = thumbnailView.getChannel();
            if (c != null && c.getId() == channel.getId()) return thumbnailView;
        }
        return null;
    }

    @Override
    public void reloadChannelCell(Channel channel) {
        ThumbnailView tv = getThumbnailView(channel);
        if (tv != null) tv.setLoading(false);
        // The pending payment id is cleared even when no thumbnail matches the channel.
        mPaymentInProgressChannelId = -1;
    }

    @Override
    public String titleForInAppPopup(Channel channel) {
        return getResources().getString(R.string.title_in_app, channel.getTitle());
    }

    @Override
    public boolean isConnectedToVOGO() {
        // This relies on the declaration order of Player.State: every state declared at or after
        // Buffering counts as connected, so reordering that enum changes the result.
        return mPlayer != null && mPlayer.core().getState().ordinal() >= Player.State.Buffering.ordinal();
    }

    @Override
    public boolean hasReceivedStreams() {
        // Uses the same ordinal threshold as isConnectedToVOGO, so both answers always agree.
        return mPlayer != null && mPlayer.core().getState().ordinal() >= Player.State.Buffering.ordinal();
    }

    public String getTextFrom(@StringRes int id){
        return this.getResources().getString(id);
    }

    @Override
    public void askPermission(VOGOWifiManager.PermissionHandler handler,String permission, Integer requestCode, String permissionRationaleMsg, String permissionRationaleTitle) {
        // An already granted permission returns at once: no handler is stored and neither
        // onGranted nor onDenied is called.
        if (ToolKitExtended.hasPermission(getContext(), permission)) {
            return;
        }
        // Handlers are keyed by request code, so a second request with the same code replaces the
        // first handler.
        mPermissionHandlers.put(requestCode, handler);
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            // The dialog and the request are posted through mMainLoopHandler rather than run
            // inside this call.
            mMainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle(permissionRationaleTitle)
                            .setMessage(permissionRationaleMsg)
                            .setCancelable(true)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainPlayerFragment.this.requestPermissions(new String[]{permission}, requestCode);
                                }
                            })
                            .setNegativeButton(getTextFrom(R.string.dismiss), null)
                            .create();
                    dialog.show();
                }
            });
        } else {
            mMainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainPlayerFragment.this.requestPermissions(new String[]{permission}, requestCode);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is considered. Unknown codes and empty results are ignored,
        // and a handler is removed after its single callback.
        if (grantResults.length > 0 && mPermissionHandlers.get(requestCode) != null) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPermissionHandlers.get(requestCode).onGranted();
            } else {
                mPermissionHandlers.get(requestCode).onDenied();
            }
            mPermissionHandlers.remove(requestCode);
        }
    }

    public boolean isScrollViewScrollable(){
        if (mThumbnailListMode == ThumbnailListMode.VERTICAL && mThumbnailVerticalScrollView != null && mThumbnailVerticalLayout != null)
            return mThumbnailVerticalLayout.getHeight() > mThumbnailVerticalScrollView.getHeight();
        else if (mThumbnailHorizontalScrollView != null && mThumbnailVerticalLayout != null)
            return mThumbnailHorizontalLayout.getHeight() > mThumbnailHorizontalScrollView.getHeight();
        return false;
    }

    private void setOtherPreferredSSID(String ssid) {
        Log.d(LOG_TAG, "setOtherPreferredSSID");
        mOtherPreferredSsid = ssid;
        if (mVogoWifiManager != null) {
            mVogoWifiManager.setOtherPreferredSSID(ssid);
        }
    }

    private void shareVideo(Uri recordingUri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, recordingUri);

        // Set share text
        String shareText = getPlayer().getShareHashtag();
        if (!shareText.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }

        intent.setType("video/*");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareClip)));
    }

    void onRecordFileCreated(JSONObject jo) {
        Log.d(LOG_TAG, "onRecordFileCreated");
        String recordingPath = jo.optString("Filename");
        // The lookahead splits just before "/vogo" and keeps it in the next piece. For a name
        // built by getPath, ".../Movies/vogo-1700000000.mp4" gives "/vogo-1700000000.mp4", and
        // removing "/" gives the display name "vogo-1700000000.mp4".
        String [] recordingUri = recordingPath.split("(?=/vogo)");
        Uri recUri = saveMediaToGallery(getContext(), recordingUri[1].replace("/", ""), recordingPath, true);

        // Shares only when the player allows it; otherwise the user just gets a toast that the
        // record was created.
        if (mPlayer.canShare() && jo.has("Filename")) {
            shareVideo(recUri);
        }else {
            Toast.makeText(getContext(), getString(R.string.recordCreated), Toast.LENGTH_LONG).show();
        }

    }

    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        // Without a cursor the uri's own path is used as the file path.
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String res = cursor.getString(index);
            cursor.close();
            return res;
        }
    }

    private Uri saveMediaToGallery(Context context, String filename, String filePath, boolean record) {
        Uri uri;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", filename);
            contentValues.put("description", filename);
            contentValues.put("mime_type", record ? "video/mp4" : "image/png");
            // MediaStore expects seconds, e.g. 1700000000123 ms is stored as 1700000000.
            contentValues.put("date_added", System.currentTimeMillis() / 1000L);

            // From Android Q the collection is addressed by volume name; older releases use the
            // EXTERNAL_CONTENT_URI constants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = contentResolver.insert(record ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
            } else {
                uri = contentResolver.insert(record ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }

            File sourceFile = new File(filePath);
            File destFile = new File(getRealPathFromURI(context, uri));

            // Replace the file created for the gallery entry with the recorded one
            try {
                OutputStream stream = contentResolver.openOutputStream(uri);
                boolean a = destFile.delete();
                // The outcomes of delete and rename are only logged; a failed rename still returns
                // the gallery uri.
                boolean b = sourceFile.renameTo(destFile);
                Log.d(LOG_TAG, "destFile is deleted: " + a);
                Log.d(LOG_TAG, "sourceFile is rename to destFile" + b);
                stream.close();
            }catch (Exception e) {
                Log.e(LOG_TAG, "exception while writing video: ", e);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Saving progress pic to gallery failed", e);
            uri = null;
        }

        return uri;
    }

    private void toggleRecordAndShare() {
        Log.d(LOG_TAG, "toggleRecordAndShare");
        if (mPlayer != null && mPlayer.core() != null) {
            boolean isRecording = mPlayer.core().isRecording();
            if (!isRecording) {
                mPlayer.core().startRecord();
            } else {
                String fullPath = getPath(true);
                Log.d("toggleRecordAndShare", "toggleRecordAndShare: fullPath" + fullPath);
                mPlayer.core().stopRecord(fullPath);
            }
            // The colour reflects the state after the toggle: recording if it was not recording
            // before.
            mMoreButtonLayout.updateRecordButtonColor(!isRecording);
        }
    }

    String getPath(boolean record) {

        // Names use seconds since the epoch, e.g. 1700000000123 ms gives "vogo-1700000000.mp4"
        // under the app-specific Movies or Pictures directory. Two calls within the same second
        // give the same name.
        String fileName = "vogo-" + Long.toString(System.currentTimeMillis() / 1000L);
        String DIRECTORY = record ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        String ext = record ? ".mp4" : ".png";
        String path = getActivity().getExternalFilesDir(DIRECTORY).toString();
        fileName = fileName + ext;
        return path + "/" + fileName;
    }

    private void updateControlButtons(){
        Log.d(LOG_TAG, "updateControlButtons");
        if (mPlayer == null) return;
        int speed = mPlayer.core().getSpeed();
        // The primary colour applies only in landscape outside the vogoscope flavor; every other
        // case uses the secondary colour.
        int color = isLandscape(getContext()) && !isVogoscopeFlavor()? getPrimaryColor() : getSecondaryColor();
        // Speed 0 shows the play icon; any other speed shows pause.
        Drawable playDrawable =  ResourcesCompat.getDrawable(getResources(), speed==0 ? R.drawable.button_play : R.drawable.button_pause, null);
        playDrawable.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
        // At speed 0 or 100 the slow-motion icon is shown; any other speed shows play on this
        // button.
        Drawable seekDrawable =  ResourcesCompat.getDrawable(getResources(), speed!=0 && speed!=100 ? R.drawable.button_play : R.drawable.button_slow, null);
        seekDrawable.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
        mPlayButton.setImageDrawable(playDrawable);
        mSlowMotionButton.setImageDrawable(seekDrawable);
    }

    private Drawable adaptColor(Drawable drawable, int ... otherColor){
        int color = getPrimaryColor();

        // Only the first extra colour is used; any further arguments are ignored.
        if (otherColor.length > 0) color = otherColor[0];
        else if (isVogoscopeFlavor()) color = getSecondaryColor();

        Log.d(LOG_TAG, "adaptColor");
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public void updateBanner(){
        Log.i(LOG_TAG, "new content updating banners");

        if (mPlayer == null) return;
        CustomGifView customGifView=(CustomGifView)getView().findViewById(R.id.gifview);
        LinearLayout logoLayout = (LinearLayout) getView().findViewById(R.id.logo_linear_layout);

        // Header visibility is recomputed only for a single video view outside landscape drawing
        // mode.
        if(isVideoMode() && !mMainGridLayout.isMultiMainMode() && !isDrawingModeAndLandscape()) {
            mIsHeaderLayoutVisible = !mPlayer.isLogoEmpty();
            updateCloseButtonConstraint();
            updateHeaderAndFooterConstraints();
        }

        // A partner GIF replaces the four partner logos; only one of the two is visible at a time.
        if (mPlayer.getGifImageEnum() != RichPlayer.GifImageEnum.None) {
            logoLayout.setVisibility(View.INVISIBLE);
            customGifView.setVisibility(View.VISIBLE);
            customGifView.setGifInputStreams(mPlayer.getPartnerGifPath());
            setLogoListener(customGifView, null, mPlayer.getPartnerGifUrl(), true);
            customGifView.invalidate();
        } else {
            customGifView.setVisibility(View.INVISIBLE);
            logoLayout.setVisibility(View.VISIBLE);

            setupPartnerLogo((ImageView) getView().findViewById(R.id.logo_partner1), mPlayer.getPartner1Drawable(), mPlayer.getPartner1Url());
            setupPartnerLogo((ImageView) getView().findViewById(R.id.logo_partner2), mPlayer.getPartner2Drawable(), mPlayer.getPartner2Url());
            setupPartnerLogo((ImageView) getView().findViewById(R.id.logo_partner3), mPlayer.getPartner3Drawable(), mPlayer.getPartner3Url());
            setupPartnerLogo((ImageView) getView().findViewById(R.id.logo_partner4), mPlayer.getPartner4Drawable(), mPlayer.getPartner4Url());
        }

        CustomGifView customGifViewEvent=(CustomGifView)getView().findViewById(R.id.logo_evenement_gif);
        ImageView imageViewEvent = (ImageView)getView().findViewById(R.id.logo_evenement);

        if (mPlayer != null && mPlayer.getmEventImagePath() != null && RichPlayer.isDrawableGif(mPlayer.getmEventImagePath())) {
            customGifViewEvent.setVisibility(View.VISIBLE);
            imageViewEvent.setVisibility(View.GONE);
            customGifViewEvent.setGifInputStreams(mPlayer.getmEventImagePath());
            customGifViewEvent.invalidate();
        } else {
            imageViewEvent.setVisibility(View.VISIBLE);
            imageViewEvent.setImageDrawable(mPlayer.getEventDrawable());
            customGifViewEvent.setVisibility(View.GONE);
        }
        ((ImageView) getView().findViewById(R.id.mainLogo)).setImageDrawable(mPlayer.getMainLogoDrawable());
    }

    private void setLogoListener(ImageView imageView, Drawable drawable, String url, boolean gif) {
        // A link is attached only when something is shown and the url is not blank. Otherwise the
        // listener is cleared, so a link from an earlier banner does not stay active.
        if ((drawable != null || gif) && url != null && !url.trim().isEmpty()) {
            final Uri uri = Uri.parse(url);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Skipping urls that no installed app can open avoids
                        // ActivityNotFoundException from startActivity.
                        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            imageView.setOnClickListener(null);
        }
    }

    private void setupPartnerLogo(ImageView iv, Drawable drawable, String url) {
        iv.setImageDrawable(drawable);
        setLogoListener(iv, drawable, url, false);
    }

    @Override
    public void onMarkerClick(Marker m) {
        if (mPlayer == null) return;
        mPlayer.core().goToMarkerByPos(m.getPos());
        mMoreButtonLayout.checkSeekOutOfLoop(currentState());
    }

    private void onArrowClick(Boolean isLeft, boolean horizontal){
        // Arrows scroll the horizontal panel only when it is the current one; otherwise they
        // scroll the vertical panel.
        if (horizontal && getCurrentThumbnailPanel() == mThumbnailHorizontalScrollView)
            mThumbnailHorizontalScrollView.fullScroll( isLeft ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
        else mThumbnailVerticalScrollView.fullScroll( isLeft ? View.FOCUS_UP : View.FOCUS_DOWN);
    }

    private void onSeekBackClick() {
        if (mPlayer == null) return;
        if (mMarkerControlsEnabled){
            mPlayer.core().goToNextMarker(false);
        } else {
            // Without marker controls a seek back moves 15000 ms, that is 15 s.
            mPlayer.core().seek(-15000L);
        }
        // After any jump the loop state is checked again against the new position.
        mMoreButtonLayout.checkSeekOutOfLoop(currentState());
    }

    private void onSeekForwardClick() {
        if (mPlayer == null) return;
        if (mMarkerControlsEnabled){
            mPlayer.core().goToNextMarker(true);
        } else {
            mPlayer.core().seek(15000L);
        }
        mMoreButtonLayout.checkSeekOutOfLoop(currentState());
    }
    private boolean isAutoRotationEnable(){
        if( getActivity() == null) return false;
        return  Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0)
        == 1 && Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0)
        == 1;
    }
    private void forceToggleOrientation(){
        if(getActivity() == null) return;
        // Flips the requested orientation and records which sensor change to watch. The
        // orientation listener is created on first use and only re-enabled afterwards.
        if(isLandscape(getContext())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mSensorStateChanges = SensorStateChangeActions.WATCH_FOR_POTRAIT_CHANGES;
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            mSensorStateChanges = SensorStateChangeActions.WATCH_FOR_LANDSCAPE_CHANGES;
        }
        if(sensorEvent == null) {
            initialiseSensor(true);
        } else {
            sensorEvent.enable();
        }
    }


    private String loadJSONConfigurationFile(Intent intent){
        if(intent == null) return null;
        String action = intent.getAction();
        if(action  == null) return null;
        // Only VIEW or MAIN intents with a file scheme can supply a configuration; everything else
        // yields null.
        if(action.compareTo(Intent.ACTION_VIEW) == 0 || action.compareTo(Intent.ACTION_MAIN) == 0){
            String scheme = intent.getScheme();
            if( scheme == null) return null;
            if(scheme.compareTo(ContentResolver.SCHEME_FILE) == 0){
                Uri data = intent.getData();
                if(data == null) return null;
                try{
                    String path = data.getPath();
                    if (path == null) return null;
                    // The path is canonicalised first so that ".." segments and links are resolved
                    // before it is compared with the data directory.
                    String canonicalPath = new File(path).getCanonicalPath();
                    // Files inside the app's own data directory are never loaded; the method
                    // returns null for them.
                    if (isInsideAppDataDir(canonicalPath)) return null;
                    return readText(canonicalPath);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
    private boolean isInsideAppDataDir(String canonicalPath) throws IOException {
        Context context = getContext();
        // Without a context the data directory cannot be resolved, so the path counts as inside
        // and nothing is loaded.
        if (context == null) return true;
        String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        // Appending the separator keeps a sibling directory from matching by prefix: with a data
        // dir of "/data/user/0/app", "/data/user/0/app2/x" is not inside, but "/data/user/0/app/x"
        // is.
        return canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator);
    }
    private String readText(String input) {
        File file = new File(input);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int content;
        try {
            while ((content = fis.read()) != -1) {
                bos.write(content);
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The collected bytes are decoded with the platform default charset.
        return  bos.toString();
    }
}
