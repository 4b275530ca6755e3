/*
 * Holds one text overlay of a collage and converts it to and from a key-value map for saving. Font
 * size is in units of a 2400-unit design dimension, and createPaint scales it to the real drawing
 * size. toMap writes every field under a short key that applyMap reads back. applyMap changes only
 * fields whose key is present, so missing keys keep their current values.
 */
package com.dormerex.layout;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.dormerex.util.CollageUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class TextItem {
	public String text = "New Text";

	PointF center = new PointF(0.5f, 0.5f);
	double rotation = 0.0;

	public double alpha = 1.0;
	public int color = Color.WHITE;
	/**
	 * Example: with scaleFactor 800, the default size 300 becomes 300 × 800 / 2400 = 100 pixels of
	 * text.
	 */
	double fontSize = 300.0f;
	public Paint.Align align = Paint.Align.CENTER;

	double shadowX = 0.5;
	double shadowY = 0.5;
	double shadowBlur = 0.5;

	public boolean shadowsEnabled = true;

	public Paint createPaint(double scaleFactor) {
		Paint paint = new Paint();
		paint.setTypeface(Typeface.SANS_SERIF);
		// font size is relative to a 2400 unit design dimension
		paint.setTextSize((float) (fontSize * (1.0 * scaleFactor / 2400.0)));
		paint.setColor(this.color);
		// An alpha of 1.0 gives 255, and 0.5 gives 127 after truncation.
		paint.setAlpha((int) (alpha * 255));
		paint.setAntiAlias(true);
		paint.setTextAlign(this.align);
		return paint;
	}

	public TextItem copy() {
		TextItem copy = new TextItem();
		// text, center and rotation are left at their defaults
		copy.alpha = this.alpha;
		copy.color = this.color;
		copy.fontSize = this.fontSize;
		copy.align = this.align;
		copy.shadowX = this.shadowX;
		copy.shadowY = this.shadowY;
		copy.shadowBlur = this.shadowBlur;
		copy.shadowsEnabled = this.shadowsEnabled;
		return copy;
	}

	/**
	 * Each value is cast to a fixed type, so a number stored as an Integer where a Double is
	 * expected throws a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public void applyMap(Map map) {
		if (map.containsKey("tcon")) {
			this.text = (String) map.get("tcon");
		}
		if (map.containsKey("tcen")) {
			this.center = CollageUtils.pointFromMap((Map) map.get("tcen"));
		}
		if (map.containsKey("tr")) {
			this.rotation = (Double) map.get("tr");
		}
		if (map.containsKey("tfs")) {
			this.fontSize = (Double) map.get("tfs");
		}
		if (map.containsKey("to")) {
			this.alpha = (Double) map.get("to");
		}
		if (map.containsKey("tco")) {
			this.color = (Integer) map.get("tco");
		}
		// Unlike the other keys, tal is read without a key check, so a missing or unknown value
		// leaves the alignment unchanged.
		final String textAlignStr = (String) map.get("tal");
		if ("left".equals(textAlignStr)) {
			this.align = Paint.Align.LEFT;
		} else if ("center".equals(textAlignStr)) {
			this.align = Paint.Align.CENTER;
		} else if ("right".equals(textAlignStr)) {
			this.align = Paint.Align.RIGHT;
		}
		if (map.containsKey("tids")) {
			this.shadowsEnabled = (Boolean) map.get("tids");
		}
		if (map.containsKey("tsx")) {
			this.shadowX = (Double) map.get("tsx");
		}
		if (map.containsKey("tsy")) {
			this.shadowY = (Double) map.get("tsy");
		}
		if (map.containsKey("tsb")) {
			this.shadowBlur = (Double) map.get("tsb");
		}
	}

	public Map toMap() {
		// LinkedHashMap keeps the keys in insertion order, so the written map always lists them in
		// this order.
		LinkedHashMap<String, Object> textMap = new LinkedHashMap<String, Object>();
		textMap.put("tcon", this.text);
		textMap.put("tcen", CollageUtils.pointToMap(this.center));
		textMap.put("tr", this.rotation);
		textMap.put("tfs", this.fontSize);
		textMap.put("to", this.alpha);
		textMap.put("tco", this.color);
		// Only a null align reaches this default, since each of the three alignments is mapped
		// explicitly below.
		String textAlignStr = "left";
		if (this.align == Paint.Align.LEFT) {
			textAlignStr = "left";
		} else if (this.align == Paint.Align.CENTER) {
			textAlignStr = "center";
		} else if (this.align == Paint.Align.RIGHT) {
			textAlignStr = "right";
		}
		textMap.put("tal", textAlignStr);
		textMap.put("tids", this.shadowsEnabled);
		textMap.put("tsx", this.shadowX);
		textMap.put("tsy", this.shadowY);
		textMap.put("tsb", this.shadowBlur);
		return textMap;
	}
}
