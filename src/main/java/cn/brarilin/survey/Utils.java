package cn.brarilin.survey;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	public static final String UTF8 = "utf-8";

	public static class Arrays<E> {
		/**
		 * A null item throws NullPointerException because equals is called on it; null list
		 * elements simply never match.
		 */
		public boolean inArray(List<E> list, E item) {
			for (E e : list) {
				if (item.equals(e)) {
					return true;
				}
			}
			return false;
		}

		public boolean inArray(E items[], E item) {
			for (E e : items) {
				if (item.equals(e)) {
					return true;
				}
			}
			return false;
		}
	}

	public static String join(List<String> s, String delimiter) {
		return join(s, delimiter, true);
	}

	/**
	 * With skipEmpty, null and blank entries are dropped and the kept ones are trimmed before
	 * joining.
	 */
	public static String join(List<String> s, String delimiter, boolean skipEmpty) {
		// 去除空字符串
		if (skipEmpty) {
			List<String> list = new ArrayList<String>();
			for (String str : s) {
				str = trim_empty(str);
				if (TextUtils.isEmpty(str)) {
					continue;
				}
				list.add(str);
			}
			s = list;
		}

		// An empty list, or one with every entry filtered out, yields the empty string.
		int len = s.size();
		if (len == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len - 1; i++) {
			String str = s.get(i);
			str = trim_empty(str);
			if (TextUtils.isEmpty(str)) {
				continue;
			}
			sb.append(str);
			sb.append(delimiter);
		}
		// The last entry is appended as it is, with no trimming and no delimiter after it.
		String str = s.get(len - 1);
		if (!TextUtils.isEmpty(str)) {
			sb.append(str);
		}
		return sb.toString();
	}

	public static String join(String[] s, String delimiter, boolean skipEmpty) {
		// The fully qualified name is needed because the nested Arrays class shadows
		// java.util.Arrays here.
		return join(java.util.Arrays.asList(s), delimiter, skipEmpty);
	}

	public static String join(String[] s, String delimiter) {
		return join(s, delimiter, true);
	}

	public static String trim_empty(String str) {
		// Never returns null: null or empty input becomes the empty string.
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		str = str.trim();
		return str;
	}

	/**
	 * 格式化字节为MB,GB......
	 */
	public static String formatBytes(long b) {
		if (b < 1024) {
			return String.format(Locale.getDefault(), "%d bytes", b);
		}
		// Units step by 1024. Example: 1536 gives k = 1.5, printed as "1.5 KB" because toFixed
		// drops trailing zeros.
		double k = ((double) b) / 1024.0;
		if (k < 1024) {
			return String.format(Locale.getDefault(), "%s KB", toFixed(k, 2));
		}
		double m = k / 1024.0;
		if (m < 1024) {
			return String.format(Locale.getDefault(), "%s MB", toFixed(m, 2));
		}
		double g = m / 1024.0;
		if (g < 1024) {
			return String.format(Locale.getDefault(), "%s GB", toFixed(g, 2));
		}
		double tb = g / 1024.0;

		return String.format(Locale.getDefault(), "%s TB", toFixed(tb, 2));
	}

	/**
	 * 将小数点计量单位格式化为 几度多少分多少秒。
	 *
	 * @param degree
	 * @param digits
	 */
	public static String DegreeToDFM(double degree, int digits) {
		// The int casts truncate instead of rounding. Example: 10.5 gives degree 10, remainder
		// 0.5, minute 30 and second 0, so the result is "10°30′0.0″".
		int i_degree = (int) degree;
		double degree_r = degree - i_degree;
		int i_min = (int) (degree_r * 60);
		double degree_r_min = (degree_r * 60) - i_min;
		double sec = degree_r_min * 60;
		return String.format(Locale.getDefault(), "%d°%d′%s″", i_degree, i_min,
				toFixed(sec, digits));
	}

	public static String DegreeToDFM(double degree) {
		return DegreeToDFM(degree, 4);
	}

	public static String[] DegreeToDFMArray(double degree) {
		int i_degree = (int) degree;
		double degree_r = degree - i_degree;
		int i_min = (int) (degree_r * 60);
		double degree_r_min = (degree_r * 60) - i_min;
		double sec = degree_r_min * 60;
		// Same split as DegreeToDFM, but returned as separate strings with seconds cut to four
		// decimals.
		return new String[] { String.valueOf(i_degree), String.valueOf(i_min),
				toFixed(sec, 4) };
	}

	public static Double DFMArrayToDegree(String[] dms) {
		// Exactly three parts are required; any part that fails to parse comes back as null and
		// makes DFMToDegree return null.
		if (dms.length != 3)
			return null;
		Integer degree = toInteger(dms[0], null);
		Integer min = toInteger(dms[1], null);
		Double sec = toDouble(dms[2], null);
		return DFMToDegree(degree, min, sec);
	}

	/**
	 * 将度、分、秒转换为小数点计量
	 */
	public static Double DFMToDegree(Integer degree, Integer min, Double sec) {
		if (degree == null || min == null || sec == null)
			return null;
		// Example: 10, 30 and 45.0 give 10 + 0.5 + 0.0125 = 10.5125.
		return degree + min / 60.0 + sec / 3600;
	}

	/**
	 * 将带°′″符号的字符串转换回小数点计量
	 *
	 * @param dms
	 */
	public static Double DFMToDegree(String dms) {
		// 去除特殊字符串，采用分组法取值
		Pattern pattern = Pattern
				.compile("(\\d+)[\\W]+(\\d+)[\\W]+([\\d\\.]+)[\\W]?");
		// The pattern takes three number groups separated by non-word characters such as ° and ′.
		// For "10°30′45.5″" the groups are 10, 30 and 45.5.
		Matcher matcher = pattern.matcher(dms);
		boolean isOK = false;
		while (matcher.find()) {
			if (matcher.groupCount() == 3) {
				isOK = true;
			}
			break;
		}

		if (isOK == false) {
			return null;
		}
		// 转成数学计算方式
		return DFMToDegree(toInteger(matcher.group(1), null),
				toInteger(matcher.group(2), null), toDouble(matcher.group(3), null));
	}

	/**
	 * 格式化修改时间：当天的只显示时间，当月的显示日期，其他显示带年份的日期
	 *
	 * @param time
	 */
	public static String formatAutoDate(Context context, long time) {
		// Both calendars use the default time zone, so "today" and "this month" follow the local
		// date.
		Calendar calendar = Calendar.getInstance();
		Calendar days = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		days.setTimeInMillis(time);
		if ((days.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
				&& (days.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
				&& (days.get(Calendar.DAY_OF_MONTH) == calendar
				.get(Calendar.DAY_OF_MONTH))) {
			return DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
		} else if ((days.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
				&& (days.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))) {
			return DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		} else {
			return DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
							| DateUtils.FORMAT_ABBREV_ALL);
		}
	}

	/**
	 * 格式化gps变量值，替换{lat}、{long}等报文
	 */
	public static String formatGPSValue(String fmt, String longitude,
										String latitude, String alt, String range) {
		// replaceAll treats '$' and '\' in the replacement text as group references and escapes.
		// An empty coordinate is replaced by range.
		fmt = fmt.replaceAll("\\{long\\}", !TextUtils.isEmpty(longitude) ? longitude
				: range);
		fmt = fmt.replaceAll("\\{lat\\}",
				!TextUtils.isEmpty(latitude) ? latitude : range);
		fmt = fmt.replaceAll("\\{alt\\}", !TextUtils.isEmpty(alt) ? alt
				: range);
		return fmt;
	}

	// 格式化时间
	public static String formatDatetime(Date d) {
		// A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		// Locale.US keeps the digits ASCII, and the default time zone applies.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		return sdf.format(d);
	}

	// 格式化日期
	public static String formatDate(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return sdf.format(d);
	}

	/**
	 * 格式化小数点
	 */
	public static String toFixed(double d, int decimals) {
		// 为整数
		if (decimals == 0) {
			// The long cast truncates toward zero: 2.9 gives "2" and -2.9 gives "-2".
			return String.valueOf((long) d);
		}
		// Decimals outside 1 to 8, NaN and infinities pass through unchanged. Example: 1.239 with
		// 2 gives 1.23. String.valueOf drops trailing zeros, so 1.5 stays "1.5", not "1.50".
		if (decimals > 0 && decimals <= 8 && !Double.isNaN(d) && !Double.isInfinite(d)) {
			// Truncates the decimal the double stands for, so 0.29 stays 0.29.
			d = BigDecimal.valueOf(d).setScale(decimals, RoundingMode.DOWN).doubleValue();
		}
		return String.valueOf(d);
	}

	/**
	 * A float (a track distance) is truncated as the decimal it stands for too: 1.15f gives "1.15".
	 */
	public static String toFixed(float f, int decimals) {
		// Widening 1.15f directly would give 1.1499999761..., which truncates to 1.14; going
		// through Float.toString avoids that.
		return toFixed(Double.parseDouble(Float.toString(f)), decimals);
	}

	public static Float toFloat(String str, Float def) {
		if (TextUtils.isEmpty(str)) {
			// Null, empty or unparsable input returns def, which may itself be null.
			return def;
		}
		try {
			return Float.parseFloat(str);
		} catch (Exception e) {
			return def;
		}
	}

	public static Double toDouble(String str, Double def) {
		if (TextUtils.isEmpty(str)) {
			return def;
		}
		try {
			// parseDouble ignores surrounding whitespace and accepts forms such as "1e3".
			return Double.parseDouble(str);
		} catch (Exception e) {
			return def;
		}
	}

	public static Integer toInteger(String str, Integer def) {
		if (TextUtils.isEmpty(str)) {
			return def;
		}
		try {
			// parseInt accepts no decimal point or surrounding spaces, so "3.0" or " 3" yields
			// def.
			return Integer.parseInt(str);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 拆分字符串成列表
	 */
	public static ArrayList<String> split(String str, String delimiter) {
		ArrayList<String> arr = new ArrayList<String>();
		if (TextUtils.isEmpty(str)) {
			return arr;
		}

		// Each character of delimiter is a separator, and empty tokens are skipped: "a,,b" split
		// on "," gives [a, b].
		StringTokenizer stringTokenizer = new StringTokenizer(str, delimiter);
		while (stringTokenizer.hasMoreTokens()) {
			arr.add(stringTokenizer.nextToken());
		}
		return arr;
	}
}
