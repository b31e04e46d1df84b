/*
 * Holds the branding and session state around a core Player: partner and event images and links,
 * colors, sharing options and pay tiers. State comes from two sources. readExtras takes the Bundle
 * the host passes in, keeps a copy of it and forwards GPS, pay tiers and server URL to the core
 * player. updateConfiguration later applies server JSON, but skips any image slot the Bundle
 * already set, so the host's values win. The image getters resolve stored paths to Drawables, and
 * the GIF selector records which partner slot holds an animated image. getDesyncLabel and its
 * color helper build the on-screen status text from the player's live, speed, zoom and recording
 * state.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerFactory;

import org.json.JSONObject;

class RichPlayer {
    private static String TAG = "\ud83d\udcb2RichPlayer";
    /**
     * Same role as the other partner fields, for slot 4.
     */
    public String mPartner4ImagePath = "", mPartner4Url = "";
    private Bundle mExtras;
    /**
     * Paths start empty; updateConfiguration stores null when the server config lacks the key.
     */
    private String mEventImagePath = "", mPartner1ImagePath = "", mPartner2ImagePath = "", mPartner3ImagePath = "", mMainLogoImagePath = "";
    private String mPartner1Url = "", mPartner2Url = "", mPartner3Url = "";
    private int mPrimaryColor = ConfigAppUi.VOGO_BLUE;
    private int mSecondaryColor = Color.WHITE;
    private String mShareHashtag = "";
    private boolean bCanShare = false;
    private boolean bSessionEnded = false;

    /**
     * Tells which partner slot, if any, holds the GIF image; None means no slot does.
     */
    public enum GifImageEnum {
        None,
        Parter1Img,
        Parter2Img,
        Parter3Img,
        Parter4Img
    };

    /**
     * Set only by checkIfGifDrawable and the explicit resets. Slots are applied 1 to 4, so the
     * last GIF slot wins.
     */
    private RichPlayer.GifImageEnum gifImageEnum = GifImageEnum.None;

    // Unit is pixels
    private static final Integer HD_IMAGE_SIZE = 1920;

    Context mContext;
    Player mPlayer;

    /**
     * The core player starts on the server URL from resources; readExtras or setUrl can replace it
     * later.
     */
    RichPlayer(Context context) {
        mContext = context;


        mPlayer = PlayerFactory.create(context);
        mPlayer.setUrl(mContext.getString(R.string.events_server_url));
    }

    Player core() { return mPlayer; }

    public void setUrl(String url){
        mPlayer.setUrl(url);
    }

    public String getEventImagePath() { return mEventImagePath; }

    public Drawable getEventDrawable() {
        return ToolKitExtended.getDrawable(mContext, 0, mEventImagePath, HD_IMAGE_SIZE);
    }

    private void setEventLogoDrawable(String path) {
        mEventImagePath = path;
    }

    /**
     * Returns an empty string when no slot is selected, never null for None.
     */
    public String getPartnerGifPath() {
        switch(gifImageEnum) {
            case Parter1Img:
                return mPartner1ImagePath;
            case Parter2Img:
                return mPartner2ImagePath;
            case Parter3Img:
                return mPartner3ImagePath;
            case Parter4Img:
                return mPartner4ImagePath;
        }

        return "";
    }

    public RichPlayer.GifImageEnum getGifImageEnum()  {
        return gifImageEnum;
    }

    /**
     * Matches a case-insensitive "gif" suffix, so "logo.GIF" gives true, and so does a name merely
     * ending in "gif".
     */
    public static boolean isDrawableGif(String path) {
        return path != null && path.toLowerCase() != null && (!path.isEmpty()) && path.toLowerCase().endsWith("gif");
    }

    /**
     * Only ever sets the selection and never clears it. That is why readExtras and
     * updateConfiguration reset it to None before applying the partner slots: with sponsor1
     * "a.gif" and sponsor3 "b.GIF", the result is Parter3Img.
     */
    public void checkIfGifDrawable(String path, RichPlayer.GifImageEnum gifImageIndex) {
        if (path != null && path.toLowerCase().endsWith("gif")) {

            gifImageEnum = gifImageIndex;

        }
    }

    public Drawable getPartner1Drawable() {
        return ToolKitExtended.getDrawable(mContext, 0, mPartner1ImagePath, HD_IMAGE_SIZE);
    }

    private void setPartner1Drawable(String path) {
        mPartner1ImagePath = path;
        checkIfGifDrawable(path, GifImageEnum.Parter1Img);
    }

    public Drawable getPartner2Drawable() {
        return ToolKitExtended.getDrawable(mContext, 0, mPartner2ImagePath, HD_IMAGE_SIZE);
    }

    private void setPartner2Drawable(String path) {
        mPartner2ImagePath = path;
        checkIfGifDrawable(path, GifImageEnum.Parter2Img);
    }

    public void setGifImageEnum(GifImageEnum v) {
        gifImageEnum = v;
    }

    public Drawable getPartner3Drawable() {
        return ToolKitExtended.getDrawable(mContext, 0, mPartner3ImagePath, HD_IMAGE_SIZE);
    }

    private void setPartner3Drawable(String path) {
        mPartner3ImagePath = path;
        checkIfGifDrawable(path, GifImageEnum.Parter3Img);
    }

    public Drawable getPartner4Drawable() {
        return ToolKitExtended.getDrawable(mContext, 0, mPartner4ImagePath, HD_IMAGE_SIZE);
    }

    private void setPartner4Drawable(String path) {
        mPartner4ImagePath = path;
        checkIfGifDrawable(path, GifImageEnum.Parter4Img);
    }

    /**
     * True only when all four partner paths and the event image path are null or empty; the main
     * logo is not checked.
     */
    public boolean isLogoEmpty() { return (mPartner1ImagePath == null || mPartner1ImagePath.isEmpty())
                && (mPartner2ImagePath == null || mPartner2ImagePath.isEmpty())
                && (mPartner3ImagePath == null || mPartner3ImagePath.isEmpty())
                && (mPartner4ImagePath == null || mPartner4ImagePath.isEmpty())
                && (mEventImagePath == null || mEventImagePath.isEmpty());
    };

    public Drawable getMainLogoDrawable() {
        // Unlike the other getters, this one passes the bundled main-logo resource instead of 0.
        return ToolKitExtended.getDrawable(mContext, R.drawable.vogo_mainlogo, mMainLogoImagePath, HD_IMAGE_SIZE);
    }

    private void setMainLogoDrawable(String path) {
        mMainLogoImagePath = path;
    }

    public String getPartner1Url() {
        return mPartner1Url;
    }

    private void setPartner1Url(String url) {
        mPartner1Url = url;
    }

    public String getPartner2Url() {
        return mPartner2Url;
    }

    private void setPartner2Url(String url) {
        mPartner2Url = url;
    }

    public String getPartner3Url() {
        return mPartner3Url;
    }

    private void setPartner3Url(String url) {
        mPartner3Url = url;
    }

    public String getPartner4Url() {
        return mPartner4Url;
    }

    private void setPartner4Url(String url) {
        mPartner4Url = url;
    }

    /**
     * Uses the same slot selection as getPartnerGifPath, so the GIF and its link always come from
     * one partner.
     */
    public String getPartnerGifUrl() {

        switch(gifImageEnum) {
            case Parter1Img:
                return mPartner1Url;
            case Parter2Img:
                return mPartner2Url;
            case Parter3Img:
                return mPartner3Url;
            case Parter4Img:
                return mPartner4Url;
        }

        return "";
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    private void setPrimaryColor(int rgbNumber) {
        mPrimaryColor = rgbNumber;
    }

    public int getSecondaryColor() {
        return mSecondaryColor;
    }

    private void setSecondaryColor(int rgbNumber) {
        mSecondaryColor = rgbNumber;
    }

    private void setShareHashtag(String hashtag) {
        mShareHashtag = hashtag;
    }

    public String getShareHashtag() {
        return mShareHashtag;
    }


    private void setCanShare(boolean v) {
        bCanShare = v;
    }

    public boolean canShare() {
        return bCanShare;
    }


    public boolean isSessionEnded() {
        return bSessionEnded;
    }

    public void setSessionEnded(boolean v) {
        bSessionEnded = v;
    }

    /**
     * The cloned Bundle is what hasExtra checks later, which lets updateConfiguration tell which
     * image slots the host already supplied.
     */
    public void readExtras(Bundle parameters) {
        if (parameters == null) return;

        mExtras = (Bundle) parameters.clone();

        // GPS is forwarded only when all three keys are present, so a partial set is ignored.
        if (parameters.containsKey("latitude") && parameters.containsKey("longitude") && parameters.containsKey("isPrecise")) {
            double lat = parameters.getDouble("latitude", 0);
            double lng = parameters.getDouble("longitude", 0);
            boolean isPrecise = parameters.getBoolean("isPrecise", false);
            mPlayer.setGpsCoordinates(lat, lng, isPrecise);
        }

        if (parameters.containsKey("primaryColor")) {
            // Colors are not guarded by hasExtra, so a later server "clrButtonNormal" replaces
            // this value.
            setPrimaryColor(parameters.getInt("primaryColor", 0));
        }

        // Reset so the GIF selection reflects only the sponsor images applied next.
        setGifImageEnum(GifImageEnum.None);

        if (parameters.containsKey("sponsor1")) {
            setPartner1Drawable(parameters.getString("sponsor1"));
        }
        if (parameters.containsKey("sponsor2")) {
            setPartner2Drawable(parameters.getString("sponsor2"));
        }
        if (parameters.containsKey("sponsor3")) {
            setPartner3Drawable(parameters.getString("sponsor3"));
        }
        if (parameters.containsKey("sponsor4")) {
            setPartner4Drawable(parameters.getString("sponsor4"));
        }

        if (parameters.containsKey("mainLogo")) {
            setMainLogoDrawable(parameters.getString("mainLogo"));
        }

        if (parameters.containsKey("sponsor5")) {
            setEventLogoDrawable(parameters.getString("sponsor5"));
        }

        if (parameters.containsKey("payTierId1")) {
            // Tiers 1 to 10 go to the core player with their index; absent keys leave that tier
            // untouched.
            mPlayer.setPayTiers(1, parameters.getString("payTierId1"));
        }
        if (parameters.containsKey("payTierId2")) {
            mPlayer.setPayTiers(2, parameters.getString("payTierId2"));
        }
        if (parameters.containsKey("payTierId3")) {
            mPlayer.setPayTiers(3, parameters.getString("payTierId3"));
        }
        if (parameters.containsKey("payTierId4")) {
            mPlayer.setPayTiers(4, parameters.getString("payTierId4"));
        }
        if (parameters.containsKey("payTierId5")) {
            mPlayer.setPayTiers(5, parameters.getString("payTierId5"));
        }
        if (parameters.containsKey("payTierId6")) {
            mPlayer.setPayTiers(6, parameters.getString("payTierId6"));
        }
        if (parameters.containsKey("payTierId7")) {
            mPlayer.setPayTiers(7, parameters.getString("payTierId7"));
        }
        if (parameters.containsKey("payTierId8")) {
            mPlayer.setPayTiers(8, parameters.getString("payTierId8"));
        }
        if (parameters.containsKey("payTierId9")) {
            mPlayer.setPayTiers(9, parameters.getString("payTierId9"));
        }
        if (parameters.containsKey("payTierId10")) {
            mPlayer.setPayTiers(10, parameters.getString("payTierId10"));
        }

        // Allow the use of custom server if need be
        if (parameters.containsKey("vogoEventsBaseUrl")) {
            // Replaces the URL set in the constructor.
            mPlayer.setUrl(parameters.getString("vogoEventsBaseUrl"));
        }
    }

    public Bundle getExtras() {
        return mExtras;
    }

    private boolean hasExtra(String key) {
        // Returns false until readExtras has stored a Bundle.
        return (mExtras != null && mExtras.containsKey(key));
    }

    /**
     * Starts at 0, so the first config with a positive timestamp is accepted. A config without
     * "current_timestamp" is always applied and leaves this value unchanged.
     */
    long mLastConfigurationTimestamp = 0;

    void updateConfiguration(JSONObject config) {
        // Any exception stops the remaining keys. Setters already run stay applied, and the
        // timestamp has already advanced.
        try {
            if (config.has("current_timestamp")) {
                long newTimestamp = config.getInt("current_timestamp");
                // Equal counts as stale: with the last value 100, a new 100 is skipped and 101 is
                // applied.
                if(newTimestamp <= mLastConfigurationTimestamp) {
                    return; // Consider this configuration out of date, and skip it
                }
                mLastConfigurationTimestamp = newTimestamp;
            }

            // After this reset, only partner slots re-read from the config below can select a GIF.
            setGifImageEnum(GifImageEnum.None);
            if (!hasExtra("sponsor5")) {
                // A missing server key stores null here, clearing any earlier image for that slot.
                setEventLogoDrawable(getJsonStringOrNull(config, "img_logo"));
            }
            if (!hasExtra("sponsor1")) {
                setPartner1Drawable(getJsonStringOrNull(config, "img_partner1"));
                // Links use empty strings rather than null when the key is missing.
                setPartner1Url(getJsonStringOrEmpty(config, "url_partner1"));
            }
            if (!hasExtra("sponsor2")) {
                setPartner2Drawable(getJsonStringOrNull(config, "img_partner2"));
                setPartner2Url(getJsonStringOrEmpty(config, "url_partner2"));
            }
            if (!hasExtra("sponsor3")) {
                setPartner3Drawable(getJsonStringOrNull(config, "img_partner3"));
                setPartner3Url(getJsonStringOrEmpty(config, "url_partner3"));
            }
            if (!hasExtra("sponsor4")) {
                setPartner4Drawable(getJsonStringOrNull(config, "img_partner4"));
                setPartner4Url(getJsonStringOrEmpty(config, "url_partner4"));
            }
            if (!hasExtra("mainLogo")) {
                setMainLogoDrawable(getJsonStringOrNull(config, "img_Main_Logo"));
            }

            if (config.has("clrButtonNormal")) {
                int color = config.getInt("clrButtonNormal");
                // Server colors are converted with WindowToAndroidColor before use; Bundle colors
                // are stored as given.
                setPrimaryColor(ToolKitExtended.WindowToAndroidColor(color));
            }
            if (config.has("clrButtonSelected")) {
                int color = config.getInt("clrButtonSelected");
                setSecondaryColor(ToolKitExtended.WindowToAndroidColor(color));
            }

            if (config.has("ShareHashtag")) {
                setShareHashtag(config.getString("ShareHashtag"));
            }

            if (config.has("CanShare")) {
                setCanShare(config.getBoolean("CanShare"));
            }

            if (config.has("SessionEnded")) {
                setSessionEnded(config.getBoolean("SessionEnded"));
            }
        } catch (Exception e) {
        }
    }

    // Return null if missing or on error
    private String getJsonStringOrNull(JSONObject jsonobject, String key) {
        // Null lets callers tell a missing image apart from an empty one.
        try {
            if (jsonobject.has(key)) {
                return jsonobject.getString(key);
            }
        } catch (Exception jsone) {
            // Silent
        }
        return null;
    }

    // Return "" on error
    private String getJsonStringOrEmpty(JSONObject jsonobject, String key) {
        // Same lookup as getJsonStringOrNull, but with an empty-string default, for link fields.
        try {
            if (jsonobject.has(key)) {
                return jsonobject.getString(key);
            }
        } catch (Exception jsone) {
            // Silent
        }
        return "";
    }

    /**
     * Live mode shows only the live text. Otherwise it shows the delay, then, when requested, a
     * slow-motion line for any speed other than 100 or 0, or a pause line for 0. Zoom and
     * recording lines are added in both modes.
     */
    public String getDesyncLabel(boolean getSpeedStatus, int renderingId) {
        String label;
        int speed = mPlayer.getSpeed();
        int desync = mPlayer.getLiveDesynchronization();

        if (mPlayer.isLive()) {
            label = mContext.getString(R.string.video_live);
        } else {
            label = computeSyncLabelTime(desync);
            if (getSpeedStatus) {
                if (speed != 100 && speed != 0) {
                    label += "\n" + mContext.getString(R.string.video_slowmotion);
                }
                if (speed == 0) {
                    label += "\n" + mContext.getString(R.string.video_pause);
                }
            }
        }
        if (mPlayer.getZoom(renderingId) != 1.0) {
            // "%.2g" keeps two significant digits, so a zoom of 1.5 shows "Zoom x1.5".
            label += "\nZoom x" + String.format("%.2g", mPlayer.getZoom(renderingId));
        }
        if (mPlayer.isRecording())
            label += "\n" + mContext.getString(R.string.video_recording);

        return label;
    }

    public int getDesyncLabelColor() {
        // Red marks live playback; any delayed playback uses white.
        if (mPlayer.isLive()) {
            return ContextCompat.getColor(mContext, R.color.red);
        }
        else
            return Color.WHITE;
    }

    /**
     * Turns milliseconds into "-MM:SS", with an "HH:" part only when hours are above zero: 3723000
     * gives "-01:02:03" and 65000 gives "-01:05".
     */
    protected String computeSyncLabelTime(int delay) {
        int hours = delay / 3600000;
        int minutes = (delay - hours * 3600000) / 60000;
        int seconds = (delay - hours * 3600000 - minutes * 60000) / 1000;
        if (seconds >= 60) seconds -= 60;

        String time = "-";
        if (hours > 0) {
            time += (hours < 10) ? "0" + hours : hours;
            time += ":";
        }
        if (minutes < 10) {
            time += "0" + minutes;
        } else {
            time += minutes;
        }
        if (seconds < 10) {
            time += ":0" + seconds;
        } else {
            time += ":" + seconds;
        }
        return time;
    }
}
