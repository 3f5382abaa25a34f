/*
 * Parses a file or a stream into a DOM Document. Each call uses a new default
 * DocumentBuilderFactory, so no parser is shared between calls. Parse and IO errors go to the
 * caller.
 */
package com.ls.pf.base.utils.tools;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads XML files into DOM documents.
 */
public class XmlUtils {
	public static Document parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	public static Document parse(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}
}
