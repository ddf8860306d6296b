/*
 * prepare must run before drawOnPath. It measures the text with the shared paint and stores the
 * wrapped lines and the line height; drawOnPath draws those lines one below another along the
 * path. Each call to prepare replaces the previous lines.
 */
package com.priravia.utils;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;

/**
 * Wraps a text into lines no wider than a given width, breaking at spaces where the line has one
 * and otherwise between any two characters, and draws the lines along a path.
 */
public class TextRect {
	private final TextPaint paint;
	private final Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
	private final List<String> lines = new ArrayList<String>();
	private int lineHeight;

	public TextRect(TextPaint paint) {
		this.paint = paint;
	}

	/**
	 * Lines that would go below maxHeight are dropped. Returns the height of the kept lines.
	 */
	public int prepare(String text, int maxWidth, int maxHeight) {
		lines.clear();
		paint.getFontMetricsInt(metrics);
		lineHeight = metrics.descent - metrics.ascent;
		int length = text.length();
		int start = skipSpaces(text, 0);
		// Stops when the next line would pass maxHeight: with lineHeight 20 and maxHeight 50, two
		// lines are kept because 3 × 20 exceeds 50.
		while(start < length && (lines.size() + 1) * lineHeight <= maxHeight) {
			// A character wider than maxWidth still takes a line of its own.
			int end = start + Math.max(1, paint.breakText(text, start, length, true, maxWidth, null));
			int next = end;
			int newline = text.indexOf('\n', start);
			// A newline inside the fitted span ends the line there and is skipped itself.
			if(newline >= 0 && newline < end) {
				end = newline;
				next = newline + 1;
			} else if(end < length && text.charAt(end) != ' ') {
				int space = text.lastIndexOf(' ', end - 1);
				if(space > start) {
					end = space;
					next = space;
				}
			}
			lines.add(text.substring(start, end).trim());
			start = skipSpaces(text, next);
		}
		return lines.size() * lineHeight;
	}

	/**
	 * Line i is drawn with its top at vOffset + i * line height from the path, hOffset along it.
	 */
	public void drawOnPath(Path path, Canvas canvas, float hOffset, float vOffset) {
		for(int i = 0; i < lines.size(); i++) {
			// ascent is negative, so subtracting it moves the baseline down far enough that the
			// line's top sits at the offset.
			canvas.drawTextOnPath(lines.get(i), path, hOffset, vOffset + i * lineHeight - metrics.ascent, paint);
		}
	}

	/**
	 * Skips only the space character; tabs and newlines are kept.
	 */
	private static int skipSpaces(String text, int index) {
		while(index < text.length() && text.charAt(index) == ' ') index++;
		return index;
	}
}
