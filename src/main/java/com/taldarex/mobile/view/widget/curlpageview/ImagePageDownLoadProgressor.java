package com.taldarex.mobile.view.widget.curlpageview;

/**
 * Told of the download progress of the page images, as a fraction from 0 to 1.
 */
public interface ImagePageDownLoadProgressor {
	void showProgress(float prescentage);
}
