/*
 * Holds one sub-workbook's media counts, texts, sheets and list views, all filled by
 * JsonFactory.read_SubWorkbook. The name starts as a random string, but a parsed template without
 * "name" replaces it with "". getRow searches across every sheet.
 */
package cn.brarilin.components.beans;

import cn.brarilin.field_lib.common.utils.RandomUtil;

public class SubWorkbook {
	int camera = 0;
	int movie = 0;
	String name = RandomUtil.getRandomNumbersAndLetters(8);// 随机生成8位工作簿ID
	String remarks;
	Sheets sheets = new Sheets();
	String title;
	ListViewItems views = new ListViewItems();
	int voice = 0;

	public SubWorkbook() {
	}

	public int getCamera() {
		return camera;
	}

	public int getMovie() {
		return movie;
	}

	public String getName() {
		return name;
	}

	public String getRemarks() {
		return remarks;
	}

	/**
	 * Sheets are searched in order and the first match wins, so a duplicate name in a later sheet
	 * is never returned. Returns null when no sheet has the name.
	 */
	public Row getRow(String name) {
		for (Sheet _sheet : sheets) {
			Row _row = _sheet.getRow(name);
			if (_row != null)
				return _row;
		}
		return null;
	}

	/**
	 * Delegates to ArrayList.get, so an index outside 0..size()-1 throws
	 * IndexOutOfBoundsException.
	 */
	public Sheet getSheet(int idx) {
		return sheets.get(idx);
	}

	public Sheets getSheets() {
		return sheets;
	}

	public String getTitle() {
		return title;
	}

	public ListViewItems getViews() {
		return views;
	}

	public int getVoice() {
		return voice;
	}

	public void setCamera(int camera) {
		this.camera = camera;
	}

	public void setMovie(int movie) {
		this.movie = movie;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * Replacing the list changes what getRow and getSheet search.
	 */
	public void setSheets(Sheets sheets) {
		this.sheets = sheets;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setViews(ListViewItems views) {
		this.views = views;
	}

	public void setVoice(int voice) {
		this.voice = voice;
	}

}
