/*
 * Models one stream channel read from a JSON object and exposes it through Channel. The
 * constructor fills the fields once, and parseJsonArray builds a map of channels from a JSON
 * array. updateStream lets an existing instance take the stream fields of a fresh copy while
 * keeping its payment state. getStatus combines the paying and paid flags, and getType and
 * getFullURL derive playback details from the filename, IP and port.
 */
package com.braderel.coreplayer;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

class ChannelImp implements Channel {
    private String mDescription;
    private String mFilename;
    private String mIP;
    private boolean mIsBuffered;
    private boolean mIsLowRes;
    private int mPort;
    private String mTitle;
    private int mId = 0;
    private boolean mCanReplay = true;
    private boolean mWithAudio = false;
    private boolean mPaying = false;
    private int mPayTiers = 0;
    private boolean mIsPaid = false;

    public ChannelImp(JSONObject jsonObject) {
        this.mId = jsonObject.optInt("id");
        // optBoolean without a default yields false when "CanReplay" is absent, so the field's
        // true initializer is always overwritten here.
        this.mCanReplay = jsonObject.optBoolean("CanReplay");
        this.mTitle = jsonObject.optString("Title");
        this.mDescription = jsonObject.optString("description");
        this.mIP = jsonObject.optString("IP");
        this.mPort = jsonObject.optInt("Port");
        // These has() guards keep the field initializers when a key is absent. isBuffered and
        // WithLowRes instead default to true through the optBoolean fallback.
        if (jsonObject.has("WithAudio")) {
            this.mWithAudio = jsonObject.optBoolean("WithAudio", false);
        }
        this.mFilename = jsonObject.optString("FileName");
        this.mIsBuffered = jsonObject.optBoolean("isBuffered", true);
        this.mIsLowRes = jsonObject.optBoolean("WithLowRes", true);
        if (jsonObject.has("Paying")) {
            this.mPaying = jsonObject.optBoolean("Paying", false);
        }
        if (jsonObject.has("PayTier")) {
            this.mPayTiers = jsonObject.optInt("PayTier");
        }
        if (jsonObject.has("Paid")) {
            this.mIsPaid = jsonObject.optBoolean("Paid", false);
        }
    }

    @Override // com.braderel.coreplayer.Channel
    public boolean isPaying() {
        return this.mPaying;
    }

    @Override // com.braderel.coreplayer.Channel
    public int getPayTier() {
        return this.mPayTiers;
    }

    @Override // com.braderel.coreplayer.Channel
    public boolean isWithLowRes() {
        return this.mIsLowRes;
    }

    @Override // com.braderel.coreplayer.Channel
    public boolean isPaid() {
        return this.mIsPaid;
    }

    @Override // com.braderel.coreplayer.Channel
    public void setPaid(boolean isPaid) {
        this.mIsPaid = isPaid;
    }

    @Override // com.braderel.coreplayer.Channel
    public Channel.Status getStatus() {
        // Free when not paying, otherwise Purchased or NotPurchased by the paid flag. For example,
        // paying true and paid false gives NotPurchased.
        return !isPaying() ? Channel.Status.Free : !isPaid() ? Channel.Status.NotPurchased : Channel.Status.Purchased;
    }

    /**
     * Returns false and changes nothing when other equals this; otherwise it copies the stream
     * fields and returns true. mPaying, mPayTiers and mIsPaid are neither compared nor copied, so
     * a purchase recorded through setPaid survives the refresh.
     */
    public boolean updateStream(ChannelImp other) {
        if (equals(other)) {
            return false;
        }
        this.mId = other.mId;
        this.mCanReplay = other.mCanReplay;
        this.mWithAudio = other.mWithAudio;
        this.mTitle = other.mTitle;
        this.mDescription = other.mDescription;
        this.mIP = other.mIP;
        this.mPort = other.mPort;
        this.mFilename = other.mFilename;
        this.mIsBuffered = other.mIsBuffered;
        this.mIsLowRes = other.mIsLowRes;
        return true;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (getClass() != obj.getClass()) {
            return false;
        }
        ChannelImp other = (ChannelImp) obj;
        // Compares the same ten fields that updateStream copies, so after a successful update the
        // two objects are equal.
        return this.mId == other.mId && this.mCanReplay == other.mCanReplay && this.mWithAudio == other.mWithAudio && this.mTitle.equals(other.mTitle) && this.mDescription.equals(other.mDescription) && this.mIP.equals(other.mIP) && this.mPort == other.mPort && this.mFilename.equals(other.mFilename) && this.mIsBuffered == other.mIsBuffered && this.mIsLowRes == other.mIsLowRes;
    }

    @Override // com.braderel.coreplayer.Channel
    public int getId() {
        return this.mId;
    }

    @Override // com.braderel.coreplayer.Channel
    public String getTitle() {
        return this.mTitle;
    }

    @Override // com.braderel.coreplayer.Channel
    public boolean canReplay() {
        return this.mCanReplay;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public String getIP() {
        return this.mIP;
    }

    public int getPort() {
        return this.mPort;
    }

    public String getFullURL() {
        return "udp://" + this.mIP + ":" + this.mPort;
    }

    @Override // com.braderel.coreplayer.Channel
    public Channel.Type getType() {
        // optString gives an empty string for a missing FileName, so channels without it are Video
        // and any non-empty name makes a File.
        return this.mFilename.length() == 0 ? Channel.Type.Video : Channel.Type.File;
    }

    @Override // com.braderel.coreplayer.Channel
    public boolean isBuffered() {
        return this.mIsBuffered;
    }

    public static Map<Integer, ChannelImp> parseJsonArray(String jsonString) {
        // The TreeMap keys channels by id in ascending order. A later entry with a duplicate id
        // replaces the earlier one, and entries without an id share key 0.
        Map<Integer, ChannelImp> streams = new TreeMap<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonStream = jsonArray.getJSONObject(i);
                ChannelImp stream = new ChannelImp(jsonStream);
                streams.put(stream.getId(), stream);
            }
            return streams;
        } catch (Exception e) {
            // Any parse error ends the loop and returns the channels already added, so malformed
            // input yields a partial or empty map rather than an exception.
            return streams;
        }
    }

    @Override // com.braderel.coreplayer.Channel
    public boolean hasAudio() {
        return this.mWithAudio;
    }
}
