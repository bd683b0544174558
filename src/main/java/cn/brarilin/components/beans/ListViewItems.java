/*
 * Holds a list of view items plus a seq flag that starts true; JsonFactory sets it from
 * "views"."seq".
 */
package cn.brarilin.components.beans;

import java.util.ArrayList;

public class ListViewItems extends ArrayList<ListViewItem> {

	private static final long serialVersionUID = 8841415465073231192L;

	boolean seq = true;

	public boolean isSeq() {
		return seq;
	}

	public void setSeq(boolean seq) {
		this.seq = seq;
	}

}
