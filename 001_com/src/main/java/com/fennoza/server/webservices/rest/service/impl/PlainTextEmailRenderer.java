/*
 * Jericho renderer for turning HTML email into plain text. Link targets are written as <url>, and
 * javascript: links get no URL.
 */
package com.fennoza.server.webservices.rest.service.impl;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.StartTag;

public class PlainTextEmailRenderer extends Renderer {
  public PlainTextEmailRenderer(Segment segment) {
    super(segment);
  }

  @Override
  public String renderHyperlinkURL(StartTag startTag) {
    String href = startTag.getAttributeValue("href");
    // Returning null leaves no URL in the text for this link.
    if (href == null || href.startsWith("javascript:")) return null;
    return "<" + href + '>';
  }
}
