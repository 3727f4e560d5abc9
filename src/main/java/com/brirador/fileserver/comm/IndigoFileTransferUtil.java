/*
 * Builds and parses the metadata XML exchanged with clients and closes files quietly. Each builder
 * writes a <root><metaHeader> document with one child element per field, passing values through
 * escape. The PUT and GET overloads that take a compress flag go through
 * getMetaDataXmlForAllHeader, so their fields appear in insertion order. The other overloads write
 * fixed id, action, fileName and fileLength elements. getHashMapFromXmlNode reads such text back
 * into a name-to-text map.
 */
package com.brirador.fileserver.comm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * 공통 메소드 클래스.
 * 
 *
 */
public class IndigoFileTransferUtil {

	/**
	 * Reads only the first node that xpath matches, mapping each direct element child's name to
	 * its text; a repeated child name keeps the last value, and no match gives an empty map.
	 * Example: "<root><metaHeader><id>a</id><fileLength>0</fileLength></metaHeader></root>" with
	 * "//metaHeader" gives {id=a, fileLength=0}.
	 */
	public static HashMap<String, String> getHashMapFromXmlNode(String xml, String xpath) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		Element node;

		Document doc = parseXmlDocument(xml);
		Node root = doc.getFirstChild();
		CachedXPathAPI cachedXPathAPI = new CachedXPathAPI();
		// Each match is cast to Element, so an xpath selecting text or attribute nodes throws
		// ClassCastException.
		for (NodeIterator ni = cachedXPathAPI.selectNodeIterator(root, xpath); (node = (Element) ni
				.nextNode()) != null;) {
			NodeList nList = node.getChildNodes();
			for (int i = 0; i < nList.getLength(); i++) {
				Node n = nList.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE)
					map.put(n.getNodeName(), n.getTextContent());
			}
			return map;
		}

		return map;
	}

	private static Document parseXmlDocument(String xml) throws Exception {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);

		// metadata XML never carries a DTD; rejecting it blocks external entities
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();

		return builder.parse(new InputSource(new StringReader(xml)));
	}

	
	/**
	 * Returns true only when close finishes; returns false for null or an IOException and never
	 * throws.
	 */
	public static boolean closeRandomAccessFile(RandomAccessFile raf) {
		if(raf != null) {
			try {
				raf.close();
				return true;
			}catch(IOException e) {
				return false;
			}
			
		}else {
			return false;
		}
		
	}
	
	/**
	 * Writes a value as element text, so a name holding "&" or "<" reads back the same. A null
	 * value is written as the text "null".
	 */
	private static String escape(Object value) {
		// "&" is replaced first so the "&" inside "&lt;" is not escaped again: "a<b&c" becomes
		// "a&lt;b&amp;c".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String getMetaDataXmlForPut(String id, File file) {
		StringBuffer sb = new StringBuffer();
		sb.append("<root><metaHeader>");
		sb.append("<id>"+escape(id)+"</id>");
		sb.append("<action>PUT</action>");
		sb.append("<fileName>"+escape(file.getName())+"</fileName>");
		// File.length() is 0 for a missing file, so that case writes 0.
		sb.append("<fileLength>"+file.length()+"</fileLength>");
		sb.append("</metaHeader></root>");

		return sb.toString();
	}
	
	public static String getMetaDataXmlForPut(String id, File file,boolean compress) {
		Map<String,String> headerMap = new LinkedHashMap<String,String>();
		headerMap.put("id", id);
		headerMap.put("action", "PUT");
		headerMap.put("fileName", file.getName());
		headerMap.put("fileLength", String.valueOf(file.length()));
		// Written as the text "true" or "false", which SendFileBiz reads back with parseBoolean.
		headerMap.put("compress", String.valueOf(compress));
		
		return getMetaDataXmlForAllHeader(headerMap);
	}
	
	/**
	 * Keys become element names and values are written escaped, in the map's iteration order.
	 * The LinkedHashMap callers keep insertion order.
	 */
	public static String getMetaDataXmlForAllHeader(Map<String,String> header) {
		StringBuffer sb = new StringBuffer();
		sb.append("<root><metaHeader>");
		for(String key : header.keySet()) {
			// Keys go in unescaped as element names, while values are escaped: key "id" with value
			// "a&b" gives "<id>a&amp;b</id>".
			sb.append(String.format("<%s>%s</%s>", key,escape(header.get(key)),key));
		}
		sb.append("</metaHeader></root>");
		
		return sb.toString();
	}

	/**
	 * The length is written exactly as given, and no compress element is included.
	 */
	public static String getMetaDataXmlForGet(String id, String fileName, long fileLength) {
		StringBuffer sb = new StringBuffer();
		sb.append("<root><metaHeader>");
		sb.append("<id>" + escape(id) + "</id>");
		sb.append("<action>GET</action>");
		sb.append("<fileName>" + escape(fileName) + "</fileName>");
		sb.append("<fileLength>" + fileLength + "</fileLength>");
		sb.append("</metaHeader></root>");

		return sb.toString();
	}
	
	/**
	 * Fields follow the same order as the PUT variant: id, action, fileName, fileLength, compress.
	 */
	public static String getMetaDataXmlForGet(String id,String fileName, long fileLength, boolean compress) {
		Map<String,String> headerMap = new LinkedHashMap<String,String>();
		headerMap.put("id", id);
		headerMap.put("action", "GET");
		headerMap.put("fileName", fileName);
		headerMap.put("fileLength", String.valueOf(fileLength));
		headerMap.put("compress", String.valueOf(compress));
		
		return getMetaDataXmlForAllHeader(headerMap);
	}

	public static String getMetaDataXmlForGet(String id, File file) {
		StringBuffer sb = new StringBuffer();
		sb.append("<root><metaHeader>");
		sb.append("<id>" + escape(id) + "</id>");
		sb.append("<action>GET</action>");
		sb.append("<fileName>" + escape(file.getName()) + "</fileName>");
		sb.append("<fileLength>" + file.length() + "</fileLength>");
		sb.append("</metaHeader></root>");

		return sb.toString();
	}

	
	/**
	 * Only "id" and "MSG" are read; a missing MSG is written as "<msg>null</msg>".
	 */
	public static String getMetaDataXmlForFail(HashMap header) {
		StringBuffer sb = new StringBuffer();
		sb.append("<root><metaHeader>");
		sb.append("<id>" + escape(header.get("id")) + "</id>");
		sb.append("<action>FAIL</action>");
		sb.append("<msg>"+escape(header.get("MSG"))+"</msg>");
		sb.append("</metaHeader></root>");

		return sb.toString();
	}

	/**
	 * This reply has no action element, and any missing field is written as "null".
	 */
	public static String getMetaDataXmlForPutRtn(HashMap header) {
		StringBuffer sb = new StringBuffer();
		sb.append("<root><metaHeader>");
		sb.append("<id>" + escape(header.get("id")) + "</id>");
		sb.append("<msg>"+escape(header.get("MSG"))+"</msg>");
		sb.append("<fileLength>"+escape(header.get("fileLength"))+"</fileLength>");
		sb.append("</metaHeader></root>");

		return sb.toString();
	}
}
