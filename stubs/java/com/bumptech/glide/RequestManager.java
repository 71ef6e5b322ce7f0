// Stand-in for Glide's RequestManager (com.github.bumptech.glide): starts loads and clears targets.
package com.bumptech.glide;

import android.view.View;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;

public class RequestManager {
    final Glide glide;

    RequestManager(Glide glide) { this.glide = glide; }

    /** An http(s) url; null, empty or unreachable urls end in the error drawable. */
    public RequestBuilder load(String url) { return new RequestBuilder(this, url); }

    /** A bitmap drawable resource of the app. */
    public RequestBuilder load(Integer resourceId) { return new RequestBuilder(this, resourceId); }

    /** Cancels the view's pending load and empties it; views Glide never loaded into are left alone. */
    public void clear(View view) {
        Object target = view.getTag(RequestBuilder.TAG);
        if (target != null) clear((Target<?>) target);
    }

    /** Cancels the target's load (a late result is dropped) and tells it through onLoadCleared. */
    public void clear(Target<?> target) {
        CustomTarget<?> custom = (CustomTarget<?>) target; // every target here is a CustomTarget
        RequestBuilder request = custom.request;
        if (request == null) return;
        custom.request = null;
        request.cancelled = true;
        custom.onLoadCleared(null);
    }
}
