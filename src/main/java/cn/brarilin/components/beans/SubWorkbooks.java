package cn.brarilin.components.beans;

import java.util.ArrayList;

/**
 * The sub-workbooks of a workbook in template order.
 */
public class SubWorkbooks extends ArrayList<SubWorkbook> {

	private static final long serialVersionUID = -2370962468402915736L;

	public SubWorkbooks() {
	}

}
