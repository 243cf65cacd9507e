/*
 * Writes chosen sale orders to a temporary CSV file, one quoted row per order loaded by key, and
 * hands the file to the bound view for download; I/O errors are rethrown unchecked.
 */
package kd.drp.mdr.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.WFXOrderType;

/**
 * 导出订单：选中的订单写成电子表格可打开的 CSV 文件，提供给用户下载。
 */
public class OrderExportUtil {

	private final IFormView view;

	private OrderExportUtil(IFormView view) {
		this.view = view;
	}

	public static OrderExportUtil create(IFormView view) {
		return new OrderExportUtil(view);
	}

	/**
	 * 每张订单一行：单据编号、客户、订单状态、订单金额、创建时间。
	 */
	public void export(Object[] pks, WFXOrderType type) {
		try {
			File file = File.createTempFile(type.name().toLowerCase() + "-", ".csv");
			try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
				// A UTF-8 byte order mark written first lets spreadsheet programs read the Chinese
				// header and names correctly.
				out.write('\ufeff');
				out.write(ResManager.loadKDString("单据编号,客户,订单状态,订单金额,创建时间", "OrderExportUtil_0", "drp-mdr-common") + "\r\n");
				for (Object pk : pks) {
					DynamicObject order = BusinessDataServiceHelper.loadSingle(pk, "bbc_saleorder");
					DynamicObject customer = order.getDynamicObject("customer");
					out.write(String.join(",", cell(order.get("billno")), cell(customer == null ? null : customer.get("name")), cell(order.get("orderstatus")),
							cell(order.get("totalorderamount")), cell(order.get("createtime"))) + "\r\n");
				}
			}
			// Runs after the try-with-resources block, so the file is flushed and closed before
			// the download starts.
			view.download(file.toURI().toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String cell(Object value) {
		// Null becomes an empty cell; other values are wrapped in quotes with inner quotes
		// doubled, e.g. a"b becomes "a""b", so commas inside a value stay in one cell.
		return value == null ? "" : "\"" + value.toString().replace("\"", "\"\"") + "\"";
	}
}
