package cn.brarilin.components.beans;

import java.util.ArrayList;

/**
 * One page of a form: a caption, remarks and its rows in template order.
 */
public class Sheet {
	String caption;
	String remarks;
	ArrayList<Row> rows = new ArrayList<>();

	public Sheet() {
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public ArrayList<Row> getRows() {
		return rows;
	}

	/**
	 * Finds a row by its name (every caller passes a row name, the key its value is saved
	 * under). Returns the first match, or null.
	 */
	public Row getRow(String name) {
		if (name == null)
			return null;
		for (Row _row : rows) {
			if (name.equals(_row.getName()))
				return _row;
		}
		return null;
	}

	/**
	 * The template has no sheet-level flag: a sheet is required when any of its rows is.
	 */
	public boolean isRequired() {
		return getRequiredRow() != null;
	}

	/**
	 * The first required row, or null when none is.
	 */
	public Row getRequiredRow() {
		for (Row _row : rows) {
			if (_row.isRequired())
				return _row;
		}
		return null;
	}

}
