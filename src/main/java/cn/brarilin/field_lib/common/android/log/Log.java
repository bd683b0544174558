package cn.brarilin.field_lib.common.android.log;

/**
 * Static wrapper over android.util.Log. Each call returns the platform result, or -1 when printing
 * is off or the content is null.
 */
public final class Log {

	private Log() {

	}

	/**
	 * Setting this to false silences every method here, and each one then returns -1.
	 */
	public static boolean isPrint = true;
	/**
	 * 定义TAG
	 */
	private static String defaultTag = "Log";

	/**
	 * 设置默认的TAG
	 */
	public static void setTag(String tag) {
		defaultTag = tag;
	}

	/**
	 * Uses the default tag set through setTag, which is "Log" until changed.
	 */
	public static int i(Object content) {
		if (isPrint && content != null) {
			return android.util.Log.i(defaultTag, content.toString());
		} else {
			return -1;
		}
	}

	public static int i(String contents) {
		if (isPrint && contents != null) {
			return android.util.Log.i(defaultTag, contents);
		} else {
			return -1;
		}
	}

	/**
	 * VERBOSE（按INFO级别输出）
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 */
	public static int v(String tag, String contents) {
		if (isPrint && contents != null) {
			// Verbose output is sent at INFO level, so it shows under an INFO filter.
			return android.util.Log.i(tag, contents);
		} else {
			return -1;
		}
	}

	/**
	 * DEBUG（按INFO级别输出）
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 */
	public static int d(String tag, String contents) {
		if (isPrint && contents != null) {
			// Debug output is also sent at INFO level.
			return android.util.Log.i(tag, contents);
		} else {
			return -1;
		}
	}

	/**
	 * INFO
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 */
	public static int i(String tag, String contents) {
		if (isPrint && contents != null) {
			return android.util.Log.i(tag, contents);
		} else {
			return -1;
		}
	}

	/**
	 * WARN
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 */
	public static int w(String tag, String contents) {
		if (isPrint && contents != null) {
			return android.util.Log.w(tag, contents);
		} else {
			return -1;
		}
	}

	/**
	 * ERROR
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 */
	public static int e(String tag, String contents) {
		if (isPrint && contents != null) {
			return android.util.Log.e(tag, contents);
		} else {
			return -1;
		}
	}

	/**
	 * VERBOSE（按INFO级别输出）
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出数组内容
	 */
	public static int v(String tag, Object... contents) {
		if (isPrint) {
			// Varargs forms skip the null check on contents; null items are dropped while the
			// message is built.
			return android.util.Log.i(tag, getLogMessage(contents));
		} else {
			return -1;
		}
	}

	/**
	 * DEBUG（按INFO级别输出）
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出数组内容
	 */
	public static int d(String tag, Object... contents) {
		if (isPrint) {
			return android.util.Log.i(tag, getLogMessage(contents));
		} else {
			return -1;
		}
	}

	/**
	 * INFO
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出数组内容
	 */
	public static int i(String tag, Object... contents) {
		if (isPrint) {
			return android.util.Log.i(tag, getLogMessage(contents));
		} else {
			return -1;
		}
	}

	/**
	 * WARN
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出数组内容
	 */
	public static int w(String tag, Object... contents) {
		if (isPrint) {
			return android.util.Log.w(tag, getLogMessage(contents));
		} else {
			return -1;
		}
	}

	/**
	 * ERROR
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出数组内容
	 */
	public static int e(String tag, Object... contents) {
		if (isPrint) {
			return android.util.Log.e(tag, getLogMessage(contents));
		} else {
			return -1;
		}
	}

	/**
	 * 将非空内容拼接为一条消息，每项后接 ", "
	 */
	private static String getLogMessage(Object... contents) {
		// An empty or null argument list yields an empty message rather than null.
		String message = "";
		if (contents != null && contents.length > 0) {
			StringBuilder builder = new StringBuilder();

			for (Object object : contents) {
				if (object != null) {
					builder.append(object.toString());
					// The separator also follows the last item, so ("a", 1) gives "a, 1, ".
					builder.append(", ");
				}

			}

			message = builder.toString();
		}

		return message;
	}

	/**
	 * VERBOSE
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 * @param throwable
	 *            异常
	 */
	public static int v(String tag, String contents, Throwable throwable) {
		if (isPrint && contents != null) {
			// The overloads that take a Throwable keep their own level and do not fold into INFO.
			return android.util.Log.v(tag, contents, throwable);
		} else {
			return -1;
		}
	}

	/**
	 * DEBUG
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 * @param throwable
	 *            异常
	 */
	public static int d(String tag, String contents, Throwable throwable) {
		if (isPrint && contents != null) {
			return android.util.Log.d(tag, contents, throwable);
		} else {
			return -1;
		}
	}

	/**
	 * INFO
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 * @param throwable
	 *            异常
	 */
	public static int i(String tag, String contents, Throwable throwable) {
		if (isPrint && contents != null) {
			return android.util.Log.i(tag, contents, throwable);
		} else {
			return -1;
		}
	}

	/**
	 * WARN
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 * @param throwable
	 *            异常
	 */
	public static int w(String tag, String contents, Throwable throwable) {
		if (isPrint && contents != null) {
			return android.util.Log.w(tag, contents, throwable);
		} else {
			return -1;
		}
	}

	/**
	 * ERROR
	 *
	 * @param tag
	 *            自定义TAG
	 * @param contents
	 *            输出内容
	 * @param throwable
	 *            异常
	 */
	public static int e(String tag, String contents, Throwable throwable) {
		if (isPrint && contents != null) {
			return android.util.Log.e(tag, contents, throwable);
		} else {
			return -1;
		}
	}

	/**
	 * VERBOSE
	 *
	 * @param object
	 *            以其类名为tag
	 * @param contents
	 *            输出内容
	 */
	public static int v(Object object, String contents) {
		if (isPrint) {
			// The tag is the simple class name of the object, so a null object throws
			// NullPointerException. Contents is not checked for null here.
			return android.util.Log.v(object.getClass().getSimpleName(), contents);
		} else {
			return -1;
		}
	}

	/**
	 * DEBUG
	 *
	 * @param object
	 *            以其类名为tag
	 * @param contents
	 *            输出内容
	 */
	public static int d(Object object, String contents) {
		if (isPrint) {
			return android.util.Log.d(object.getClass().getSimpleName(), contents);
		} else {
			return -1;
		}
	}

	/**
	 * INFO
	 *
	 * @param object
	 *            以其类名为tag
	 * @param contents
	 *            输出内容
	 */
	public static int i(Object object, String contents) {

		if (isPrint) {

			return android.util.Log.i(object.getClass().getSimpleName(), contents);
		} else {
			return -1;
		}
	}

	/**
	 * WARN
	 *
	 * @param object
	 *            以其类名为tag
	 * @param contents
	 *            输出内容
	 */
	public static int w(Object object, String contents) {
		if (isPrint) {
			return android.util.Log.w(object.getClass().getSimpleName(), contents);
		} else {
			return -1;
		}
	}

	/**
	 * ERROR
	 *
	 * @param object
	 *            以其类名为tag
	 * @param contents
	 *            输出内容
	 */
	public static int e(Object object, String contents) {
		if (isPrint) {
			return android.util.Log.e(object.getClass().getSimpleName(), contents);
		} else {
			return -1;
		}
	}

}
