/*
 * Mutable bean holding pixel bytes with their size and name. Nothing here checks that the array
 * matches the size, which for RGBA is width * height * 4, so 4 x 2 needs 32 bytes.
 */
package com.bradelix.data;

/**
 * Raw RGBA image data to be loaded as a texture under imgName.
 */
public class ImageTexture {
	private byte[] imageData;
	private int width;
	private int height;
	private String imgName;

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getImgName() {
		return imgName;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

}
