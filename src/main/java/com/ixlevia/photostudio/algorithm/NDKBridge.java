package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.utils.BitmapUtils2;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher;

import java.io.File;
import java.nio.ByteBuffer;

import app.context.StudioLib;
import logging.Logger2;
import svg.MaskUtils;

public class NDKBridge {
    static {
        // This runs once, on first use of the class. If loading fails, initialising the class
        // fails, and none of the native methods below can be reached.
        System.loadLibrary("psndk");
    }
	public static Context getApplicationContext() {
		return StudioLib.getAppContext();
	}
	/**
	 * Handed to BitmapUtils2 when decoding pack files. It stays null until setEncoder is called.
	 */
	private KeyStreamCipher encoder;

	private native void applyFilterToBitmap(Context context, Bitmap bmp, int width,
			int height, int type, float[] art);

	private native int applyFilterToPixels(int[] pixels, int[] mask, int width,
			int height, int type, float[] art, boolean verbose, boolean debug);

	private native int applyFilterWithCookies(int[] pixels, int[] mask, int width,
			int height, int type, Object obj, boolean verbose);

	private native void nativeMakeBrightnessHistogram(Bitmap src, int[] result);
	private native void nativeMakeSaturationHistogram(Bitmap src, int[] result);

	private native void nativeSetJPEGMaskToAlphaMask(Bitmap bmp, int[] pixels,
			int w, int h, boolean inverted);

	private native void nativeMergeSegmentationMaskWithAlphaMask(
			ByteBuffer maskBuffer, Bitmap resultBmp, int[] pixels,
			boolean opencvEnabled, int[] filePath, boolean debug);

	private native void nativeSetAlphaMaskToJPEGMask(Bitmap bmp, int[] pixels, boolean inverted);

	private native void nativeSetSegmentation(ByteBuffer pixels, int[] filePath, int length, int scale, int[] contour);

	private native void nativeJpegMaskBlue2White(Bitmap bmp, int[] pixels, boolean inverted);

	private native int[] nativeGetTextPath(Bitmap bmp, int algorithm);

	private native void nativeInitArrays(int[] dx, int[] dy, int[] lines,
			int maxW, int maxH, int eW, int eH, int cap, int size);

	private native String nativeGetKeyBySKU(String sku, int testType);
	private native String nativeGetKey(int api, int testType);

	private native String nativeGetKeyOld(int id);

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

	private native int nativeDetectBitmapPalette(Bitmap bmp, int[] colors, int maxCount);
	private native int nativeDetectARGBPalette(int[] pixels, int length, int[] colors, int maxCount);

	private native void nativeDetectMaskBoundsBitmap(Bitmap bmp, int[] bounds);
	private native void nativeDetectMaskBoundsARGB(int[] pixels, int w, int h, int[] bounds);

	private native void nativeCreatePalette(int[] pixels, int w, int h, int maxColors);

	private native byte nativeEncodeByte(byte input, byte[] key,
			int parameterKey);

	private native int nativeEncodeBuff(byte[] input, byte[] output, 
			int parameterKey, int paramLen, int useHuffman);

	private native void nativePixelsToBmpHelper(int[] pixels, byte[] bytes, int type, int length);

