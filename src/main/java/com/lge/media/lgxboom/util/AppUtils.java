/*
 * Static helpers for an Android app: screen and system-bar measurements, theme colour lookup,
 * sampled bitmap decoding, text with inline images, duration and time formatting, byte-to-string
 * decoding, media scanning, and view state changes. All methods are stateless and independent; the
 * only chains are decodeSampledBitmap calling calculateInSampleSize, scanMediaFile calling
 * getCanonicalPathSafe, and getNavigationBarHeight falling back to getSoftKeysHeight. Several
 * screen queries need API 17 (JELLY_BEAN_MR1) and return 0 or false below it. Errors are mostly
 * caught and turned into defaults such as 0, false, an empty string or null.
 */
package com.lge.media.lgxboom.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

public class AppUtils {

		private static final String TAG = "k";

		/**
		 * Receives the number that scanMediaFile parses from the end of the scanned file's Uri or
		 * path.
		 */
		public interface DurationCallback {
			public void onDuration(long duration);
		}

		/**
		 * Properly getting soft keys height
		 */
		public static int getSoftKeysHeight(Activity activity) {
			// Stays 0 below API 17, on any exception, or when the real height is not larger than
			// the usable height.
			int softKeysHeight = 0;

			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					DisplayMetrics metrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int usableHeight = metrics.heightPixels;
					activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
					int realHeight = metrics.heightPixels;

					// Usable height excludes system decorations while real height does not, so the
					// difference is the soft-key area; e.g. real 1920 and usable 1794 give 126.
					if (realHeight > usableHeight) {
						softKeysHeight = realHeight - usableHeight;
					}
				} catch (Exception e) {
					Logger.getInstance().logInfo(1, e.toString());
				}
			}

			return softKeysHeight;
		}

		/**
		 * Function to retrieve a theme color from attributes
		 */
		public static int getThemeColor(Context context, int attribute, int def) {
			int color = 0;
			String packageName = context.getPackageName();

			try {
				// Builds a context for the app's own package and applies the manifest's
				// application theme to it, so the attribute resolves against that theme rather
				// than the caller's.
				Context packageContext = context.createPackageContext(packageName, 0);

				ApplicationInfo applicationInfo =
						context.getPackageManager().getApplicationInfo(packageName, 0);
				packageContext.setTheme(applicationInfo.theme);
				Resources.Theme theme = packageContext.getTheme();

				TypedArray typedArray = theme.obtainStyledAttributes(new int[] { attribute });
				// def is used only when the attribute is not resolved; on NameNotFoundException
				// the method returns 0, not def.
				color = typedArray.getColor(0, def);
				typedArray.recycle();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return color;
		}

		public static int calculateInSampleSize(
				BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			// 1 means full size, returned unchanged when the image already fits within the
			// requested bounds.
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				// Divides by 3. Example: 3000x3000 with a 500x500 request
				// gives 1000, and the loop stops at inSampleSize 2 because 500 is not above 500.
				final int thirdHeight = height / 3;
				final int thirdWidth = width / 3;

				// Calculate the largest inSampleSize value that is a power of 2 and keeps both
				// height and width larger than the requested height and width.
				while ((thirdHeight / inSampleSize) > reqHeight
				       && (thirdWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}

			return inSampleSize;
		}

		public static int getTextLineCount(TextView view) {
			Rect r = new Rect();
			Paint textPaint = new Paint();
			textPaint.setTextSize(view.getTextSize());
			textPaint.getTextBounds(view.getText().toString(), 0, view.getText().length(),
			                        r);

			// Bounds come from the whole text drawn on a single line, so text 250 px wide in a 100
			// px view gives 2.5 and rounds up to 3. A view width of 0 makes the division infinite
			// and the cast yields Integer.MAX_VALUE.
			float linesExact = (float) r.width() / (float) view.getWidth();
			int lines = (int) Math.ceil(linesExact);
			return lines;
		}

		public static Bitmap decodeSampledBitmap(Resources res, int resId,
		                                         int reqWidth, int reqHeight) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the image dimensions into options without allocating pixels,
			// so the sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);

			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			// RGB_565 stores two bytes per pixel with no alpha, and dithering softens the banding
			// that the reduced colour depth can cause.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;

			return BitmapFactory.decodeResource(res, resId, options);
		}

		public static Uri getResourceUri(Resources resources, int id) {
			return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
			                 "://" + resources.getResourcePackageName(id)
			                 + '/' + resources.getResourceTypeName(id)
			                 + '/' + resources.getResourceEntryName(id));
		}

		public static CharSequence buildTextWithImages(final Context context, Resources res,
			int resId, final int[] strIds, final int[] imageIds) {
			String text = res.getString(resId);
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);

			// strIds and imageIds are parallel arrays; when their lengths differ the plain string
			// comes back with no images.
			if(strIds.length != imageIds.length) {
				return ssb;
			}

			for(int i = 0; i < strIds.length; i++) {
				String target = res.getString(strIds[i]);
				Drawable d = res.getDrawable(imageIds[i]);

				if(d != null) {
					// Set the bounds, otherwise it won't draw
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

					// Only the first occurrence of each target is replaced, and the target must
					// occur in the text, since an indexOf result of -1 gives an invalid span
					// range.
					ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM),
						text.indexOf(target), text.indexOf(target) + target.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			return ssb;
		}

		public static String formatDuration(long duration) {
			StringBuilder builder = new StringBuilder();
			// Milliseconds become whole seconds; e.g. 3725000 gives 3725, so h=1, m=2, s=5 and the
			// result is "1:02:05", while 125000 gives "02:05" with no hour part.
			duration = (int)(duration / 1000);
			int h = (int)(duration / 3600);
			int m = (int)((duration - h * 3600) / 60);
			int s = (int)(duration - h * 3600 - m * 60);

			if(h > 0) {
				builder.append(h).append(":");
			}
			if(m < 10) builder.append("0");
			builder.append(m).append(":");
			if(s < 10) builder.append("0");
			builder.append(s);

			return builder.toString();
		}

		public static String formatMinutesSeconds(Context context, int durationSeconds) {
			int minutes = durationSeconds / 60;
			int seconds = durationSeconds % 60;
			String result = null;

			// Eight branches choose singular or plural resources for each unit; a unit of 0 is
			// left out, so 120 gives the minutes-only form and 61 gives minute_and_second. An
			// input of 0 matches no branch and returns null.
			if(minutes > 1 && seconds > 1) {
				result = context.getResources().getString(R.string.minutes_and_seconds, minutes,
			                                                       seconds);
			} else if(minutes == 1 && seconds > 1) {
				result = context.getResources().getString(R.string.minute_and_seconds, 1,
			                                                       seconds);
			} else if(minutes > 1 && seconds == 1) {
				result = context.getResources().getString(R.string.minutes_and_second, minutes,
			                                                       1);
			} else if(minutes == 1 && seconds == 1) {
				result = context.getResources().getString(R.string.minute_and_second, 1, 1);
			} else if(minutes > 1) {
				result = context.getResources().getString(R.string.minutes, minutes);
			} else if(minutes == 1) {
				result = context.getResources().getString(R.string.minute, 1);
			} else if(seconds > 1) {
				result = context.getResources().getString(R.string.seconds, seconds);
			} else if(seconds == 1) {
				result = context.getResources().getString(R.string.second, 1);
			}

			return result;
		}

		public static String formatDurationLocalized(Context context, long duration) {
			StringBuilder builder = new StringBuilder();
			// Same split into h, m and s as formatDuration, but each part becomes a localized
			// label appended with no separator added here.
			duration = (int)(duration / 1000);
			int h = (int)(duration / 3600);
			int m = (int)((duration - h * 3600) / 60);
			int s = (int)(duration - h * 3600 - m * 60);

			if(h > 0) {
				int strId;
				Object[] args;
				if(h == 1) {
					strId = R.string.label_time_hour;
					args = new Object[] { h };
				} else {
					strId = R.string.label_time_hours;
					args = new Object[] { h };
				}
				builder.append(context.getString(strId, args));
			}
			if(m > 0) {
				int strId;
				Object[] args;
				if(m == 1) {
					strId = R.string.label_time_minute;
					args = new Object[] { m };
				} else {
					strId = R.string.label_time_minutes;
					args = new Object[] { m };
				}
				builder.append(context.getString(strId, args));
			}
			int strId;
			Object[] args;
			// Seconds are always appended, even when 0, and 0 takes the singular label; e.g.
			// 3600000 gives the one-hour label followed by the second label with 0.
			if(s <= 1) {
				strId = R.string.label_time_second;
				args = new Object[] { s };
			} else {
				strId = R.string.label_time_seconds;
				args = new Object[] { s };
			}
			builder.append(context.getString(strId, args));

			return builder.toString();
		}

		/**
		 * Formats time string from format {h:m:s} or {m:s} to localized {x hours y minutes z seconds}
		 */
		public static String formatTimeString(Context context, String timeString) {
			// StringTokenizer skips empty tokens, so "1::5" yields two tokens and is read as
			// minutes 1 and seconds 5.
			StringTokenizer st = new StringTokenizer(timeString, ":");
			int tokensCount = st.countTokens();
			String[] timeArray = new String[tokensCount];
			for(int i = 0; i < tokensCount; i++) {
				timeArray[i] = st.nextToken();
			}

			int h = 0, m = 0, s = 0;
			// Three or more tokens are read as h:m:s and any extras are ignored; fewer than two
			// tokens throws ArrayIndexOutOfBoundsException, and non-numeric tokens throw
			// NumberFormatException.
			if(timeArray.length > 2) {
				h = Integer.parseInt(timeArray[0]);
				m = Integer.parseInt(timeArray[1]);
				s = Integer.parseInt(timeArray[2]);
			} else {
				m = Integer.parseInt(timeArray[0]);
				s = Integer.parseInt(timeArray[1]);
			}

			StringBuilder builder = new StringBuilder();

			if(h > 0) {
				int strId;
				Object[] args;
				if(h == 1) {
					strId = R.string.label_time_hour;
					args = new Object[] { h };
				} else {
					strId = R.string.label_time_hours;
					args = new Object[] { h };
				}
				builder.append(context.getString(strId, args));
			}
			if(m > 0) {
				int strId;
				Object[] args;
				if(m == 1) {
					strId = R.string.label_time_minute;
					args = new Object[] { m };
				} else {
					strId = R.string.label_time_minutes;
					args = new Object[] { m };
				}
				builder.append(context.getString(strId, args));
			}
			int strId;
			Object[] args;
			if(s <= 1) {
				strId = R.string.label_time_second;
				args = new Object[] { s };
			} else {
				strId = R.string.label_time_seconds;
				args = new Object[] { s };
			}
			builder.append(context.getString(strId, args));

			return builder.toString();
		}

		public static String getCanonicalPathSafe(File file) {
			String result = "";
			try {
				// The parent directory is canonicalized first, then the file name is rejoined to
				// it before the full path is canonicalized; a file with no parent goes straight to
				// the final step.
				if(file.getParent() != null) {
					File canonicalFile = file.getParentFile().getCanonicalFile();
					file = new File(canonicalFile, file.getName());
				}
				// On IOException the result stays an empty string.
				result = file.getCanonicalFile().getCanonicalPath();
			} catch(IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		public static String decodeUnicodeFrom(final byte[] input, int index) {
			// Copies the bytes from index to the end of input; an index above input.length throws
			// NegativeArraySizeException.
			byte[] buffer = new byte[input.length - index];
			for(int i = 0; i < (input.length - index); i++) {
				buffer[i] = input[i + index];
			}

			String stringValue = "";
			try {
				stringValue = new String(buffer, "unicode");
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return stringValue;
		}

		public static String decodeUnicodeRange(final byte[] input, int index, int end) {
			// Decodes bytes from index up to but not including end; end below index throws
			// NegativeArraySizeException.
			int length = end - index;
			byte[] buffer = new byte[length];
			for(int i = 0; i < length; i++) {
				buffer[i] = input[i + index];
			}

			String stringValue = "";
			try {
				stringValue = new String(buffer, "unicode");
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return stringValue;
		}

		public static void scanMediaFile(final Context context, final Uri fileUri,
		                                 final DurationCallback callback) {
			try {
				// The Uri string is URL-encoded, normalized as a java.net.URI, then URL-decoded
				// back and reparsed before its path is used.
				final Uri uri = Uri.parse(URLDecoder.decode(
					new URI(URLEncoder.encode(fileUri.toString(), "utf-8"))
						.normalize().toString(), "utf-8"));
				final String filePath = getCanonicalPathSafe(new File(uri.getPath()));

				// The anonymous client is not stored anywhere; its initializer connects at once,
				// then onMediaScannerConnected starts the scan and onScanCompleted reports and
				// disconnects, so that order runs asynchronously after this method returns.
				new MediaScannerConnection.MediaScannerConnectionClient() {
					private MediaScannerConnection scanner = null;

					// Connect the scanner from an instance initializer block
					{
						// The scanner is created inside the client so it can pass itself as the
						// listener for both callbacks.
						scanner = new MediaScannerConnection(context, this);
						scanner.connect();
					}

					@Override
					public void onMediaScannerConnected() {
						scanner.scanFile(filePath, null);
					}

					@Override
					public void onScanCompleted(String path, Uri uri) {
						// Extract the trailing numeric segment from the given Uri or path
						int pos;
						String s;
						if(uri != null) {
							s = uri.toString();
							pos = uri.toString().lastIndexOf('/');
						} else {
							s = path;
							pos = path.lastIndexOf('/');
						}
						// Takes the text after the last '/' as a number, so the Uri or path must
						// end in digits; a name like "song.mp3" makes parseLong throw, and no
						// duration is then reported.
						try {
							long duration = Long.parseLong(s.substring(pos + 1));
							callback.onDuration(duration);
						} catch(NumberFormatException e) {
							Logger.getInstance().logInfo(1, e.toString());
						}

						// Disconnect runs whether or not parsing succeeded, so the connection ends
						// after each completed scan.
						scanner.disconnect();
					}
				};
			} catch(URISyntaxException | UnsupportedEncodingException e) {
				Logger.getInstance().logInfo(1, e.toString());
			}
		}

		public static void recycleViewTree(View view) {
			if(view == null) {
				return;
			}

			// Clearing drawables and background callbacks drops the references views hold to
			// bitmaps and lets the drawables stop calling back into views.
			if(view instanceof ImageView) {
				((ImageView)view).setImageDrawable(null);
			}
			if(view instanceof ImageButton) {
				((ImageButton)view).setImageDrawable(null);
			}

			if(view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}

			// Children are recursed first; only ViewGroups have their background removed, while
			// leaf views keep theirs with just the callback cleared.
			if(view instanceof  ViewGroup) {
				for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
					recycleViewTree(((ViewGroup)view).getChildAt(i));
				}
				view.setBackgroundResource(0);
				view.setBackgroundDrawable(null);
			}
		}

		public static void setLayerType(final View view, int type) {
			view.setLayerType(type, null);
		}

		public static void setViewEnabledAlpha(final View view, boolean enabled) {
			// Only these three layout types recurse; their own alpha is left unchanged while each
			// child is dimmed to 0.3 when disabled. Any other ViewGroup is dimmed as a whole, and
			// every visited view has setEnabled applied.
			if(view instanceof LinearLayout || view instanceof RelativeLayout ||
				view instanceof FrameLayout) {
				int childCount = ((ViewGroup)view).getChildCount();
				for(int i = 0; i < childCount; i++) {
					setViewEnabledAlpha(((ViewGroup)view).getChildAt(i), enabled);
				}
			} else {
				view.setAlpha(enabled ? 1.0f : 0.3f);
			}
			view.setEnabled(enabled);
		}

		public static void setTypefaceByName(final TextView view, final String fontName) {
			if(view == null) {
				return;
			}

			view.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		}

		public static void setBoldTypeface(final TextView view, boolean bold) {
			if(view == null) {
				return;
			}

			// The current typeface is kept as the base so only the weight changes; with no
			// typeface set, a default is chosen.
			Typeface typeface = view.getTypeface();
			if(typeface == null) {
				typeface = (bold) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
			}
			view.setTypeface(Typeface.create(typeface, (bold) ? Typeface.BOLD : Typeface.NORMAL));
		}

		public static boolean isViewAboveNavigationBar(Activity activity, View view) {
			if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					DisplayMetrics metrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
					int realHeight = metrics.heightPixels;

					// True only when the view has been laid out with a positive height that is
					// less than the full display height including system bars.
					if(view.getHeight() > 0 && realHeight > view.getHeight()) {
						return true;
					}
				} catch(Exception e) {
					Logger.getInstance().logInfo(1, e.toString());
				}
			}
			return false;
		}

		public static boolean hasBluetoothLe(Context context) {
			return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
		}

	/**
	 * Checks if the given Uri maps to content://media/external/audio/media/...
	 */
		public static boolean isMediaAudioUri(Uri uri) {
			// A plain string prefix test, so a Uri with a different scheme, authority or volume
			// returns false.
			String mediaAudioUri = "content://media/external/audio/media/";
			return uri.toString().startsWith(mediaAudioUri);
		}

		public static boolean isNumeric(String string) {
			try {
				Long.parseLong(string);
			} catch (NumberFormatException e) {
				return false;
			}

			return true;
		}

		public static byte[] truncateUnicodeBytes(String url, String charSet, int maxLength) {
			// A null url is encoded as a single space. When the encoded length reaches maxLength,
			// the first maxLength bytes are decoded as "unicode" and encoded again.
			byte[] urlBytes = (url != null) ? url.getBytes(Charset.forName(charSet)) : " ".getBytes(Charset.forName(charSet));

			// Cut to maxLength bytes and re-encode as unicode
			if(urlBytes.length >= maxLength) {
				String truncated = new String(urlBytes, 0, maxLength, Charset.forName("unicode"));
				urlBytes = truncated.getBytes(Charset.forName("unicode"));
			}

			return urlBytes;
		}

		public static int getNavigationBarHeight(Activity activity) {
			int result = 0;
			int resourceId;
			try {
				// Reads the system dimension resource; an id of 0 means none was found and the
				// result stays 0.
				resourceId =
						activity.getResources().getIdentifier("navigation_bar_height", "dimen",
						                                      "android");
				if(resourceId > 0) {
					result = activity.getResources().getDimensionPixelSize(resourceId);
				}
			} catch(Resources.NotFoundException e) {
				// On NotFoundException the height is measured from display metrics instead.
				result = AppUtils.getSoftKeysHeight(activity);
			}
			return result;
		}

		public static int getStatusBarHeight(Context context) {
			int result = 0;
			int resourceId =
					context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = context.getResources().getDimensionPixelSize(resourceId);
			}
			return result;
		}

		public static String localizeDigits(Context context, String text) {
			StringBuilder result = new StringBuilder();
			Resources resources = context.getResources();

			for(int k = 0; k < text.length(); k++) {
				char ch = text.charAt(k);
				// Character.getNumericValue also maps non-ASCII digits, and the bounds check keeps
				// the index inside digitLabels; e.g. "12" becomes digitLabels[1] followed by
				// digitLabels[2].
				if(Character.isDigit(ch) && Character.getNumericValue(ch) > -1 &&
					Character.getNumericValue(ch) < BluetoothConstants.digitLabels.length) {
					result.append(resources.getString(
						BluetoothConstants.digitLabels[Character.getNumericValue(ch)]));
				} else {
					result.append(ch);
				}
			}

			return result.toString();
		}

		public static void setVisibilityCompat(View view, boolean condition) {
			// View.VISIBLE and View.INVISIBLE are passed as importance modes; their values 0 and 4
			// equal IMPORTANT_FOR_ACCESSIBILITY_AUTO and
			// IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, so false hides the view and its
			// descendants from accessibility services.
			ViewCompat.setImportantForAccessibility(view, (condition) ? View.VISIBLE : View.INVISIBLE);
		}

		public static boolean isViewNarrowerThanScreen(Activity activity, View view) {
			if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					DisplayMetrics metrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
					int realWidth = metrics.widthPixels;

					// True only when the view has a positive width that is less than the full
					// display width.
					if(view.getWidth() > 0 && realWidth > view.getWidth()) {
						return true;
					}
				} catch(Exception e) {
					Logger.getInstance().logInfo(1, e.toString());
				}
			}
			return false;
		}

		public static boolean hasNavigationBar(Context context) {
			boolean hasNavBar = false;
			try {
				// Reads a system boolean resource; if it is absent or any exception is thrown, the
				// result is false.
				int resourceId = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
				if(resourceId > 0 && context.getResources().getBoolean(resourceId)) {
					hasNavBar = true;
				}
			} catch (Exception e) {
			}

			return hasNavBar;
		}
}
