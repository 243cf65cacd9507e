/*
 * Draws a bar chart of order amounts over the last six months for the parent view's customer, with
 * one series per category. bindData queries the customer's dpa_purorder entries month by month and
 * sums qty*price per category id. That id is the last element of ItemClassUtil.queryClassList, and
 * each one is added to parentItemIdSet. initData calls bindData first and then reads that set, so
 * the order matters. It builds one series per id, named from mdr_item_class, with each month's sum
 * placed at that month's axis position. The set is only ever added to, so ids from earlier calls
 * on the same instance stay in it.
 */
package kd.drp.dpa.formplugin.widget;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.itemclass.ItemClassUtil;
import kd.drp.mdr.common.util.DateUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;

/**
 *         
 *         描述： 销售订货额趋势插件
 */
public class OrderVolumeTrend extends MdrFormPlugin {
	/**
	 * Category ids collected by bindData for this plug-in's customer; initData draws one series for
	 * every id in it.
	 */
	private Set<Long> parentItemIdSet = new HashSet<Long>();

	/**
	 * 分组数据条形图颜色
	 */
	private static String[] strColor = new String[] { "#F8CC57", "#F2ED57", "#F4FA57", };

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	public void customEvent(CustomEventArgs e) {
		if (e.getKey().equals("refreshFromGridContainer")) {
			this.initData();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		initData();
	}

	/**
	 * 图表初始化
	 */
	public void initData() {
		// The chart is built on each call to initData, on first creation and on every refresh
		// event.
		CustomChart chart = this.getControl("chart");
		chart.setName(new LocaleString(ResManager.loadKDString("近6月订货额趋势", "OrderVolumeTrend_0", "drp-dpa-formplugin",
				new Object[0])));
		// 是否显示图例
		chart.setShowLegend(true);
		// 图例位置
		chart.setLegendAlign(XAlign.right, YAlign.top);
		// 是否显示标题
		chart.setShowTitle(false);

		DynamicObject customer = (DynamicObject) this.getView().getParentView().getModel().getValue("customer");
		// 传递参数为月数
		int nums = 6;
		// With no customer on the parent view no month is drawn. The result is keyed by month number
		// as text, from the oldest month to the current one.
		LinkedHashMap<String, Map<Long, BigDecimal>> datas = customer == null ? new LinkedHashMap<>() : bindData(customer.getPkValue(), nums);

		Axis x = chart.createXAxis("", AxisType.category);
		chart.createYAxis("(元)", AxisType.value);
		// Axis labels follow the months in time order: the months 9 to 2 come out as
		// "9","10","11","12","1","2".
		String[] months = datas.keySet().toArray(new String[datas.keySet().size()]);

		// 初始化柱组
		int colorNum = 0;
		// Colours are picked by the series' position in the loop: with three colours, the fourth
		// category (colorNum 3) gets strColor[0] again.
		for (Long parentId : parentItemIdSet) {
			QFilter filter = new QFilter("id", "=", parentId);
			// The category name comes from mdr_item_class and becomes the series label in the
			// legend.
			DynamicObject itemClass = QueryServiceHelper.queryOne("mdr_item_class", "name,id", filter.toArray());
			BarSeries bar = chart.createBarSeries((String) itemClass.get("name"));
			// 分类多于颜色数时循环使用颜色
			bar.setItemColor(strColor[colorNum % strColor.length]);
			// The array has one slot per month, in the same order as months; a month with no
			// amount for this category keeps a null slot.
			Number[] numbersData = new Number[months.length];
			int index = 0;
			for (Map<Long, BigDecimal> monthAmounts : datas.values()) {
				BigDecimal value = monthAmounts.get(parentId);
				if (value != null) {
					numbersData[index] = value;
					// The same array is passed again each time a slot is filled, so the series
					// ends up holding every filled month. A category with no amount in any month
					// never gets data.
					bar.setData(numbersData);
				}
				// The index advances for every month, filled or not, which keeps each slot under
				// its own axis label.
				index++;
			}
			colorNum++;
		}

		x.setCategorys(months);

		// 是否显示悬停条
		chart.setShowTooltip(true);

	}

	/**
	 * 查询并绑定图表数据
	 * 
	 * @param ownerId
	 *            客户主键ID
	 * @param nums
	 *            显示月数
	 * @return 月份到各一级分类订货额的映射
	 */
	public LinkedHashMap<String, Map<Long, BigDecimal>> bindData(Object ownerId, final int nums) {
		LinkedHashMap<String, Map<Long, BigDecimal>> map = new LinkedHashMap<>();
		Map<Long, BigDecimal> mapItemData = new HashMap<>();
		Calendar cal = Calendar.getInstance();
		// Counting i down from nums-1 to 0 inserts the oldest month first into the LinkedHashMap.
		// With nums 6, i runs 5,4,3,2,1,0, and the current month comes last.
		for (int i = nums - 1; i >= 0; i--) {
			// 当前月份向前推 i 个月的月初与月末
			Date begin = DateUtil.getFirstDayOfMonth(DateUtil.getDayFirst(DateUtil.getBeforeMonth(i)));
			Date end = DateUtil.getLastDayOfMonth(DateUtil.getDayFirst(DateUtil.getBeforeMonth(i)));
			cal.setTime(begin);
			// 获取时间段月份
			int month = cal.get(Calendar.MONTH) + 1;
			DateUtil.getNowMonth();

			// Matches entries of this customer that have an item and a createTime between the
			// first and the last day of the month, both ends included.
			QFilter qFilters = new QFilter("customer", "=", ownerId);
			qFilters.and(QFilter.isNotNull("itementry.item"));
			qFilters.and("createTime", ">=", begin);
			qFilters.and("createTime", "<=", end);

			DataSet itemData = QueryServiceHelper.queryDataSet("QueryServiceHelper." + "dpa_purorder", "dpa_purorder",
					"itementry.item,itementry.item.id,itementry.qty,itementry.price,itementry.item.itemclass.name",
					qFilters.toArray(), null);

			Iterator<Row> dataIterator = itemData.iterator();
			Map<Long, BigDecimal> parentItemData = new HashMap<>();
			while (dataIterator.hasNext()) {
				Row row = dataIterator.next();
				long itemId = (long) row.get("itementry.item.id");
				// itemid的数量
				BigDecimal itemIdQty = (BigDecimal) row.get("itementry.qty");
				// itemid的价格
				BigDecimal itemidPrice = (BigDecimal) row.get("itementry.price");

				// 查询物料分类ID路径
		        List<Object> list = ItemClassUtil.queryClassList(itemId);
		        // The last element of the class path list is used as the category id that the
		        // amounts are grouped under.
		        long parentId = (long)  list.get(list.size() - 1);
				// itemid=数量*价格
				mapItemData.put(itemId, itemIdQty.multiply(itemidPrice));
				// Sums all lines of the month per category: a second line of 30 in the same
				// category turns 21.0 into 51.0.
				if (parentItemData.get(parentId) != null) {
					parentItemData.put(parentId, parentItemData.get(parentId).add(mapItemData.get(itemId)));
				} else {
					parentItemData.put(parentId, mapItemData.get(itemId));
				}
				// 产品一级分类
				parentItemIdSet.add(parentId);
				if (parentItemIdSet.size() == 0) {
					parentItemIdSet.clear();
				}
			}
			// The data set is closed before the next month's query opens a new one.
			itemData.close();
			// A month with no rows still gets an empty map, so it still appears as an axis label,
			// with no bars.
			map.put(month + "", parentItemData);
		}
		return map;

	}
}