	public void applyFilter(Bitmap bmp, Context context, int type,
			float[] filterParams) {
		applyFilterToBitmap(context, bmp, bmp.getWidth(), bmp.getHeight(), type,
				filterParams);
	}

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
		// The debug flag defaults to false.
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
		// The testType defaults to 0.
		return getKey(sku, 0);
	}

	public String getKey(String sku, int testType) {
		return nativeGetKeyBySKU(sku, testType);
	}

	public String getKey(int api) {
		// The native call's second argument depends only on the build flavor: 2 for "cards", 1 for
		// every other flavor.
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
	
	public String getDigestForApi(long timestamp, boolean isTest) {
		return nativeGetDigestForApi(timestamp, isTest);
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

	public byte encodeByte(byte datum, byte[] encoderKey, int dataSize) {
		return nativeEncodeByte(datum, encoderKey, dataSize);
	}
	
	public int encodeBuff(byte[] srcData, byte[] dstData, int dataLen, int encoderKey, int keyLen) {
		return nativeEncodeBuff(srcData, dstData, dataLen, encoderKey, keyLen);
	}

	public void pixelsToBmpHelper(int[] pixels, byte[] bytes, int width, int height) {
		nativePixelsToBmpHelper(pixels, bytes, width, height);
	}

	/**
	 * Decodes a pack file (a path containing "fs:") or a drawable resource, then resizes it. A -1
	 * width or height is derived from the other side, keeping the aspect ratio. For example, w -1
	 * and h 200 on an 800x400 image give 400x200. Any Exception or OutOfMemoryError is logged and
	 * turns into a null result.
	 */
	public Bitmap loadBitmap(String filePath, int maxWidth, int maxHeight, boolean stretch) {
		Bitmap resizedBitmap = null;
		int w = maxWidth;
		int h = maxHeight;
		Context context = StudioLib.getAppContext();
        boolean packFilePath = filePath.contains("fs:");

        try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	
	        Resources resources = null;
	        int resourceId = 0;
	        String fsPath = null;
	        

        	if (packFilePath) {
		        // Test paths ignore their directories and resolve to the "tests" folder under the
		        // default save path, keeping only the file name.
		        if(filePath.contains("tests")) {
		        		String fileName = FileIOTools.extractFileNameWithExt(filePath);
		        		String defaultSavePath = FileIOTools.getDefaultSavePath();
		        		File path = new File(defaultSavePath, "tests");
		                File filePathTest = new File(path, fileName);
		                fsPath = filePathTest.getPath();
		        } else {
		        	String separatedBy = File.separator;
		        	// Expects a path like "a/SKU/name.png": the segment between the first and
		        	// second separator is the pack id, and the last segment is the file name. With
		        	// fewer than two separators, substring throws and the method returns null.
		        	int firstIndex = filePath.indexOf(separatedBy) + 1;
		        	int secondIndex = filePath.indexOf(separatedBy, firstIndex);
		        	
		        	String currentFileName = filePath.substring(filePath.lastIndexOf(separatedBy) + 1);
		        	String packAssetSKU = filePath.substring(firstIndex, secondIndex);
		        	fsPath = StudioLib.getPacksStore().getItemPath(StudioLib.getPacksStore().getItemById(packAssetSKU)) + separatedBy + currentFileName;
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

	        // Only when both requested sides are under 400 in absolute value is the image sampled
	        // down while decoding. Larger targets decode at full size and are scaled afterwards.
	        if (Math.abs(w) < 400 && Math.abs(h) < 400) {
	
				// decode width and height of bitmap
	            options.inJustDecodeBounds = true;
	
	            if (packFilePath) {
		            BitmapUtils2.decodeStreamBitmap(fsPath, null, options, encoder);
	            } else {
		            BitmapFactory.decodeResource(resources, resourceId, options);
	            }
	
	            int bw = options.outWidth;
	            int bh = options.outHeight;
	
	            // calculate inSampleSize
	            int inSampleSize = 1;
	            if ((w != 0) && (h != 0)) {
	                // Integer division picks how many whole times the source exceeds the target on
	                // its tighter side. For example, 1000x600 into 200x200 gives max(5, 3) = 5. A
	                // negative side yields a value below 1, which BitmapFactory treats as 1.
	                inSampleSize = Math.max(bw / w, bh / h);
	            }
	
	            // decode bitmap with inSampleSize set
	            options.inJustDecodeBounds = false;
	            options.inSampleSize = inSampleSize;
	
	            if (packFilePath) {
	                  resizedBitmap = BitmapUtils2.decodeStreamBitmap(fsPath, null, options, encoder);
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
	            if (w == -1) {
	                ttw = (int) (h / (float) bh * bw);
	                tth = h;
	            } else if (h == -1) {
	                ttw = w;
	                tth = (int) (w / (float) bw * bh);
	            } else if (h < 0) {
	                // For other negative heights, the height is bh / -h * w and the width follows
	                // the source aspect ratio.
	                tth = (int) (bh / (float) -h * w);
	                ttw = (int) (tth / (float) bh * bw);
	            } else {
	                // Only a 0x0 request keeps the decoded size. A single zero side is passed on
	                // as the target, and createScaledBitmap rejects it, which yields null.
	                if (w == 0 && h == 0) {
	                    ttw = width;
	                    tth = height;
	                } else {
	                    ttw = w;
	                    tth = h;
	                }
	            }
	            if (ttw < 0) throw new IllegalArgumentException("ttw is 0");
	            if (tth < 0) throw new IllegalArgumentException("tth is 0");
	
	            // Scaling happens only when sizes differ, so an exact match returns the decoded
	            // bitmap itself.
	            if (width != ttw || height != tth) {
					resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, ttw, tth, true);
	            }
	        } else {
	        	if (packFilePath) {
		        		resizedBitmap = BitmapUtils2.decodeStreamBitmap(fsPath, null, options, encoder);
	        	} else {
		            resizedBitmap = BitmapFactory.decodeResource(resources, resourceId, options);
	        	}
	            if (resizedBitmap == null) {
	                throw new NullPointerException("Decoding big bitmap return null");
	            }
	
	            int bw = resizedBitmap.getWidth();
	            int bh = resizedBitmap.getHeight();
	            int ttw, tth;
	
	            // Stretch applies the same negative-side rules as above. Otherwise it forces
	            // exactly w x h, ignoring the aspect ratio.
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
	                // Without stretch, the larger ratio is used so the result covers w x h while
	                // keeping the aspect ratio. For example, 1000x500 into 600x600 gives f =
	                // max(0.6, 1.2) = 1.2, so 1200x600.
	                float wf = w / (float) bw;
	                float hf = h / (float) bh;

	                float f = Math.max(wf, hf);

	                ttw = (int) (bw * f);
	                tth = (int) (bh * f);

	                // These clamps restore a side that float truncation left one pixel short of
	                // the request.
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
        		// The data-dir lookup can fail too. Its error text is then logged in place of the
        		// directory.
        		path = FileIOTools.getDataDirSafe(context);
        	} catch (Exception ex) {
        		path = ex.toString();
        	}
        	Logger2.logError(e, "::::Error: w %s, h %s, stretch %s, path %s, dir %s, save_on_sd_card %s", w, h, stretch, filePath, path, StudioLib.getRemoteConfig().getString("SAVE_ON_SDCARD2"));
        	resizedBitmap = null;
        } catch (OutOfMemoryError e) {
        	Logger2.logError(e, "::::OOM Error: ");
        	resizedBitmap = null;
        }
		return resizedBitmap;
	}

	/**
	 * Uses the same "a/SKU/name" pack path layout as loadBitmap. Nothing is caught here, so a
	 * malformed path or a non-positive size throws to the caller. The result is always a new
	 * ARGB_8888 bitmap of exactly maxWidth x maxHeight.
	 */
	public Bitmap loadSvgMask(String filePath, int maxWidth, int maxHeight) {
        String separatedBy = File.separator;
        int firstIndex = filePath.indexOf(separatedBy) + 1;
        int secondIndex = filePath.indexOf(separatedBy, firstIndex);

        String currentFileName = filePath.substring(filePath.lastIndexOf(separatedBy) + 1);
        String packAssetSKU = filePath.substring(firstIndex, secondIndex);
        String fsPath = StudioLib.getPacksStore().getItemPath(StudioLib.getPacksStore().getItemById(packAssetSKU)) + separatedBy + currentFileName;

        Bitmap newMask = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

        MaskUtils.renderSvgToBitmap(StudioLib.getAppContext(), fsPath, newMask, maxWidth, maxHeight);

        return newMask;
	}
}
