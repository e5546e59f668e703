/*
 * Stand-in for android.support.v7.app.MediaRouteButton of the Support Library mediarouter-v7,
 * which no package registry serves: a plain View that, when clicked or showDialog() is called,
 * shows a plain dialog: while a matching route is selected, one that can stop casting (selects
 * the phone again); otherwise a list of the matching routes to pick from (empty unless a test
 * added a route, see MediaRouter.addRoute).
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends View {

	private final MediaRouter mRouter;
	private MediaRouteSelector mSelector = null;

	public MediaRouteButton(Context context) {
		this(context, null);
	}

	public MediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRouter = MediaRouter.getInstance(context);
		int size = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
		setMinimumWidth(size);
		setMinimumHeight(size);
		setClickable(true);
		setContentDescription("Cast");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		mSelector = selector;
	}

	/**
	 * Returns false when no selector is set (nothing to choose from).
	 */
	public boolean showDialog() {
		if (mSelector == null) {
			return false;
		}
		final MediaRouter.RouteInfo selected = mRouter.getSelectedRoute();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (!selected.isDefault() && selected.matchesSelector(mSelector)) {
			builder.setTitle(selected.getName())
					.setPositiveButton("Stop casting", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mRouter.getDefaultRoute().select();
						}
					})
					.setNegativeButton("Cancel", null);
		} else {
			final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
			for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
				if (!route.isDefault() && route.matchesSelector(mSelector)) {
					routes.add(route);
				}
			}
			builder.setTitle("Cast to");
			if (routes.isEmpty()) {
				builder.setMessage("No devices found");
			} else {
				String[] names = new String[routes.size()];
				for (int i = 0; i < names.length; i++) {
					names[i] = routes.get(i).getName();
				}
				builder.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						routes.get(which).select();
					}
				});
			}
			builder.setNegativeButton("Cancel", null);
		}
		builder.show();
		return true;
	}
}
