package cn.brarilin.components.beans;

/**
 * The top-level template of a dataset: a SubWorkbook plus its author, date, the name of its GPS
 * row and its sub-workbooks.
 */
public class Workbook extends SubWorkbook {
	String author;
	String cdate;
	/**
	 * The name of the row holding the record's location.
	 */
	String gps;
	SubWorkbooks subworkbooks = new SubWorkbooks();

	public Workbook() {
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCdate(String cdate) {
		this.cdate = cdate;
	}

	public String getGps() {
		return gps;
	}

	public void setGps(String gps) {
		this.gps = gps;
	}

	/**
	 * Never null; empty when the template has no sub-workbooks.
	 */
	public SubWorkbooks getSubworkbooks() {
		return subworkbooks;
	}

}
