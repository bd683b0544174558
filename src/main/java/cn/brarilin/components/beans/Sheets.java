/*
 * Holds an ordered list of Sheet objects, which SubWorkbook.getRow searches front to back.
 */
package cn.brarilin.components.beans;

import java.util.ArrayList;

public class Sheets extends ArrayList<Sheet> {

	private static final long serialVersionUID = 8587064178112380683L;

	public Sheets() {
	}

}
