package com.pelderix.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.io.IOUtils;

/**
 * Helpers that read an image's size from its header and decode it with an integer inSampleSize
 * chosen to approach a requested size.
 */
public class ImageHelper {
	/**
	 * Gets the image bounds.
	 * 
	 * @param imageFilePath the image file path
	 * @return the image bounds
	 */
	public static BitmapFactory.Options getImageBounds(final String imageFilePath){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile returns no bitmap and fills only outWidth and
		// outHeight. Both stay -1 if decoding fails, which later gives a sample size of 1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, options);
		return options;
	}
	/**
	 * Gets the image bounds.
	 * 
	 * @param imageFile the image file
	 * @return the image bounds
	 */
	public static BitmapFactory.Options getImageBounds(final File imageFile){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getPath(), options);
		return options;
	}
	/**
	 * Gets the optimized scale for image.
	 * 
	 * @param imageFile the image file
	 * @param reqWidth the req width
	 * @param reqHeight the req height
	 * @param isUpSampled the is up sampled
	 * @return the optimized scale
	 */
	public static int getOptimizedScale(final File imageFile, int reqWidth, int reqHeight, boolean isUpSampled){
		// Only the header is read here, so no pixel memory is allocated.
		final BitmapFactory.Options options = getImageBounds(imageFile);
		// Calculate inSampleSize
		return calculateInSampleSize(options, reqWidth, reqHeight, isUpSampled); 
	}
	/**
	 * Calculate in sample size.
	 * 
	 * @param options the options
	 * @param reqWidth the req width
	 * @param reqHeight the req height
	 * @param isUpSampled the is up sampled
	 * @return the int
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean isUpSampled) {
		return calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight, isUpSampled); 
	}
	/**
	 * Calculate in sample size.
	 * 
	 * @param width the width
	 * @param height the height
	 * @param reqWidth the req width
	 * @param reqHeight the req height
	 * @param isUpSampled the is up sampled
	 * @return the int
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight, boolean isUpSampled) {
		// Example: a 4000x3000 image with a 1000x1000 request gives a height ratio of 3 and a
		// width ratio of 4. Up-sampling picks 3 (1333x1000); otherwise it picks 4 (1000x750). The
		// decoder may round the value down to a power of two.
		int inSampleSize = 1;

	    // If both bounds are positive, both dimensions are compared. If only one bound is
	    // positive, that one alone decides. If neither is, the result is 1.
	    if (reqHeight > 0 && reqWidth > 0) {
		    if (height > reqHeight || width > reqWidth) {
	
		        // Rounding means a ratio of 1.4 yields 1, so the result can stay somewhat above
		        // the request even when fitting.
		        final int heightRatio = Math.round((float) height / (float) reqHeight);
		        final int widthRatio = Math.round((float) width / (float) reqWidth);
	
		        // The smallest ratio keeps both dimensions larger than or equal to the
		        // requested ones, the largest ratio fits the image within them.
		        if (isUpSampled) {
		            inSampleSize = Math.min(heightRatio, widthRatio);
		        } else {
		            inSampleSize = Math.max(heightRatio, widthRatio);
		        }
		    }
	    } else if (reqHeight > 0 && height > reqHeight) {
	        inSampleSize = Math.round((float) height / (float) reqHeight);
	    } else if (reqWidth > 0 && width > reqWidth) {
	        inSampleSize = Math.round((float) width / (float) reqWidth);
	    }

	    // Math.min can yield 0 when one dimension is already under its bound (round(0.3) = 0).
	    // This floor keeps the sample size valid.
	    return Math.max(1, inSampleSize);
	}
	/***
	 * Decode image from file.
	 * 
	 * @param imageFile the image file
	 * @param reqWidth the req width
	 * @param reqHeight the req height
	 * @param isUpSampled the is up sampled
	 * @return the drawable
	 */
	public static Drawable decodeImageFromFile(File imageFile, int reqWidth, int reqHeight, boolean isUpSampled){
		// Stays null when the file cannot be opened.
		Drawable result = null;
		try {
			// Get image bounds
			final BitmapFactory.Options options = getImageBounds(imageFile);
			
			// A fresh Options object leaves inJustDecodeBounds false, so this decode produces
			// pixels.
			final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			// Calculate inSampleSize
			sampleOptions.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, isUpSampled);

			// Decode bitmap with inSampleSize set
			final FileInputStream stream = new FileInputStream(imageFile);
			final Bitmap source = BitmapFactory.decodeStream(stream, null, sampleOptions);
			IOUtils.closeQuietly(stream);
			result = new BitmapDrawable(source);
		} catch (FileNotFoundException e) {
		}
		return result;
	}
	/**
	 * Decode bitmap from file.
	 * 
	 * @param imageFilePath the image file path
	 * @param reqWidth the req width
	 * @param reqHeight the req height
	 * @param isUpSampled the is up sampled
	 * @return the bitmap
	 */
	public static Bitmap decodeBitmapFromFile(String imageFilePath, int reqWidth, int reqHeight, boolean isUpSampled){
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imageFilePath, options);

	    // Calculate inSampleSize
	    final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
	    // A separate Options object keeps the real decode from inheriting inJustDecodeBounds =
	    // true.
	    sampleOptions.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, isUpSampled);

	    // Decode bitmap with inSampleSize set
	    return BitmapFactory.decodeFile(imageFilePath, sampleOptions);
	}
	/**
	 * Decode optimized bitmap from file.
	 * 
	 * @param imageFilePath the image file path
	 * @param scale the scale
	 * @return the bitmap
	 */
	public static Bitmap decodeScaledBitmapFromFile(String imageFilePath, int scale){
		// The scale is passed straight through as inSampleSize. The result is null if the path
		// cannot be opened.
		Bitmap result = null;
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = scale;
	    
		try {
			final FileInputStream stream = new FileInputStream(imageFilePath);
			result = BitmapFactory.decodeStream(stream, null, options);
			IOUtils.closeQuietly(stream);
		} catch (FileNotFoundException e) {
		}
		return result;
	}
	/**
	 * Decode optimized bitmap from file.
	 * 
	 * @param imageFile the image file
	 * @param scale the scale
	 * @return the bitmap
	 */
	public static Bitmap decodeScaledBitmapFromFile(File imageFile, int scale){
		// Same as the path overload, but takes a File.
		Bitmap result = null;
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = scale;
	    
		try {
			final FileInputStream stream = new FileInputStream(imageFile);
			result = BitmapFactory.decodeStream(stream, null, options);
			IOUtils.closeQuietly(stream);
		} catch (FileNotFoundException e) {
		}
		return result;
	}
}
