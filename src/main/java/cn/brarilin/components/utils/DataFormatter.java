/*
 * Fills a template string from a map: each {key} or {key|filter|param|...} placeholder is replaced
 * by the map's value, optionally passed through a named Filter. The constructor registers the
 * three built-in filters in a map keyed by their getName value, and format finds a filter there by
 * its lowercased name. The template must be set with setFormat before format is called, or format
 * returns null.
 */
package cn.brarilin.components.utils;

import cn.brarilin.survey.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataFormatter {
	public interface Filter {

		String filter(Object value, String[] params) throws Exception;

		String getName();
	}

	/**
	 * Chooses between two given strings: {k|?|Yes|No} gives Yes for 1, on, yes or true (case
	 * ignored) and No for anything else. With other than two parameters the value is returned
	 * unchanged.
	 */
	public static class tf_filter implements Filter {

		@Override
		public String filter(Object value, String[] params) throws Exception {
			String v = value.toString();
			if (params.length != 2)
				return v;
			if ("1".equals(v) || "on".equalsIgnoreCase(v)
					|| "yes".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v))
				return params[0];
			return params[1];
		}

		@Override
		public String getName() {
			return "?";
		}

	}

	public static class dfm_filter implements Filter {

		@Override
		public String filter(Object value, String[] params) throws Exception {
			Double v = Utils.toDouble(value.toString(), null);
			if (v == null)
				return null;
			return Utils.DegreeToDFM(v);
		}

		@Override
		public String getName() {
			return "dfm";
		}

	}

	public static class tofixed_filter implements Filter {

		@Override
		public String filter(Object value, String[] params) throws Exception {
			Double v = Utils.toDouble(value.toString(), null);
			if (v == null)
				return null;
			// With no parameter the value is rounded to whole units; a parameter that is not an
			// integer or lies outside 0 to 10 throws, which aborts the whole format call.
			int digits = 0;
			Integer parsed = null;
			if (params.length > 0) {
				parsed = Utils.toInteger(params[0], null);
				if (parsed == null) {
					throw new Exception("Invalid radix");
				}
				digits = parsed;
				if (digits < 0 || digits > 10) {
					throw new Exception("Invalid radix");
				}
			}
			return Utils.toFixed(v, digits);
		}

		@Override
		public String getName() {
			return "tofixed";
		}

	}

	private String format;
	private Map<String, Filter> filters = new HashMap<>();

	public DataFormatter() {
		register(new dfm_filter());
		register(new tofixed_filter());
		register(new tf_filter());
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * A filter with an empty name is ignored, and registering a second filter under an existing
	 * name replaces the first.
	 */
	public void register(Filter filter) {
		String name = filter.getName();
		if (name.length() == 0)
			return;
		filters.put(name, filter);
	}

	public String format(Map<String, Object> data) throws Exception {
		if (format == null)
			return null;
		// Matches an opening brace followed by at least one character, none of them a closing
		// brace, and then the closing brace, so {} is never a placeholder.
		Pattern p = Pattern.compile("\\{[^\\}]+\\}");
		Matcher m = p.matcher(format);
		String res = format;
		while (m.find()) {
			String g = m.group();
			if (g.length() < 2)
				continue;
			// Splitting "{ v | tofixed | 2 }" gives " v ", " tofixed " and " 2 "; the key and
			// filter name are trimmed below, but the parameters are passed on untrimmed.
			String[] v = g.substring(1, g.length() - 1).split("\\|");
			if (v.length == 0)
				continue;
			String key = v[0].trim();
			// A key absent from the map removes the placeholder, while a key mapped to null is
			// written as an empty string.
			if (!data.containsKey(key)) {
				res = res.replace(g, "");
				continue;
			}
			Object value = data.get(key);
			if (value == null)
				value = "";
			if (v.length == 1) {
				res = res.replace(g, value.toString());
				continue;
			}
			String filter = v[1].trim().toLowerCase();
			if (!filters.containsKey(filter)) {
				throw new Exception("Invalid filter: " + filter);
			}
			// the parts after the filter name are the filter's parameters
			String[] params = new String[v.length - 2];
			System.arraycopy(v, 2, params, 0, params.length);
			// String.replace swaps every copy of the same placeholder text at once, so later
			// matches of identical text find nothing left to replace. A filter that gives null
			// (dfm or tofixed on a value that is no number) leaves the value as it is.
			String filtered = filters.get(filter).filter(value, params);
			res = res.replace(g, filtered == null ? value.toString() : filtered);
		}
		return res;
	}
}
