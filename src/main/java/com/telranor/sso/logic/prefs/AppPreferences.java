/*
 * Keeps the app's sign-in and settings state in one private SharedPreferences file, reached
 * through a lazily created singleton. Model objects are turned into JSON with Gson when written
 * and parsed back when read, while plain strings and booleans are stored as they are, each under
 * its own key. Every accessor opens the same file through getContext, which fetches the
 * application context again if its weak reference was cleared, and getGson, which rebuilds the
 * parser the same way. isLocalDataValid checks that the stored organization and user still parse,
 * and signOutClear and clear reset part or all of the stored state.
 */
package com.telranor.sso.logic.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telranor.sdk.model.ComCard;
import com.telranor.sdk.model.ConsentData;
import com.telranor.sdk.model.Organization;
import com.telranor.sdk.model.Segment;
import com.telranor.sdk.model.User;
import com.telranor.sdk.model.UserDevicePreferences;
import com.telranor.sso.AppApplication;
import com.telranor.sso.logic.models.AdvertisingIntroData;
import com.telranor.sso.logic.models.AppLocale;
import com.telranor.sso.logic.models.FCMToken;
import com.telranor.sso.logic.models.FavoritesSettings;
import com.telranor.sso.logic.models.NotificationsPreferences;
import com.telranor.sso.logic.models.RaffleWinPrize;
import com.telranor.sso.logic.models.TemporaryComCards;
import com.telranor.sso.logic.models.UserNewMessages;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

public class AppPreferences extends AppPrefBase {

	// region variables
	private WeakReference<Context> contextWeakReference;
	/**
	 * Both fields are weak references, so this long-lived singleton does not itself keep the
	 * context or the parser alive; each getter rebuilds its object when the reference has been
	 * cleared.
	 */
	private WeakReference<Gson> gsonWeakReference;
	// endregion variables

	// region singleton
	public static synchronized AppPreferences getInstance() {
		return Loader.INSTANCE;
	}

	/**
	 * The JVM initializes this holder class only when getInstance first reads INSTANCE, so the
	 * single instance is created lazily, and class initialization makes that creation thread-safe.
	 */
	private static class Loader {
		static final AppPreferences INSTANCE = new AppPreferences();
	}

	/**
	 * Runs once, when Loader is initialized. If the application instance is not yet available, the
	 * reference holds null and getContext tries again on the next access.
	 */
	private AppPreferences() {
		this.contextWeakReference = new WeakReference<>(AppApplication.Companion.getInstance());
		this.gsonWeakReference = new WeakReference<>(new Gson());
	}
	// endregion singleton

	// region private methods
	private Context getContext() {
		// Covers both a missing reference and a collected context, so callers get the current
		// application instance instead of a stale reference.
		if (contextWeakReference == null || contextWeakReference.get() == null) {
			contextWeakReference = new WeakReference<>(AppApplication.Companion.getInstance());
		}
		return contextWeakReference.get();
	}

	private Gson getGson() {
		// The Gson instance can be collected at any time. A new one is built on demand, so no
		// caller should keep the returned object between calls expecting it to be shared. It is
		// held in a local until returned, so a collection in between cannot make this null.
		Gson gson = gsonWeakReference == null ? null : gsonWeakReference.get();
		if (gson == null) {
			gson = new Gson();
			gsonWeakReference = new WeakReference<>(gson);
		}
		return gson;
	}
	// endregion private methods

	// region public methods
	public boolean isLocalDataValid() {

		// Starts as valid, so an absent or empty entry is not an error; only an entry that fails
		// to parse makes the result false.
		boolean isValid = true;
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String oValue = sharedPreferences.getString("ORGANIZATION", null);
		String uValue = sharedPreferences.getString("USER", null);

		if (!TextUtils.isEmpty(oValue)) {
			try {
				// The parsed object is thrown away; only whether Gson throws matters. Stored text
				// that is not valid JSON for the type makes fromJson throw, which marks the data
				// invalid.
				Organization o = getGson().fromJson(oValue, Organization.class);
			} catch (Exception e) {
				isValid = false;
			}
		}

		if (!TextUtils.isEmpty(uValue)) {
			try {
				User u = getGson().fromJson(uValue, User.class);
			} catch (Exception e) {
				isValid = false;
			}
		}

		// Example: no ORGANIZATION key and a USER value that parses give true. Either value
		// failing to parse gives false, whatever the other one holds.
		return isValid;
	}

