package org.brarilio.tools.commons;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownToHtml {

	/** A whole HTML page (to be written as UTF-8) of the CommonMark text. */
	public static String convertToHtmlPage(String markdown) {
		// without a UTF-8 byte order mark, which would hide the first line's markup
		markdown = markdown.startsWith("\uFEFF") ? markdown.substring(1) : markdown;
		String body = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
		return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title></title>\n</head>\n<body>\n"
				+ body + "</body>\n</html>\n";
	}
}
