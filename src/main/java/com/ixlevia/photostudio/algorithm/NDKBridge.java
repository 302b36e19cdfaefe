/*
 * Serves the editor's pixel filters, mask conversions, colour palettes, pack key lookups and pack
 * byte cipher behind one object. Each public method forwards to a private method of the same job;
 * some of those are declared native, and the rest (filters, JPEG mask to alpha, bitmap palette,
 * key lookup through PackKeyTable, byte cipher) are written in Java here. applyFilterPixels
 * dispatches by type either to a single adjustment or to applyFilterById, which picks sketch,
 * glitch, or a colour look with optional gradient overlay, opacity fade and contrast/brightness.
 * loadBitmap resolves a pack path or a drawable name, then decodes and scales it. Pack files are
 * decoded with the encoder field, the only instance state, so setEncoder has to run before pack
 * files are loaded.
 */
package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher;

import java.io.File;
import java.nio.ByteBuffer;

import app.context.StudioLib;
import app.filter.FilterManager;
import logging.Logger;
import psndk.PackKeyTable;
import svg.MaskUtils;

public class NDKBridge {
    // No native library is loaded: the pixel algorithms the app calls, the API digest and the pack
    // content cipher run in Java below; the pack keys come from the stand-in key table
    // (stubs/java psndk.PackKeyTable). decodeApiKey stays native, unlinked.
	public static Context getApplicationContext() {
		return StudioLib.getAppContext();
	}
	/**
	 * Handed to BitmapUtils when decoding pack files. It stays null until setEncoder is called.
	 */
	private KeyStreamCipher encoder;

	/**
	 * Declared native; applyFilter(Bitmap, ...) fills width and height from the bitmap itself.
	 */
	private native void applyFilterToBitmap(Context context, Bitmap bmp, int width,
			int height, int type, float[] art);

	/**
	 * Applies algorithm type to pixels in place and returns 0. With debug, mask receives a copy of
	 * the original pixels. Types: -30 brightness/contrast, -5 saturation, -31 temperature, -16
	 * highlights/midtones/shadows; any other type is a filter id (see applyFilterById).
	 */
	private int applyFilterToPixels(int[] pixels, int[] mask, int width,
			int height, int type, float[] art, boolean verbose, boolean debug) {
		// Copies only as many pixels as both arrays hold, so a shorter mask receives just the
		// leading pixels instead of throwing.
		if (debug && mask != null) {
			System.arraycopy(pixels, 0, mask, 0, Math.min(mask.length, pixels.length));
		}
		switch (type) {
			// at() reads missing parameters as 0, so a null or empty art leaves the pixels
			// unchanged here: the offset is 0 and the factor is 1.
			case -30: adjustBrightnessContrast(pixels, at(art, 0), at(art, 1)); break;
			// Maps art[1] from -50..50 onto a factor of 0..2: -50 gives 0 (grey), 0 gives 1
			// (unchanged), 25 gives 1.5.
			case -5: adjustSaturation(pixels, 1f + at(art, 1) / 50f); break;
			case -31: adjustTemperature(pixels, at(art, 2)); break;
			case -16: adjustTones(pixels, at(art, 0), at(art, 1), at(art, 2)); break;
			default: applyFilterById(pixels, width, height, type, art);
		}
		// This Java path always returns 0, so the out-of-memory code 1 that NdkAlgorithmTask
		// checks for never comes from here.
		return 0;
	}

	/**
	 * Declared native; backs the public applyFilter overload that takes an Object instead of a
	 * parameter array.
	 */
	private native int applyFilterWithCookies(int[] pixels, int[] mask, int width,
			int height, int type, Object obj, boolean verbose);

	private native void nativeMakeBrightnessHistogram(Bitmap src, int[] result);
	private native void nativeMakeSaturationHistogram(Bitmap src, int[] result);