	// region ORGANIZATION
	public void setOrganization(Organization organization) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		// Gson writes a null organization as the JSON text null. getOrganization reads that back
		// as null, the same result as a missing key.
		String value = getGson().toJson(organization);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("ORGANIZATION", value);
		editor.apply();
	}

	public Organization getOrganization() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = sharedPreferences.getString("ORGANIZATION", null);
		// With no stored key, Gson receives null and returns null. A stored value that does not
		// parse makes this call throw, so isLocalDataValid is the way to detect that case first.
		return getGson().fromJson(value, Organization.class);
	}
	// endregion

	// region USER
	public void setUser(User user) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		// signOutClear passes null here, which leaves the text null under USER, and getUser then
		// returns null.
		String value = getGson().toJson(user);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("USER", value);
		editor.apply();
	}

	public User getUser() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = sharedPreferences.getString("USER", null);
		// Same read path as getOrganization: a missing key gives null, and unparsable text throws
		// instead of returning.
		return getGson().fromJson(value, User.class);
	}
	// endregion

	// region PROVIDER_TYPE
	public void setProviderType(String provider_type) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Android treats a null value as removing the key, so after signOutClear, getProviderType
		// returns null just as for a key that was never set.
		editor.putString("SIGN_IN_PROVIDER_TYPE", provider_type);
		editor.apply();
	}

	public String getProviderType() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		return sharedPreferences.getString("SIGN_IN_PROVIDER_TYPE", null);
	}
	// endregion

	// region FCM_TOKEN
	public void setFCMToken(FCMToken token) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = getGson().toJson(token);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("FCM_TOKEN", value);
		editor.apply();
	}

	public FCMToken getFCMToken() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = sharedPreferences.getString("FCM_TOKEN", null);
		FCMToken token = null;
		// Unlike getOrganization, this method skips an empty stored string and returns null
		// instead of passing the string to Gson.
		if (!TextUtils.isEmpty(value)) {
			token = getGson().fromJson(value, FCMToken.class);
		}
		return token;
	}
	// endregion

	// region AMAZON ENDPOINT ARN
	public void setEndPointArn(String endPointArn) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("AMAZON_ARN_ENDPOINT", endPointArn);
		editor.apply();
	}

	public String getEndPointArn() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		return sharedPreferences.getString("AMAZON_ARN_ENDPOINT", null);
	}
	// endregion

	// region ONBOARDING
	public void setShowOnboard(boolean show) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("ONBOARDING", show);
		editor.apply();
	}

	public boolean isShowOnboard() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		// Defaults to true, so onboarding stays pending until false is stored; clear removes the
		// key and brings back true.
		return sharedPreferences.getBoolean("ONBOARDING", true);
	}
	// endregion

	// region RAFFLE_WIN_PRIZE
	public void setShowWinPrize(RaffleWinPrize winPrize) {
		String value = getGson().toJson(winPrize);
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("RAFFLE_WIN_PRIZE", value);
		editor.apply();
	}

	public RaffleWinPrize getShowWinPrize() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = sharedPreferences.getString("RAFFLE_WIN_PRIZE", null);
		// Returns null when nothing is stored, and also after signOutClear has written the text
		// null.
		return getGson().fromJson(value, RaffleWinPrize.class);
	}
	// endregion

	// region RGPD_CONSENT
	public void setConsentData(ConsentData consentData) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = getGson().toJson(consentData);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("RGPD_CONSENT", value);
		editor.apply();
	}

	public ConsentData getConsentData() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = sharedPreferences.getString("RGPD_CONSENT", null);
		// Nothing is stored until setConsentData is called, so a null result means no consent has
		// been saved yet.
		return getGson().fromJson(value, ConsentData.class);
	}
	// endregion

	// region ADVERTISING_INTRO_DATA
	public void setAdvertisingIntroData(AdvertisingIntroData advertisingIntroData) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = getGson().toJson(advertisingIntroData);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("ADVERTISING_INTRO_DATA", value);
		editor.apply();
	}

	public AdvertisingIntroData getAdvertisingIntroData() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = sharedPreferences.getString("ADVERTISING_INTRO_DATA", null);
		return getGson().fromJson(value, AdvertisingIntroData.class);
	}
	// endregion

	// region FAVORITES_SETTINGS
	public void setFavorites(FavoritesSettings settings) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = getGson().toJson(settings);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("FAVORITES_SETTINGS", value);
		editor.apply();
	}

	public FavoritesSettings getFavorites() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		// The default is built and serialized on every call, even when a value is stored. When the
		// key is absent, the default is parsed back into a fresh FavoritesSettings with two empty
		// ordered maps and null as its third argument, so callers never get null for a missing
		// key.
		String value = sharedPreferences.getString("FAVORITES_SETTINGS", getGson().toJson(new FavoritesSettings(new LinkedHashMap<String, Segment>(), new LinkedHashMap<String, Segment>(), null)));
		return getGson().fromJson(value, FavoritesSettings.class);
	}
	// endregion

	public void setTemporaryComCards(TemporaryComCards comCards) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = getGson().toJson(comCards);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("TEM_COM_CARDS_DATA", value);
		editor.apply();
	}

	public TemporaryComCards getTemporaryComCards() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		// Same round trip as getFavorites: a missing key yields a new object around an empty
		// ordered map, not null.
		String value = sharedPreferences.getString("TEM_COM_CARDS_DATA", getGson().toJson(new TemporaryComCards(new LinkedHashMap<String, ComCard>())));
		return getGson().fromJson(value, TemporaryComCards.class);
	}

	// region LAST_FONT_USED
	public void setLastFontUsed(String font) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("LAST_FONT_USED", font);
		editor.apply();
	}

	public String getLastFontUsed() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		return sharedPreferences.getString("LAST_FONT_USED", null);
	}
	// endregion

	public void setUserNewMessages(UserNewMessages userNewMessages) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String value = getGson().toJson(userNewMessages);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("USER_NEW_MESSAGES", value);
		editor.apply();
	}

	public UserNewMessages getUserNewMessages() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		// When nothing is stored, the result is built from the constructor arguments 0 and -1L
		// through the same serialize-and-parse round trip, so it is never null for a missing key.
		String value = sharedPreferences.getString("USER_NEW_MESSAGES", getGson().toJson(new UserNewMessages(0, -1L)));
		return getGson().fromJson(value, UserNewMessages.class);
	}

	// region BUSINESS MODE
	public void setLocalBusinessModEnabled(boolean isEnabled) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("ORGANIZATION_BUSINESS_MODE", isEnabled);
		// This setter uses commit, which writes to disk on the calling thread before returning and
		// gives a success flag that is ignored here. The other setters use apply, which writes in
		// the background. In both cases, later reads in this process see the new value at once.
		editor.commit();
	}

	public boolean isLocalBusinessModEnabled() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		// Defaults to false, which is also the value signOutClear writes.
		return sharedPreferences.getBoolean("ORGANIZATION_BUSINESS_MODE", false);
	}
	// endregion BUSINESS MODE

	// region NOTIFICATIONS PREFERENCES
	public void setNotificationsPreferences(NotificationsPreferences value) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String notificationsPreference = getGson().toJson(value);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("NOTIFICATIONS_PREFERENCES", notificationsPreference);
		editor.apply();
	}

	public NotificationsPreferences getNotificationsPreferences() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		// A missing key yields an object from the no-argument constructor, passed through Gson, so
		// each call returns a new instance.
		String notificationsPreference = sharedPreferences.getString("NOTIFICATIONS_PREFERENCES", getGson().toJson(new NotificationsPreferences()));
		return getGson().fromJson(notificationsPreference, NotificationsPreferences.class);
	}
	// endregion NOTIFICATIONS PREFERENCES

	// region DEVICE PREFERENCE
	public void setDevicePreferences(UserDevicePreferences value) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String devicePreferences = getGson().toJson(value);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("DEVICE_PREFERENCES", devicePreferences);
		editor.apply();
	}

	public UserDevicePreferences getDevicePreferences() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		// Same default pattern as getNotificationsPreferences, using the no-argument
		// UserDevicePreferences constructor.
		String devicePrerences = sharedPreferences.getString("DEVICE_PREFERENCES", getGson().toJson(new UserDevicePreferences()));
		return getGson().fromJson(devicePrerences, UserDevicePreferences.class);
	}
	// endregion DEVICE PREFERENCE

	// region LOCALE
	public void setAppLocale(AppLocale locale) {
		String l = getGson().toJson(locale);
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("APP_LOCALE", l);
		editor.apply();
	}

	public AppLocale getAppLocale() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		String l = sharedPreferences.getString("APP_LOCALE", null);
		AppLocale locale = null;
		// The empty-string guard matches getFCMToken, so a missing or empty entry gives null and
		// the caller must supply its own locale.
		if (!TextUtils.isEmpty(l)) {
			locale = getGson().fromJson(l, AppLocale.class);
		}
		return locale;
	}
	// endregion LOCALE

	// endregion public methods

	// region public clear methods
	public void signOutClear() {
		// Resets only the signed-in state: organization, push token, endpoint, consent, locale and
		// the other entries survive sign-out. Afterwards USER and RAFFLE_WIN_PRIZE hold the text
		// null, SIGN_IN_PROVIDER_TYPE is removed and business mode is false.
		setUser(null);
		setProviderType(null);
		setShowWinPrize(null);
		// This step goes through commit, so the call returns only after the business-mode flag has
		// been written to disk.
		setLocalBusinessModEnabled(false);
	}

	public void clear() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Removes every key in this file. Afterwards each getter falls back to its default: null
		// for most entries, true for onboarding, false for business mode, and freshly built
		// objects for favorites, temporary cards, new messages, notifications and device
		// preferences.
		editor.clear();
		editor.apply();
	}
	// endregion public clear methods
}
