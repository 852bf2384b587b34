package app.glide;

import com.bumptech.glide.request.RequestOptions;

/** The app's request options type; GlideRequests keeps its default options in this class. */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
