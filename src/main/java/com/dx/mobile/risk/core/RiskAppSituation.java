/*
 * Binds one application id to its owning RiskManager and exposes both the app-level and
 * situation-level APIs through that single object. Most calls pass the engine's nativeHandle and
 * this appId to a NativeBridge method or forward to an engine method, so the engine must already
 * hold a usable handle. Token requests are refused on the main thread. Scene calls share a stored
 * scene name: beginScene writes it and endScene reads it back. Every message and JSON key comes
 * from StringDecoder applied to encodedKeys with a numeric position.
 */
package com.dx.mobile.risk.core;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.RiskApp;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.RiskSituation;
import com.dx.mobile.risk.RiskSituationEventHandler;
import com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RiskApp and RiskSituation in one class, delegating to the owning RiskManager.
 */
public final class RiskAppSituation implements RiskApp, RiskSituation {

	/**
	 * Owning SDK instance
	 */
	public final RiskManager engine;
	/**
	 * Application Id
	 */
	public final String appId;
	/**
	 * Only setSituationEventHandler assigns this in the shown code, and it never stores null
	 * there.
	 */
	public RiskSituationEventHandler eventHandler;

	/**
	 * Create Instance
	 * @param appId application ID
	 * @param engine owning SDK instance
	 */
	public RiskAppSituation(String appId, RiskManager engine) {
		this.appId = appId;
		this.engine = engine;
	}


	/**
	 * A null response is ignored; otherwise only one action value leads to work, and any other
	 * action leaves stored state untouched.
	 */
	void handleServerResponse(JSONObject json) throws JSONException {
		if (json == null)
			return;

		// When the response has no action key, a second decoded value is used as the default, so a
		// missing key still produces a non-null string.
		String action = json.optString(StringDecoder.decode(encodedKeys, 350).toString(), StringDecoder.decode(encodedKeys, 0).toString());
		JSONArray packages = json.optJSONArray(StringDecoder.decode(encodedKeys, 192).toString());

		if (StringDecoder.decode(encodedKeys, 1).toString().equals(action)) {
			if (packages == null)
				throw new DXRiskErrorException(StringDecoder.decode(encodedKeys, 97).toString());
			// The array must hold the version at index 0 and the package list at index 1; a
			// shorter array makes getString throw JSONException to the caller.
			String version = packages.getString(0);
			String packageList = packages.getString(1);

			// store the new list and its version, keeping the previous version for comparison
			String localVersion = NativeBridge.ef13fa9(engine.nativeHandle, StringDecoder.decode(encodedKeys, 214).toString());
			NativeBridge.eda9fef(engine.nativeHandle, StringDecoder.decode(encodedKeys, 22).toString(), packageList);
			NativeBridge.eda9fef(engine.nativeHandle, StringDecoder.decode(encodedKeys, 214).toString(), version);

			// For example, if the stored version was "3" and the response also says "3", no update
			// is scheduled even though the list was rewritten.
			if (!version.equals(localVersion)) {
				// The report is scheduled only when the engine's intersectPackages returns a
				// non-empty collection for the new list.
				Collection<String> changedPackages = engine.intersectPackages(packageList);
				if (!changedPackages.isEmpty()) {

					// schedule a situation update in 10 seconds
					engine.reportEvent(appId, null, 10000);
				}
			}
		}
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public void updateAppList(Collection<PackageInfo> packages) throws DXRiskErrorException {
		engine.updateAppList(packages);
	}

	@Override
	public void setAllowPrivacyList(long allow) throws DXRiskErrorException {
		engine.setAllowPrivacyList(allow);
	}

	@Override
	public void init(Map<String, String> extraHeaders) {
		// The headers are checked before conversion, so a rejected map never reaches the native
		// init call.
		RiskManager.validateExtraHeaders(extraHeaders);
		NativeBridge.e14f7fc(engine.nativeHandle, appId, RiskManager.mapToArray(extraHeaders));
	}

	@Override
	public String getDegradeToken(Map<String, String> extraHeaders) throws DXRiskErrorException {
		// Calling from the main thread skips the native call and raises DXRiskErrorException
		// instead.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			// Unlike getToken, the headers are not passed through validateExtraHeaders before
			// conversion.
			return NativeBridge.ee29318(engine.nativeHandle, appId, RiskManager.mapToArray(extraHeaders));
		}
		throw new DXRiskErrorException(StringDecoder.decode(encodedKeys, 268).toString());
	}

