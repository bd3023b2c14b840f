/*
 * Static helpers for reading configuration XML through the W3C DOM. They cover a required
 * attribute that throws CryptoConfigException when it is missing, an optional attribute that
 * yields null, and direct child elements filtered by tag name.
 */
package com.tellafen.crypto.imp.config;

import com.tellafen.crypto.exception.CryptoConfigException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取 crypto.xml 元素的工具
 */
public class ConfigUtil {

	/**
	 * 必需的属性，元素或属性不存在时抛出 CryptoConfigException
	 */
	public static String getAttribute(Element element, String name) throws CryptoConfigException {
		if (element == null || !element.hasAttribute(name)) {
			CryptoConfigException e = new CryptoConfigException();
			// With a null element the message holds only the attribute name; otherwise it reads
			// tag.name.
			e.setDetailMessage("缺少配置项 " + (element == null ? "" : element.getTagName() + ".") + name);
			throw e;
		}
		return element.getAttribute(name);
	}

	/**
	 * 可选的属性，不存在时返回 null
	 */
	public static String getOptionalAttribute(Element element, String name) {
		// Unlike getAttribute, this does not check element for null, so element must be non-null.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * 第一个名为 name 的子元素，不存在时返回 null
	 */
	public static Element childElement(Element element, String name) {
		List<Element> children = childElements(element, name);
		// The first match is taken in document order.
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * 名为 name 的全部子元素
	 */
	public static List<Element> childElements(Element element, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// Only direct children are scanned, and text and comment nodes are skipped. A null
			// name accepts every element child.
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || n.getNodeName().equals(name))) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