	/**
	 * Reads the w x h grey mask into pixels as white with alpha = its lightness (inverted: 255
	 * minus it), ready for DST_IN.
	 */
	private void nativeSetJPEGMaskToAlphaMask(Bitmap bmp, int[] pixels,
			int w, int h, boolean inverted) {
		// getPixels with stride w needs pixels to hold at least w * h entries and the bitmap to be
		// at least w x h, or it throws.
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < w * h; i++) {
			int alpha = luma(pixels[i]);
			// Only the alpha carries the mask; RGB is forced to white. For example, a grey of 200
			// gives alpha 200, or 55 when inverted.
			pixels[i] = (inverted ? 255 - alpha : alpha) << 24 | 0xffffff;
		}
	}

	private native void nativeMergeSegmentationMaskWithAlphaMask(
			ByteBuffer maskBuffer, Bitmap resultBmp, int[] pixels,
			boolean opencvEnabled, int[] filePath, boolean debug);

	private native void nativeSetAlphaMaskToJPEGMask(Bitmap bmp, int[] pixels, boolean inverted);

	private native void nativeSetSegmentation(ByteBuffer pixels, int[] filePath, int length, int scale, int[] contour);

	private native void nativeJpegMaskBlue2White(Bitmap bmp, int[] pixels, boolean inverted);

	private native int[] nativeGetTextPath(Bitmap bmp, int algorithm);

	private native void nativeInitArrays(int[] dx, int[] dy, int[] lines,
			int maxW, int maxH, int eW, int eH, int cap, int size);

	/**
	 * testType is not used by any of the three key lookups; numeric ids are looked up by their
	 * decimal text, so getKey(5) and getKeyOld(5) ask the table for the same "5".
	 */
	private String nativeGetKeyBySKU(String sku, int testType) {
		return PackKeyTable.keyFor(sku);
	}
	private String nativeGetKey(int api, int testType) {
		return PackKeyTable.keyFor(String.valueOf(api));
	}

	private String nativeGetKeyOld(int id) {
		return PackKeyTable.keyFor(String.valueOf(id));
	}

	private native void nativeSetBitmapAlpha(Bitmap bmp, int alpha);

	private native void nativeCutForegroundBWMask(Bitmap src, Bitmap mask,
			int[] seg);

	private native void nativeDrawSegmentationOutline(int[] pixels, Bitmap dst,
			int outlineSide, float outlineWidth);

	private native void nativeInvertPNGMaskBitmap(Bitmap mask);
	private native void nativeInvertPNGMask(int[] mask, int width, int height);
	
	private native String nativeGetDigestForApi(long timestamp, boolean isTest);

	private native String nativeDecodeApiKey(String packetVersion, long digest);

	private native void nativeOutlineWithBitmap(Bitmap bmp, Bitmap mask);

	/**
	 * Puts up to maxCount dominant colours of bmp into colors, most frequent first, and returns
	 * their count. Colours are counted in 4-bit-per-channel bins; each result is its bin's average.
	 * Pixels with alpha below 128 are skipped.
	 */
	private int nativeDetectBitmapPalette(Bitmap bmp, int[] colors, int maxCount) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		// 4096 bins are 16 x 16 x 16: the top four bits of red, green and blue together index one
		// bin.
		int[] counts = new int[4096];
		long[][] sums = new long[4096][3];
		for (int c : pixels) {
			// The unsigned shift reads alpha as 0..255, so a pixel with alpha 0x7f is skipped and
			// one with 0x80 is counted.
			if ((c >>> 24) < 128) continue;
			// Worked example: 0xFF12AB7C has red 0x12, green 0xAB and blue 0x7C, and their top
			// nibbles 1, A and 7 give bin 0x1A7; the arithmetic shifts' sign bits are masked off.
			int bin = (c >> 12 & 0xf00) | (c >> 8 & 0xf0) | (c >> 4 & 0xf);
			counts[bin]++;
			sums[bin][0] += (c >> 16) & 0xff;
			sums[bin][1] += (c >> 8) & 0xff;
			sums[bin][2] += c & 0xff;
		}
		int found = 0;
		// The bound keeps writes inside colors; a maxCount of zero or less returns 0 with colors
		// untouched.
		while (found < Math.min(maxCount, colors.length)) {
			int best = -1;
			for (int bin = 0; bin < counts.length; bin++) {
				// The strict comparison makes ties go to the lowest bin index.
				if (counts[bin] > 0 && (best < 0 || counts[bin] > counts[best])) best = bin;
			}
			// The loop stops once no non-empty bin is left, so an empty or fully transparent
			// bitmap returns 0 and a plain one returns fewer than maxCount.
			if (best < 0) break;
			int n = counts[best];
			// The average is truncated by integer division, and Color.rgb sets alpha to 255
			// whatever the source alpha was.
			colors[found++] = Color.rgb((int) (sums[best][0] / n), (int) (sums[best][1] / n), (int) (sums[best][2] / n));
			// Zeroing the winner drops it from later passes; each pass rescans all 4096 bins, so
			// the cost grows with maxCount times 4096.
			counts[best] = 0;
		}
		return found;
	}
	private native int nativeDetectARGBPalette(int[] pixels, int length, int[] colors, int maxCount);

	private native void nativeDetectMaskBoundsBitmap(Bitmap bmp, int[] bounds);
	private native void nativeDetectMaskBoundsARGB(int[] pixels, int w, int h, int[] bounds);

	private native void nativeCreatePalette(int[] pixels, int w, int h, int maxColors);

	/**
	 * The pack cipher: each byte is combined (XOR) with the key byte at its position, the key
	 * repeating, so the same call encodes and decodes.
	 */
	private byte nativeEncodeByte(byte input, byte[] key, int position) {
		// Unlike nativeEncodeBuff this does not wrap, so position must already lie in
		// 0..key.length-1. XOR with the same key byte twice restores the input.
		return (byte) (input ^ key[position]);
	}

	/** Codes length bytes of buffer from offset in place and returns the key position after them. */
	private int nativeEncodeBuff(byte[] buffer, byte[] key, int offset, int length, int position) {
		// Worked example: with a key of 3 bytes, position 2 and length 4, the bytes take key
		// indices 2, 0, 1, 2 and the method returns 0, so a next call can go on coding the same
		// stream.
		for (int i = offset; i < offset + length; i++) {
			buffer[i] ^= key[position];
			// position must start below key.length; a start at or past it throws at the first
			// key[position] read.
			if (++position == key.length) {
				position = 0;
			}
		}
		return position;
	}

	private native void nativePixelsToBmpHelper(int[] pixels, byte[] bytes, int type, int length);

	public void applyFilter(Bitmap bmp, Context context, int type,
			float[] filterParams) {
		// Width and height come from the bitmap, so the native side always gets its real size.
		applyFilterToBitmap(context, bmp, bmp.getWidth(), bmp.getHeight(), type,
				filterParams);
	}

	/**
	 * Package-private entry used by NdkAlgorithmTask; it reaches the Java filters, not the native
	 * applyFilterToBitmap.
	 */
	int applyFilterPixels(int[] pixels, int[] mask, int width,
			int height, int type, float[] art, boolean verbose, boolean debug) {
		return applyFilterToPixels(pixels, mask, width, height, type, art, verbose, debug);
	}	
	
	public int applyFilter(int[] pixels, int[] mask, int width, int height,
			int type, Object obj, boolean verbose) {
		return applyFilterWithCookies(pixels, mask, width, height, type, obj, verbose);
	}

	public void makeBrightnessHistogram(Bitmap src, int[] result) {
		nativeMakeBrightnessHistogram(src, result);
	}

	public void makeSaturationHistogram(Bitmap src, int[] result) {
		nativeMakeSaturationHistogram(src, result);
	}

	public void setJPEGMaskToAlphaMask(Bitmap source, int[] pixels, int w,
			int h, boolean inverted) {
		nativeSetJPEGMaskToAlphaMask(source, pixels, w, h, inverted);
	}

	public void mergeSegmentationMaskWithAlphaMask(ByteBuffer maskBuffer,
			Bitmap resultBmp, int[] pixels, boolean opencvEnabled, int[] filePath) {
		// Same as the six-argument form with debug set to false.
		mergeSegmentationMaskWithAlphaMask(maskBuffer, resultBmp, pixels, opencvEnabled, filePath, false);
	}

	public void mergeSegmentationMaskWithAlphaMask(ByteBuffer maskBuffer,
			Bitmap resultBmp, int[] pixels, boolean opencvEnabled, int[] filePath, boolean debug) {
		if (resultBmp != null) {
			resultBmp.getWidth();
			resultBmp.getHeight();
			resultBmp.getWidth();
			resultBmp.getHeight();
		}
		if (pixels != null) {
			String lengthInfo = " len: " + pixels.length;
		}
		nativeMergeSegmentationMaskWithAlphaMask(maskBuffer, resultBmp, pixels, opencvEnabled, filePath, debug);
	}

	public void setAlphaMaskToJPEGMask(Bitmap source, int[] pixels, boolean inverted) {
		nativeSetAlphaMaskToJPEGMask(source, pixels, inverted);
	}

	public void setSetSegmentation(ByteBuffer pixels, int[] filePath, int length, int scale, int[] outContour) {
		nativeSetSegmentation(pixels, filePath, length, scale, outContour);
	}

	public void jpegMaskBlue2White(Bitmap mask, int[] pixels,
			boolean invertMask) {
		nativeJpegMaskBlue2White(mask, pixels, invertMask);
	}

	public int[] getTextBackgroundPath(Bitmap bmp, int algorithm) {
		return nativeGetTextPath(bmp, algorithm);
	}

	public void initArrays(int[] dx, int[] dy, int[] lines, int maxW, int maxH,
			int eW, int eH, int cap, int size) {
		nativeInitArrays(dx, dy, lines, maxW, maxH, eW, eH, cap, size);
	}

	public String getKey(String sku) {
		return getKey(sku, 0);
	}

	public String getKey(String sku, int testType) {
		return nativeGetKeyBySKU(sku, testType);
	}

	public String getKey(int api) {
		// The cards flavor asks for test type 2 and every other flavor for 1; nativeGetKey looks
		// up the key by api alone.
		if (StudioLib.getBuildConfig().flavor.equals("cards")) {
			return nativeGetKey(api, 2);
		}
		return nativeGetKey(api, 1);
	}

	public String getKeyOld(int api) {
		return nativeGetKeyOld(api);
	}

	public void setBitmapAlpha(Bitmap bmp, int alpha) {
		nativeSetBitmapAlpha(bmp, alpha);
	}

	/**
	 * Replaces the cipher handed to BitmapUtils.decodeStreamBitmap for every later pack-file load;
	 * null is accepted and stored as is.
	 */
	public void setEncoder(KeyStreamCipher encoder) {
		this.encoder = encoder;
	}

	public void cutForegroundBWMask(Bitmap src, Bitmap mask, int[] seg) {
		nativeCutForegroundBWMask(src, mask, seg);
	}

	public void drawSegmentationOutline(int[] pixels, Bitmap dst, int outlineSide,
			float outlineWidth) {
		nativeDrawSegmentationOutline(pixels, dst, outlineSide, outlineWidth);
	}

	public void invertPNGMask(Bitmap mask) {
		nativeInvertPNGMaskBitmap(mask);
	}	
	
	public void invertPNGMask(int[] pixels, int width, int height) {
		nativeInvertPNGMask(pixels, width, height);
	}
	
	/**
	 * Example: timestamp 1000 with isTest true hashes the text "1000:true"; the result is 64
	 * lowercase hex characters.
	 */
	public String getDigestForApi(long timestamp, boolean isTest) {
		// Stand-in for psndk's digest (the library can't be had): hex SHA-256 of the time and the
		// test flag; the stand-in content server does not check it.
		return com.google.common.hash.Hashing.sha256().hashString(timestamp + ":" + isTest, java.nio.charset.StandardCharsets.UTF_8).toString();
	}

	public String decodeApiKey(String packetVersion, long digest) {
		return nativeDecodeApiKey(packetVersion, digest);
	}

	public void outlineWithBitmap(Bitmap src, Bitmap mask) {
		nativeOutlineWithBitmap(src, mask);
	}

	public int detectBitmapPalette(Bitmap src, int[] result, int maxCount) {
		return nativeDetectBitmapPalette(src, result, maxCount);
	}

	public int detectARGBPalette(int[] pixels, int length, int[] result, int maxCount) {
		return nativeDetectARGBPalette(pixels, length, result, maxCount);
	}

	public void detectBoundsBitmap(Bitmap src, int[] result) {
		nativeDetectMaskBoundsBitmap(src, result);
	}

	public void detectBoundsARGB(int[] pixels, int w, int h, int[] result) {
		nativeDetectMaskBoundsARGB(pixels, w, h, result);
	}

	public void createPalette(int[] pixels, int width, int height, int maxColorsCount) {
		nativeCreatePalette(pixels, width, height, maxColorsCount);
	}

	public byte encodeByte(byte datum, byte[] key, int position) {
		return nativeEncodeByte(datum, key, position);
	}
	
	public int encodeBuff(byte[] buffer, byte[] key, int offset, int length, int position) {
		return nativeEncodeBuff(buffer, key, offset, length, position);
	}

	public void pixelsToBmpHelper(int[] pixels, byte[] bytes, int width, int height) {
		nativePixelsToBmpHelper(pixels, bytes, width, height);
	}

	public Bitmap loadBitmap(String filePath, int maxWidth, int maxHeight, boolean stretch) {
		Bitmap resizedBitmap = null;
		int w = maxWidth;
		int h = maxHeight;
		Context context = StudioLib.getAppContext();
        // "fs:" anywhere in the path marks a pack file; any other path is taken as a drawable name
        // with a four-character extension.
        boolean packFilePath = filePath.contains("fs:");

        try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	
	        Resources resources = null;
	        int resourceId = 0;
	        String fsPath = null;
	        

        	if (packFilePath) {
		        // Test pack paths keep only the file name and read it from the tests folder under
		        // the default save path.
		        if(filePath.contains("tests")) {
		        		String fileName = FileIOTools.extractFileNameWithExt(filePath);
		        		String defaultSavePath = FileIOTools.getDefaultSavePath();
		        		File path = new File(defaultSavePath, "tests");
		                File filePathTest = new File(path, fileName);
		                fsPath = filePathTest.getPath();
		        } else {
		        	String separatedBy = File.separator;
		        	// The pack SKU is the text between the first and second separator, and only
		        	// the last segment is kept as the file name. With "/", "fs:/packA/img.png"
		        	// gives SKU "packA" and file "img.png"; a path with no second separator makes
		        	// substring throw, which ends in the catch and a null result.
		        	int firstIndex = filePath.indexOf(separatedBy) + 1;
		        	int secondIndex = filePath.indexOf(separatedBy, firstIndex);
		        	
		        	String currentFileName = filePath.substring(filePath.lastIndexOf(separatedBy) + 1);
		        	String packAssetSKU = filePath.substring(firstIndex, secondIndex);
		        	fsPath = StudioLib.getPacksStore().getPackDirectory(StudioLib.getPacksStore().getPackByName(packAssetSKU)) + separatedBy + currentFileName;
		        }
        	} else {
				resources = context.getResources();
		        /**
		         * Get resource id
		         */
		        int indexOfDotPng = filePath.length() - 4;
				String prototypeName = filePath.substring(0, indexOfDotPng);
				resourceId = resources.getIdentifier(prototypeName, "drawable", context.getPackageName());
        	}

	        // Targets under 400 in both magnitudes take a two-pass decode that first reads the
	        // bounds to pick a sample size; larger targets decode at full size and are scaled
	        // afterwards.
	        if (Math.abs(w) < 400 && Math.abs(h) < 400) {
	
				// decode width and height of bitmap
	            options.inJustDecodeBounds = true;
	
	            if (packFilePath) {
		            BitmapUtils.decodeStreamBitmap(fsPath, null, options, encoder);
	            } else {
		            BitmapFactory.decodeResource(resources, resourceId, options);
	            }
	
	            int bw = options.outWidth;
	            int bh = options.outHeight;
	
	            // calculate inSampleSize
	            int inSampleSize = 1;
	            if ((w != 0) && (h != 0)) {
	                // Worked example: bounds 1200x800 with target 300x200 give max(4, 4) = 4. A
	                // target side of -1 makes its ratio negative, so the other side decides;
	                // BitmapFactory treats values of 1 or less as 1 and rounds others down to a
	                // power of two.
	                inSampleSize = Math.max(bw / w, bh / h);
	            }
	
	            // decode bitmap with inSampleSize set
	            options.inJustDecodeBounds = false;
	            options.inSampleSize = inSampleSize;
	
	            if (packFilePath) {
	                  resizedBitmap = BitmapUtils.decodeStreamBitmap(fsPath, null, options, encoder);
	            } else {
		            resizedBitmap = BitmapFactory.decodeResource(resources, resourceId, options);
	            }
	
	            if (resizedBitmap == null) {
	                throw new NullPointerException("Decoding small bitmap return null");
	            }
	
	            // target sizes are scaled by the original bounds, not by the sampled bitmap
	            int width = resizedBitmap.getWidth();
	            int height = resizedBitmap.getHeight();
	            if (width == 0 || height == 0) throw new IllegalArgumentException("bw or bh is 0");
	            int ttw, tth;
	            // w == -1 is checked first, so width follows the original aspect from h: h 200 on
	            // 1200x800 bounds gives 300x200.
	            if (w == -1) {
	                ttw = (int) (h / (float) bh * bw);
	                tth = h;
	            } else if (h == -1) {
	                ttw = w;
	                tth = (int) (w / (float) bw * bh);
	            } else if (h < 0) {
	                tth = (int) (bh / (float) -h * w);
	                ttw = (int) (tth / (float) bh * bw);
	            } else {
	                // Only both sides zero keeps the decoded size as it is.
	                if (w == 0 && h == 0) {
	                    ttw = width;
	                    tth = height;
	                } else {
	                    ttw = w;
	                    tth = h;
	                }
	            }
	            // A negative target ends in the catch below and a null result; zero sizes pass
	            // these checks.
	            if (ttw < 0) throw new IllegalArgumentException("ttw is 0");
	            if (tth < 0) throw new IllegalArgumentException("tth is 0");
	
	            // Scales only when the decoded size differs from the target, with bilinear
	            // filtering.
	            if (width != ttw || height != tth) {
					resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, ttw, tth, true);
	            }
	        } else {
	        	// No sample size is set on this path, so the whole image is decoded before
	        	// scaling, which can raise OutOfMemoryError on very large files.
	        	if (packFilePath) {
		        		resizedBitmap = BitmapUtils.decodeStreamBitmap(fsPath, null, options, encoder);
	        	} else {
		            resizedBitmap = BitmapFactory.decodeResource(resources, resourceId, options);
	        	}
	            if (resizedBitmap == null) {
	                throw new NullPointerException("Decoding big bitmap return null");
	            }
	
	            int bw = resizedBitmap.getWidth();
	            int bh = resizedBitmap.getHeight();
	            int ttw, tth;
	
	            // Stretch sizing matches the small path for -1 and negative sides; with positive w
	            // and h the result is exactly w x h, and the aspect ratio is not kept.
	            if (stretch) {
	                if (w == -1) {
	                    ttw = (int) (h / (float) bh * bw);
	                    tth = h;
	                } else if (h == -1) {
	                    ttw = w;
	                    tth = (int) (w / (float) bw * bh);
	                } else if (h < 0) {
	                    tth = (int) (bh / (float) -h * w);
	                    ttw = (int) (tth / (float) bh * bw);

	                } else {
	                    tth = h;
	                    ttw = w;
	                }
	            } else {
	                // Without stretch the larger factor is taken so the image covers the target:
	                // 1000x500 into 600x600 gives factors 0.6 and 1.2, so 1200x600.
	                float wf = w / (float) bw;
	                float hf = h / (float) bh;

	                float f = Math.max(wf, hf);

	                ttw = (int) (bw * f);
	                tth = (int) (bh * f);

	                // Raises a side that truncation to int left below the target.
	                if (tth < h) {
	                    tth = h;
	                }

	                if (ttw < w) {
	                    ttw = w;
	                }
	            }


	            bw = resizedBitmap.getWidth();
	            bh = resizedBitmap.getHeight();

	            if (ttw != bw || tth != bh) {
		        	    resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, ttw, tth, true);
	            }
	
				bw = resizedBitmap.getWidth();
	            bh = resizedBitmap.getHeight();
	        }
        } catch (Exception e) {
        	String path;
        	try {
        		path = FileIOTools.getDataDirSafe(context);
        	} catch (Exception ex) {
        		path = ex.toString();
        	}
        	Logger.logError(e, "::::Error: w %s, h %s, stretch %s, path %s, dir %s, save_on_sd_card %s", w, h, stretch, filePath, path, StudioLib.getRemoteConfig().getString("SAVE_ON_SDCARD2"));
        	resizedBitmap = null;
        } catch (OutOfMemoryError e) {
        	Logger.logError(e, "::::OOM Error: ");
        	resizedBitmap = null;
        }
		return resizedBitmap;
	}

	/**
	 * The path is always treated as a pack path, SKU between the first two separators. The SVG is
	 * rendered into a new ARGB bitmap of exactly maxWidth x maxHeight, and unlike loadBitmap
	 * nothing is caught, so failures reach the caller.
	 */
	public Bitmap loadSvgMask(String filePath, int maxWidth, int maxHeight) {
        String separatedBy = File.separator;
        int firstIndex = filePath.indexOf(separatedBy) + 1;
        int secondIndex = filePath.indexOf(separatedBy, firstIndex);

        String currentFileName = filePath.substring(filePath.lastIndexOf(separatedBy) + 1);
        String packAssetSKU = filePath.substring(firstIndex, secondIndex);
        String fsPath = StudioLib.getPacksStore().getPackDirectory(StudioLib.getPacksStore().getPackByName(packAssetSKU)) + separatedBy + currentFileName;

        Bitmap newMask = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

        MaskUtils.renderSvgToBitmap(StudioLib.getAppContext(), fsPath, newMask, maxWidth, maxHeight);

        return newMask;
	}

	private static float at(float[] art, int i) {
		// A missing array or a short one reads as 0, which every adjustment treats as no change
		// for that parameter.
		return art != null && i < art.length ? art[i] : 0f;
	}

	private static int luma(int c) {
		// The weights add up to 256, so the shift by 8 maps white exactly: 255 * 256 >> 8 = 255.
		return (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
	}

	private static int rgb(int c, float r, float g, float b) {
		// Keeps the alpha of c and clamps each new channel.
		return (c & 0xff000000) | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
	}

	private static int clamp(float v) {
		// Rounds half up and saturates: -3 gives 0, 127.5 gives 128, 300 gives 255.
		return v <= 0f ? 0 : v >= 255f ? 255 : (int) (v + 0.5f);
	}

	/** Both run from -50 to 50: brightness shifts by up to 100 levels, contrast scales 0 to 3 times. */
	private static void adjustBrightnessContrast(int[] pixels, float brightness, float contrast) {
		// Worked example: contrast 25 gives factor 2 and brightness 10 gives offset 20, so a
		// channel of 160 becomes (160 - 128) * 2 + 128 + 20 = 212.
		float offset = brightness * 2f;
		// Positive contrast scales up to 3 at 50, negative contrast down to 0 at -50, where every
		// channel lands on 128 plus the offset.
		float factor = contrast >= 0 ? 1f + contrast / 25f : 1f + contrast / 50f;
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			pixels[i] = rgb(c, (((c >> 16) & 0xff) - 128) * factor + 128 + offset,
					(((c >> 8) & 0xff) - 128) * factor + 128 + offset, ((c & 0xff) - 128) * factor + 128 + offset);
		}
	}

	/** Scales each pixel's distance from its grey: 0 gives grey, 1 leaves it, 2 doubles it. */
	private static void adjustSaturation(int[] pixels, float factor) {
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// The grey each channel is pulled from or pushed away from is the pixel's own luma;
			// alpha is kept.
			int l = luma(c);
			pixels[i] = rgb(c, l + (((c >> 16) & 0xff) - l) * factor, l + (((c >> 8) & 0xff) - l) * factor,
					l + ((c & 0xff) - l) * factor);
		}
	}

	/** Positive values warm the image (more red, less blue), negative ones cool it. */
	private static void adjustTemperature(int[] pixels, float temperature) {
		// Temperature 50 gives a shift of 60: red rises by 60, blue drops by 60, green is
		// unchanged.
		float shift = temperature * 1.2f;
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			pixels[i] = rgb(c, ((c >> 16) & 0xff) + shift, (c >> 8) & 0xff, (c & 0xff) - shift);
		}
	}

	/** Lightens (positive) or darkens (negative) the bright, middle and dark tones apart. */
	private static void adjustTones(int[] pixels, float highlights, float midtones, float shadows) {
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			float x = luma(c) / 255f;
			// The three weights x², 4x(1-x) and (1-x)² peak at 1 for white, mid grey and black.
			// Mid grey x = 0.5 with midtones 20 and the others 0 gives d = 1.5 * 20 = 30, added to
			// every channel.
			float d = 1.5f * (highlights * x * x + midtones * 4f * x * (1f - x) + shadows * (1f - x) * (1f - x));
			pixels[i] = rgb(c, ((c >> 16) & 0xff) + d, ((c >> 8) & 0xff) + d, (c & 0xff) + d);
		}
	}

	/**
	 * Filter ids. Sketch filters take [level, threshold] and glitch filters [level]; every other
	 * filter takes [level, flags, opacity, contrast, brightness]: its colour look, a gradient
	 * overlay for the gradient ids, faded by opacity (0 full, 50 half), then contrast and
	 * brightness.
	 */
	private void applyFilterById(int[] pixels, int width, int height, int type, float[] art) {
		// Sketch and glitch ids return early and skip the opacity fade and the contrast/brightness
		// step.
		if (FilterManager.isSketchId(type)) {
			sketch(pixels, width, height, type, at(art, 0), at(art, 1));
			return;
		}
		if (FilterManager.isGlitch23Id(type)) {
			glitch(pixels, width, height, type, at(art, 0));
			return;
		}
		// The unfiltered copy is the base the opacity fade blends back towards.
		int[] original = pixels.clone();
		colourLook(pixels, width, height, type);
		if ((type >= 301 && type <= 310) || (type >= 503 && type <= 509)) {
			// No "fs:" in the name, so this loads drawable filter_<type>. With stretch and a
			// positive size, loadBitmap returns exactly width x height when it succeeds, so the
			// overlay is skipped only when loading fails.
			Bitmap overlay = loadBitmap("filter_" + type + ".png", width, height, true);
			if (overlay != null && overlay.getWidth() == width && overlay.getHeight() == height) {
				int[] top = new int[width * height];
				overlay.getPixels(top, 0, width, 0, 0, width, height);
				for (int i = 0; i < pixels.length; i++) {
					int c = pixels[i], o = top[i];
					// The overlay pixel's own alpha sets how strongly it blends: transparent parts
					// leave the colour look untouched.
					float a = (o >>> 24) / 255f;
					pixels[i] = rgb(c, blendOverlay((c >> 16) & 0xff, (o >> 16) & 0xff, a),
							blendOverlay((c >> 8) & 0xff, (o >> 8) & 0xff, a), blendOverlay(c & 0xff, o & 0xff, a));
				}
			}
		}
		// Opacity 0 gives weight 1 (full filter), 50 gives 0.5, 100 gives 0 (original); Math.min
		// caps negative opacity at 1.
		float weight = Math.min(1f, 1f - at(art, 2) / 100f);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i], o = original[i];
			pixels[i] = rgb(c, ((o >> 16) & 0xff) + (((c >> 16) & 0xff) - ((o >> 16) & 0xff)) * weight,
					((o >> 8) & 0xff) + (((c >> 8) & 0xff) - ((o >> 8) & 0xff)) * weight,
					(o & 0xff) + ((c & 0xff) - (o & 0xff)) * weight);
		}
		if (at(art, 3) != 0 || at(art, 4) != 0) {
			// art[4] is brightness and art[3] contrast, so they swap places here to match
			// adjustBrightnessContrast's order; the step runs only when one of them is non-zero.
			adjustBrightnessContrast(pixels, at(art, 4), at(art, 3));
		}
	}

	private static float blendOverlay(int base, int top, float alpha) {
		float b = base / 255f, t = top / 255f;
		// Dark bases multiply and light bases screen. Base 0.25 with top 1.0 mixes to 0.5, and
		// alpha 0.5 gives 0.25 + 0.25 * 0.5 = 0.375, about 96.
		float mixed = b < 0.5f ? 2f * b * t : 1f - 2f * (1f - b) * (1f - t);
		return 255f * (b + (mixed - b) * alpha);
	}

	private static void colourLook(int[] pixels, int width, int height, int type) {
		// Each id tints with a hue of its own; the golden angle keeps neighbouring ids apart.
		double hue = Math.toRadians((type * 137.508) % 360);
		float tr = (float) (0.5 + 0.5 * Math.cos(hue));
		// The three cosines sit a third of a turn apart, giving each channel a tint weight in
		// 0..1; type 0 gives 1, 0.25 and 0.25.
		float tg = (float) (0.5 + 0.5 * Math.cos(hue - 2.0944));
		float tb = (float) (0.5 + 0.5 * Math.cos(hue + 2.0944));
		boolean grey = type == 1 || type == 4 || type == 61 || type == 65 || type == 67 || type == 129
				|| type == 131 || type == 132 || type == 288 || (type >= 481 && type <= 490) || (type >= 503 && type <= 519);
		boolean sepia = type == 3 || type == 7 || type == 8 || type == 12 || type == 36 || type == 52 || type == 62
				|| type == 130 || type == 155 || type == 156 || (type >= 491 && type <= 502);
		boolean duotone = (type >= 250 && type <= 274) || (type >= 589 && type <= 603);
		// Worked example: type 37 gives amount 0.12 + 2 * 0.04 = 0.20, saturation 0.75 + 2 * 0.125
		// = 1.0 (37 / 5 = 7, and 7 % 5 = 2) and contrast 0.9 + 1 * 0.1 = 1.0.
		float amount = 0.12f + (type % 5) * 0.04f;
		float saturation = 0.75f + (type / 5 % 5) * 0.125f;
		float contrast = 0.9f + (type / 25 % 3) * 0.1f;
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff, l = luma(c);
			// Branches are tested in this order, so an invert or channel-swap id never reaches the
			// grey, sepia or duotone rules.
			if (type == 15 || type == 50) {
				pixels[i] = rgb(c, 255 - r, 255 - g, 255 - b);
			} else if (type == 28 || type == 47 || type == 48 || type == 49) {
				// Type 28 rotates channels: red takes the old green, green the old blue, blue the
				// old red.
				pixels[i] = type == 28 ? rgb(c, g, b, r) : type == 47 ? rgb(c, b, r, g) : type == 48 ? rgb(c, b, g, r) : rgb(c, r, b, g);
			} else if (grey) {
				// The BWC ids keep a light tint.
				float t = type >= 481 && type <= 490 ? 0.2f : 0f;
				// With t = 0 the other grey ids give pure luma.
				pixels[i] = rgb(c, l + (l * tr - l) * t, l + (l * tg - l) * t, l + (l * tb - l) * t);
			} else if (sepia) {
				pixels[i] = rgb(c, r * 0.393f + g * 0.769f + b * 0.189f, r * 0.349f + g * 0.686f + b * 0.168f,
						r * 0.272f + g * 0.534f + b * 0.131f);
			} else if (duotone) {
				// Dark tones take the id's hue, light tones its opposite.
				float x = l / 255f;
				// Black maps to 60% of each tint (255 * 0.6 * tint) and white to 255 * (0.6 + 0.4
				// * (1 - tint)).
				pixels[i] = rgb(c, 255f * (tr * (1 - x) * 0.6f + (1 - tr) * x * 0.4f + x * 0.6f),
						255f * (tg * (1 - x) * 0.6f + (1 - tg) * x * 0.4f + x * 0.6f),
						255f * (tb * (1 - x) * 0.6f + (1 - tb) * x * 0.4f + x * 0.6f));
			} else {
				float sr = (l + (r - l) * saturation - 128) * contrast + 128;
				float sg = (l + (g - l) * saturation - 128) * contrast + 128;
				float sb = (l + (b - l) * saturation - 128) * contrast + 128;
				// The saturated and contrasted colour is moved by amount towards twice the luma
				// times the id's tint.
				pixels[i] = rgb(c, sr + (l * 2 * tr - sr) * amount, sg + (l * 2 * tg - sg) * amount, sb + (l * 2 * tb - sb) * amount);
			}
		}
		// The vignette runs after the colour look, so type 65 is both grey and darkened at the
		// corners.
		if (type == 60 || type == 64 || type == 65) {
			// Lomo lenses darken towards the corners.
			float cx = width / 2f, cy = height / 2f;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					float dx = (x - cx) / cx, dy = (y - cy) / cy;
					// k is 1 at the centre and 1 - 0.3 * 2 = 0.4 at the corners, where dx and dy
					// reach ±1.
					float k = Math.max(0f, 1f - 0.3f * (dx * dx + dy * dy));
					int c = pixels[y * width + x];
					pixels[y * width + x] = rgb(c, ((c >> 16) & 0xff) * k, ((c >> 8) & 0xff) * k, (c & 0xff) * k);
				}
			}
		}
	}

	/**
	 * Level runs from -50 to 50. -20 pixelates (larger blocks with the level), 90 is a black and
	 * white threshold, 1900/1950/1951 posterize, the others draw edges as pencil strokes: on white,
	 * over the lightened colours for the colour sketches, in blue or brown ink for 87 and 52/1803.
	 */
	private static void sketch(int[] pixels, int w, int h, int type, float level, float threshold) {
		// Maps level -50..50 onto strength 0..1.
		float strength = (level + 50f) / 100f;
		if (type == -20) {
			// Worked example: 640x480 at level 50 gives a block of 2 + 30 = 32 pixels, and level
			// -50 gives 2. Each block takes its centre pixel, clamped inside the image.
			int block = 2 + (int) (strength * Math.max(2, Math.min(w, h) / 16));
			for (int by = 0; by < h; by += block) {
				for (int bx = 0; bx < w; bx += block) {
					int c = pixels[Math.min(by + block / 2, h - 1) * w + Math.min(bx + block / 2, w - 1)];
					for (int y = by; y < Math.min(by + block, h); y++) {
						for (int x = bx; x < Math.min(bx + block, w); x++) pixels[y * w + x] = c;
					}
				}
			}
			return;
		}
		if (type == 90) {
			int limit = 128 + (int) (level * 2);
			for (int i = 0; i < pixels.length; i++) {
				// Level 0 puts the cut at luma 128 and level 50 at 228; dark pixels become black
				// and the others white, both keeping their alpha.
				pixels[i] = luma(pixels[i]) < limit ? pixels[i] & 0xff000000 : pixels[i] | 0xffffff;
			}
			return;
		}
		if (type == 1900 || type == 1950 || type == 1951) {
			// Steps run from 3 to 8 levels per channel: with 3 steps a channel of 200 becomes
			// round(2.35) = 2, and 2 * 85 = 170.
			float steps = 3f + strength * 5f;
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				pixels[i] = rgb(c, Math.round(((c >> 16) & 0xff) / 255f * steps) * 255f / steps,
						Math.round(((c >> 8) & 0xff) / 255f * steps) * 255f / steps, Math.round((c & 0xff) / 255f * steps) * 255f / steps);
			}
			return;
		}
		// Luma is computed up front so the gradients read original values while pixels are being
		// overwritten.
		int[] lum = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) lum[i] = luma(pixels[i]);
		boolean colour = type == 88 || type == 89 || type == 91 || type == 1802;
		boolean blueInk = type == 87, brownInk = type == 52 || type == 1803;
		float ir = blueInk ? 40 : brownInk ? 90 : 0, ig = blueInk ? 60 : brownInk ? 60 : 0, ib = blueInk ? 160 : brownInk ? 30 : 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Neighbours are clamped at the borders, so edge pixels reuse themselves as
				// missing neighbours.
				int xl = Math.max(x - 1, 0), xr = Math.min(x + 1, w - 1), yu = Math.max(y - 1, 0), yd = Math.min(y + 1, h - 1);
				// Sobel kernels: gx compares the right column with the left one, and gy the lower
				// row with the upper one.
				int gx = lum[yu * w + xr] + 2 * lum[y * w + xr] + lum[yd * w + xr] - lum[yu * w + xl] - 2 * lum[y * w + xl] - lum[yd * w + xl];
				int gy = lum[yd * w + xl] + 2 * lum[yd * w + x] + lum[yd * w + xr] - lum[yu * w + xl] - 2 * lum[yu * w + x] - lum[yu * w + xr];
				// Worked example: magnitude 200, threshold 50 and strength 0.5 give 150 * 1.0 /
				// 255, about 0.59 ink.
				float edge = Math.min(1f, Math.max(0f, ((float) Math.sqrt(gx * gx + gy * gy) - threshold) * (0.5f + strength) / 255f));
				int c = pixels[y * w + x];
				// Colour sketches keep 60% of each channel's distance from white: 100 becomes 255
				// - 155 * 0.6 = 162.
				float br = colour ? 255 - (255 - ((c >> 16) & 0xff)) * 0.6f : 255;
				float bg = colour ? 255 - (255 - ((c >> 8) & 0xff)) * 0.6f : 255;
				float bb = colour ? 255 - (255 - (c & 0xff)) * 0.6f : 255;
				// Each pixel moves from its base towards the ink colour by the edge weight; ink is
				// black unless one of the ink ids chose another.
				pixels[y * w + x] = rgb(c, br + (ir - br) * edge, bg + (ig - bg) * edge, bb + (ib - bb) * edge);
			}
		}
	}

	/** Moves red left and blue right by a few pixels, more with the level; odd ids add scan lines. */
	private static void glitch(int[] pixels, int w, int h, int type, float level) {
		// Worked example: width 400 at level 0 gives 1 + (int)(0.5 * 10) = 6, and type 606 adds 2,
		// for a shift of 8 pixels.
		int shift = 1 + (int) ((level + 50f) / 100f * Math.max(1, w / 40)) + (type - 604) % 4;
		// Reading from the copy keeps the shifted channels from sampling pixels already changed in
		// this pass.
		int[] source = pixels.clone();
		for (int y = 0; y < h; y++) {
			// Odd ids dim rows 0, 4, 8 and so on to 70%.
			float dim = (type % 2 == 1 && y % 4 == 0) ? 0.7f : 1f;
			for (int x = 0; x < w; x++) {
				int c = source[y * w + x];
				// Sample positions are clamped, so the right edge repeats its last red and the
				// left edge its first blue.
				int red = (source[y * w + Math.min(x + shift, w - 1)] >> 16) & 0xff;
				int blue = source[y * w + Math.max(x - shift, 0)] & 0xff;
				pixels[y * w + x] = rgb(c, red * dim, ((c >> 8) & 0xff) * dim, blue * dim);
			}
		}
	}
}
