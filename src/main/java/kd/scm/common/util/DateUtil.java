/*
 * Formats a date with a pattern, building a new SimpleDateFormat on every call.
 */
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

	public static String date2str(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
