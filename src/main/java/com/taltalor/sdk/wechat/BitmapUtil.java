/*
 * Shrinks a bitmap into JPEG bytes that fit a size limit, so callers can send small images.
 */
package com.taltalor.sdk.wechat;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 *  图片压缩工具
 */
public class BitmapUtil {

	/**
	 * JPEG bytes of the bitmap within maxKb kilobytes: the quality is lowered step by step until
	 * they fit or the lowest step is reached. Recycles the bitmap when asked.
	 */
	public static byte[] compressToLimit(Bitmap bitmap, int maxKb, boolean recycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Tries quality 100, 90 and so on down to 10, which is at most ten passes. The bytes at
		// quality 10 are returned even when they are still over the limit, and a maxKb of 0 always
		// ends there.
		while (out.size() > maxKb * 1024 && quality > 10) {
			// Without the reset, each pass would append to the bytes of the pass before it.
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		if (recycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}
}
