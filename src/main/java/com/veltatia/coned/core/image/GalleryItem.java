package com.veltatia.coned.core.image;

import java.io.Serializable;

/**
 * Holds info about image in the gallery
 */
public class GalleryItem implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored items readable across builds as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 3520932770915490518L;
	private String imageUrl;
	private String imageFilePath;

	/**
	 * Either value may be null; nothing here checks them.
	 */
	public GalleryItem(String imageUrl, String imageFilePath) {
		this.imageUrl = imageUrl;
		this.imageFilePath = imageFilePath;
	}

	/**
	 * @return the imageUrl url to image
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @return the imageFilePath path to image in the external storage
	 */
	public String getImageFilePath() {
		return imageFilePath;
	}

	/**
	 * @param imageUrl
	 *            the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @param imageFilePath
	 *            the imageFilePath to set
	 */
	public void setImageFilePath(String imageFilePath) {
		this.imageFilePath = imageFilePath;
	}

}
