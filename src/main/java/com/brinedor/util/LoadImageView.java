/*
 * Shows the image at a URL in an ImageView through the shared ImageLoader singleton.
 */
package com.brinedor.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class LoadImageView {
	public static void displayImage(ImageView imageView, String url) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}
}
