package cn.brarilin.components.beans;

/**
 * One field of a sheet, as read from the template. The classes in the rows package add the
 * settings of each kind, and RowControlManager picks the control by that class.
 */
public class Row {
	/**
	 * From the template key "analysis"; "1" and "2" mark the linked species rows.
	 */
	String tag;
	/**
	 * The key the field's value is saved under in a record.
	 */
	String name;
	String title;
	/**
	 * The default value or auto spec, read by each control in its own syntax.
	 */
	String value;
	String remarks;
	/**
	 * The display template of the list preview.
	 */
	String format;
	boolean required = false;
	boolean readOnly = false;

	public Row() {
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

}
