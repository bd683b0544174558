package cn.brarilin.components.beans;

/**
 * One line of a record's preview in the lists: the row it shows, its display template and
 * whether it is shown.
 */
public class ListViewItem {
	String name;
	String format;
	boolean visible = false;

	public ListViewItem() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
