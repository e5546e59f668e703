/*
 * Stand-in for android.support.v7.media.MediaRouter of the Support Library mediarouter-v7, which
 * no package registry serves. The only route of its own is the phone (the default route); no
 * device is ever discovered. A test adds a route with addRoute(...) (for a Chromecast, put a
 * CastDevice into the extras with CastDevice.putInBundle) and selects it with RouteInfo.select()
 * or through MediaRouteButton.showDialog(). Selection changes reach the callbacks whose selector
 * the route matches, later on the main thread, as in the real router.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

	private static final String DEFAULT_ROUTE_ID = "DEFAULT_ROUTE";

	private static MediaRouter sInstance;

	private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
	private final List<CallbackRecord> mCallbacks = new ArrayList<CallbackRecord>();
	private final RouteInfo mDefaultRoute;
	private RouteInfo mSelectedRoute;

	/**
	 * Told about selection changes of routes that match its selector.
	 */
	public static abstract class Callback {

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}
	}

	public static final class RouteInfo {

		private final MediaRouter mRouter;
		private final String mId;
		private final String mName;
		private final List<String> mControlCategories;
		private final Bundle mExtras;

		RouteInfo(MediaRouter router, String id, String name, List<String> controlCategories, Bundle extras) {
			mRouter = router;
			mId = id;
			mName = name;
			mControlCategories = controlCategories;
			mExtras = extras;
		}

		public String getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		public boolean isDefault() {
			return this == mRouter.mDefaultRoute;
		}

		public boolean isSelected() {
			return this == mRouter.mSelectedRoute;
		}

		public boolean matchesSelector(MediaRouteSelector selector) {
			if (selector == null) {
				return false;
			}
			for (String category : selector.getControlCategories()) {
				if (mControlCategories.contains(category)) {
					return true;
				}
			}
			return false;
		}

		public void select() {
			mRouter.selectRoute(this);
		}

		@Override
		public String toString() {
			return "RouteInfo{ id=" + mId + ", name=" + mName + " }";
		}
	}

	private static final class CallbackRecord {

		final Callback mCallback;
		MediaRouteSelector mSelector;

		CallbackRecord(Callback callback, MediaRouteSelector selector) {
			mCallback = callback;
			mSelector = selector;
		}
	}

	private MediaRouter() {
		List<String> phoneCategories = new ArrayList<String>();
		phoneCategories.add("android.media.intent.category.LIVE_AUDIO");
		phoneCategories.add("android.media.intent.category.LIVE_VIDEO");
		mDefaultRoute = new RouteInfo(this, DEFAULT_ROUTE_ID, "Phone", phoneCategories, null);
		mRoutes.add(mDefaultRoute);
		mSelectedRoute = mDefaultRoute;
	}

	public static MediaRouter getInstance(Context context) {
		return instance();
	}

	private static synchronized MediaRouter instance() {
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	/**
	 * For tests: adds a route offering the given control category, e.g.
	 * CastMediaControlIntent.categoryForCast(appId), with extras holding its CastDevice.
	 */
	public static RouteInfo addRoute(String id, String name, String controlCategory, Bundle extras) {
		MediaRouter router = instance();
		List<String> categories = new ArrayList<String>();
		if (controlCategory != null) {
			categories.add(controlCategory);
		}
		RouteInfo route = new RouteInfo(router, id, name, categories, extras != null ? extras : new Bundle());
		router.mRoutes.add(route);
		return route;
	}

	/**
	 * For tests: removes the routes with this id; a removed selected route is unselected first
	 * (the phone is selected again).
	 */
	public static void removeRoute(String id) {
		MediaRouter router = instance();
		for (RouteInfo route : new ArrayList<RouteInfo>(router.mRoutes)) {
			if (!route.isDefault() && route.getId().equals(id)) {
				if (route.isSelected()) {
					router.selectRoute(router.mDefaultRoute);
				}
				router.mRoutes.remove(route);
			}
		}
	}

	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		if (selector == null || callback == null) {
			throw new IllegalArgumentException("selector and callback must not be null");
		}
		for (CallbackRecord record : mCallbacks) {
			if (record.mCallback == callback) {
				record.mSelector = selector;
				return;
			}
		}
		mCallbacks.add(new CallbackRecord(callback, selector));
	}

	public void removeCallback(Callback callback) {
		for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbacks)) {
			if (record.mCallback == callback) {
				mCallbacks.remove(record);
			}
		}
	}

	public List<RouteInfo> getRoutes() {
		return Collections.unmodifiableList(new ArrayList<RouteInfo>(mRoutes));
	}

	public RouteInfo getDefaultRoute() {
		return mDefaultRoute;
	}

	public RouteInfo getSelectedRoute() {
		return mSelectedRoute;
	}

	/**
	 * Keeps the selected route if it matches the selector; otherwise selects the phone.
	 */
	public RouteInfo updateSelectedRoute(MediaRouteSelector selector) {
		if (!mSelectedRoute.isDefault() && !mSelectedRoute.matchesSelector(selector)) {
			selectRoute(mDefaultRoute);
		}
		return mSelectedRoute;
	}

	public void selectRoute(RouteInfo route) {
		if (route == null || !mRoutes.contains(route) || route == mSelectedRoute) {
			return;
		}
		final RouteInfo unselected = mSelectedRoute;
		final RouteInfo selected = route;
		mSelectedRoute = route;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbacks)) {
					if (unselected.matchesSelector(record.mSelector)) {
						record.mCallback.onRouteUnselected(MediaRouter.this, unselected);
					}
				}
				for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbacks)) {
					if (selected.matchesSelector(record.mSelector)) {
						record.mCallback.onRouteSelected(MediaRouter.this, selected);
					}
				}
			}
		});
	}
}
