package kd.drp.mdr.common.matetype;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 按名称存取数据的传输对象。
 */
public interface Dto extends Map<String, Object> {

	/**
	 * 取数值；没有值时为 null。
	 */
	BigDecimal getAsBigDecimal(String key);
}
