package com.torbetix.greenlight.util.scanner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Converts the HTML of a finding's display text to Markdown, line by line: entities are decoded,
 * links become [text](href), br and block elements start new lines, and bold, italic and code get
 * their marks.
 */
public final class HTML2MD {

	private static final Set<String> BLOCK_TAGS = Set.of("p", "div", "ul", "ol", "li", "pre", "table", "tr",
			"h1", "h2", "h3", "h4", "h5", "h6", "blockquote");

	private final List<MDLine> lines = new ArrayList<>();
	private MDLine line = new MDLine("");

	private HTML2MD() {
	}

	public static String convert(String html, String charset) throws IOException {
		HTML2MD converter = new HTML2MD();
		converter.appendChildren(Jsoup.parse(new ByteArrayInputStream(html.getBytes(charset)), charset, "").body());
		converter.newLine();
		return converter.lines.stream().map(MDLine::getContent).collect(Collectors.joining("\n"));
	}

	private void newLine() {
		// Empty lines are not kept, so nested blocks do not leave gaps.
		if (!line.getContent().trim().isEmpty()) {
			lines.add(new MDLine(line.getContent().trim()));
		}
		line = new MDLine("");
	}

	private void appendChildren(Element element) {
		for (Node child : element.childNodes()) {
			if (child instanceof TextNode) {
				line.append(((TextNode) child).text());
			} else if (child instanceof Element) {
				appendElement((Element) child);
			}
		}
	}

	private void appendElement(Element element) {
		String tag = element.normalName();
		switch (tag) {
			case "br":
				newLine();
				return;
			case "a":
				line.append("[" + element.text() + "](" + element.attr("href") + ")");
				return;
			case "b":
			case "strong":
				appendMarked(element, "**");
				return;
			case "i":
			case "em":
				appendMarked(element, "_");
				return;
			case "code":
				appendMarked(element, "`");
				return;
			default:
				if (BLOCK_TAGS.contains(tag)) {
					newLine();
					if ("li".equals(tag)) {
						line.append("* ");
					}
					appendChildren(element);
					newLine();
				} else {
					appendChildren(element);
				}
		}
	}

	private void appendMarked(Element element, String mark) {
		line.append(mark);
		appendChildren(element);
		line.append(mark);
	}
}
