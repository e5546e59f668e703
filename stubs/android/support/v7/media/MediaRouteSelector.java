/*
 * Stand-in for android.support.v7.media.MediaRouteSelector of the Support Library mediarouter-v7,
 * which no package registry serves: the set of control categories a route must offer (one of
 * them) to be shown to the app.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {

	private final List<String> mControlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = Collections.unmodifiableList(new ArrayList<String>(controlCategories));
	}

	List<String> getControlCategories() {
		return mControlCategories;
	}

	public static final class Builder {

		private final List<String> mControlCategories = new ArrayList<String>();

		public Builder() {
		}

		public Builder addControlCategory(String category) {
			if (category == null) {
				throw new IllegalArgumentException("category must not be null");
			}
			if (!mControlCategories.contains(category)) {
				mControlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(mControlCategories);
		}
	}
}