	@Override
	public String getToken(Map<String, String> extraHeaders) throws DXRiskErrorException {
		// This native call runs only off the main thread; main-thread callers get the exception
		// below.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			RiskManager.validateExtraHeaders(extraHeaders);
			return NativeBridge.e19e709(engine.nativeHandle, appId, RiskManager.mapToArray(extraHeaders));
		}
		throw new DXRiskErrorException(StringDecoder.decode(encodedKeys, 268).toString());
	}

	@Override
	public String getToken() throws DXRiskErrorException {
		// Delegates with null headers, so it shares the thread check and validation of the
		// overload above.
		return getToken(null);
	}

	@Override
	public boolean isDegradeToken(String token) {

		// Null and empty tokens return false before appId is checked or native code runs.
		if (TextUtils.isEmpty(token))
			return false;

		if (!TextUtils.isEmpty(token)) {
			RiskManager.checkNotEmpty(appId);
			return NativeBridge.e922a9b(engine.nativeHandle, appId, token);
		}
		throw new DXRiskErrorException(StringDecoder.decode(encodedKeys, 239).toString());

	}

	@Override
	public RiskSituation getRiskSituation() throws DXRiskErrorException {
		// The same object implements both interfaces, so getRiskSituation and getRiskApp return
		// this instance.
		return this;
	}

	@Override
	public RiskApp getRiskApp() {
		return this;
	}

	@Override
	public String generateBusinessSign(String text, Map<String, String> extraHeaders) throws DXRiskErrorException {
		// Null or empty text raises IllegalStateException, unlike the DXRiskErrorException used by
		// the token methods.
		if (!TextUtils.isEmpty(text)) {
			RiskManager.validateExtraHeaders(extraHeaders);
			return NativeBridge.e1fe8b6(engine.nativeHandle, appId
							, RiskManager.mapToArray(extraHeaders)
							, text);
		}
		throw new IllegalStateException(StringDecoder.decode(encodedKeys, 138).toString());
	}

	@Override
	public void scheduleUpdateSituation() {
		// The four overloads all go to reportEvent, with 0 as the default delay and null as the
		// default data.
		engine.reportEvent(appId, null, 0);
	}

	@Override
	public void scheduleUpdateSituation(Map<String, String> data) {
		engine.reportEvent(appId, data, 0);
	}

	@Override
	public void scheduleUpdateSituation(long delayMSec, Map<String, String> data) {
		engine.reportEvent(appId, data, delayMSec);
	}

	@Override
	public void scheduleUpdateSituation(long delayMSec) {
		engine.reportEvent(appId, null, delayMSec);
	}

	@Override
	public void beginScene(String scene) throws DXRiskErrorException {
		String defaultScene = StringDecoder.decode(encodedKeys, 201).toString();
		// A null or empty scene is replaced by the default name before it reaches native code and
		// storage.
		if (TextUtils.isEmpty(scene)) {
			scene = defaultScene;
		}
		RiskManager.checkNotEmpty(appId);
		try {
			NativeBridge.efa82dd(engine.nativeHandle, appId, scene);
			// The name is stored only after the native call succeeds, so endScene reads back the
			// last scene that started.
			PrefsStore.storeString(StringDecoder.decode(encodedKeys, 183).toString(), scene);
		} catch (Throwable e) {
			// Any Throwable, including native errors, is wrapped so callers only see
			// DXRiskErrorException.
			throw new DXRiskErrorException(StringDecoder.decode(encodedKeys, 325).toString(), e);
		}
	}

	@Override
	public void endScene() throws DXRiskErrorException {
		RiskManager.checkNotEmpty(appId);
		try {
			String scene = null;
			String defaultScene = StringDecoder.decode(encodedKeys, 201).toString();
			// The stored name is never cleared, so calling endScene twice sends the same ended
			// scene twice.
			String latestScene = PrefsStore.getStoredString(StringDecoder.decode(encodedKeys, 183).toString());
			if (TextUtils.isEmpty(latestScene)) {
				// Ending reuses the same native call as beginScene, with a fixed suffix added to
				// the scene name.
				scene = defaultScene + StringDecoder.decode(encodedKeys, 359).toString();
			} else {
				scene = latestScene + StringDecoder.decode(encodedKeys, 359).toString();
			}
			NativeBridge.efa82dd(engine.nativeHandle, appId, scene);
		} catch (Throwable e) {
			throw new DXRiskErrorException(StringDecoder.decode(encodedKeys, 325).toString(), e);
		}
	}

	@Override
	public void setSituationEventHandler(RiskSituationEventHandler handler) {

		if(handler == null)
		{
			throw new DXRiskErrorException(StringDecoder.decode(encodedKeys, 76).toString());
		}

		// The handler is assigned before the native call, so it is already held once that call
		// runs.
		this.eventHandler = handler;
		NativeBridge.e9cb1c6(engine.nativeHandle);
	}

	@Override
	public void updateThirdPartSDKData(String sdkData) throws DXRiskErrorException {
		if (!TextUtils.isEmpty(sdkData)) {
			try {
				// Unlike the other calls, this one takes fixed numbers instead of the engine
				// handle, and it ignores any failure.
				NativeBridge.e513ceb(1000, 7, sdkData);
			} catch (Throwable throwable) {

			}
		} else {
			throw new DXRiskErrorException(StringDecoder.decode(encodedKeys, 39).toString());
		}
	}

	@Override
	public int getLatestError() {
		// The error code is read from native state for this appId.
		return NativeBridge.e0ba741(engine.nativeHandle, appId);
	}

	@Override
	public RiskSdk getRiskSdk() {
		return this.engine;
	}


	/**
	 * Every decode call in this class takes this constant and a number, so changing the text can
	 * change what each of those numbers selects.
	 */
	private static final String encodedKeys = "~dXBkYXRlUmlza0xpc3Q=~cmlza0FwcExpc3Q=~dGhpcmQgcGFydCBzZGsgZGF0YSBpcyBudWxs~"
	    + "aGFuZGxlciA9PSBudWxs~dXBkYXRlUmlza0xpc3QgbXVzdCBoYXZlIGFyZ3M=~"
	    + "UGFyYW1ldGVycyBzaWQgY2FuIG5vdCBiZSBudWxsLg==~c2NlbmU=~YXJncw==~ZGVmYXVsdA==~"
	    + "cmlza0FwcFJlc3VsdFZlcg==~dG9rZW4gY2FuIG5vdCBiZSBudWxs~"
	    + "Z2V0VG9rZW4gbXVzdCBiZSBjYWxsZWQgaW4gbm8tVUkgdGhyZWFkIQ==~TmF0aXZlIEV4Y2VwdGlvbg==~"
	    + "YWN0aW9u~LWVuZA==~";


}
