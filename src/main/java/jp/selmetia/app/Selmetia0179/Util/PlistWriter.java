/*
 * Serializes a tree of HashMap, ArrayList, String, Date, Integer and Boolean values into XML
 * property-list text and saves it as an app-private file. write resets the shared textBuffer, adds
 * the header, lets the recursive process method append one element per value, closes the plist,
 * and only then writes the whole text in one call.
 */
package jp.selmetia.app.Selmetia0179.Util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * .plistライター
 */
public class PlistWriter{
	/**
	 * Shared by write and process. A new buffer is created on every write call.
	 */
	private StringBuffer textBuffer;

	/**
	 * オブジェクトを.plistとして永続化
	 * @param o 永続化対象オブジェクト
	 * @param file 永続先.plist
	 * @return 永続化に成功した場合 true、失敗した場合falseを返す
	 */
	public boolean write(Context context, Object o, String file) {
		// MODE_PRIVATE replaces any existing file of this name, and try-with-resources closes the
		// stream on every path.
		try (FileOutputStream outputStream = context.openFileOutput(file, Context.MODE_PRIVATE)) {
			textBuffer = new StringBuffer();
			textBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" " +
				"\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
				"<plist version=\"1.0\">\n");
			process(o);
			textBuffer.append("</plist>");
			
			outputStream.write(textBuffer.toString().getBytes());
		} catch (IOException e) {
			// false is returned only for an IOException from opening or writing the file.
			return false;
		}
		return true;
	}
	
	/**
	 * .plistとして永続化 (再帰呼び出しされる)
	 * @param o 永続化する対象のオブジェクト
	 */
	private void process(Object o){
		if (o instanceof HashMap) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> hash = (HashMap<String, Object>) o;
			textBuffer.append("<dict>\n");
			// Keys come out in HashMap iteration order, not insertion order.
			Set<String> keys  = hash.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				textBuffer.append("<key>" + sanitize(key) + "</key>\n");
				process(hash.get(key));
			}
			textBuffer.append("</dict>\n");
		} else if (o instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			ArrayList<Object> list = (ArrayList<Object>) o;
			textBuffer.append("<array>\n");
			Iterator<Object> itr = list.iterator();
			while (itr.hasNext()) {
				process(itr.next());
			}
			textBuffer.append("</array>\n");
		} else if (o instanceof String) {
			String text = (String) o;
			textBuffer.append("<string>" + sanitize(text) + "</string>\n");
		} else if (o instanceof Date) {
			Date date = (Date) o;
			// Uses the same GMT pattern that PlistParser reads, so a written date parses back to
			// the same instant, without milliseconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			textBuffer.append("<date>" + sdf.format(date) + "</date>\n");
		}else if(o instanceof Integer){
			Integer intnum = (Integer)o;
			textBuffer.append("<integer>" + intnum + "</integer>\n");
		}else if(o instanceof Boolean){
			Boolean flag = (Boolean)o;
			if(flag == true){
				textBuffer.append("<true/>\n");				
			}else{
				textBuffer.append("<false/>\n");				
			}

		}
	}
	
	/**
	 * 文字列置換
	 * @param src 置換対象文字列
	 * @return 置換後の文字列
	 */
	private String sanitize(String src) {
		if (src == null) {
			return src;
		}
		String s = src;
 		// The ampersand is replaced first so the entities added by the later replacements are not
 		// escaped again; for example a<b becomes a&lt;b, not a&amp;lt;b.
 		s = s.replaceAll("&", "&amp;");
 		s = s.replaceAll("<", "&lt;");
 		s = s.replaceAll(">", "&gt;");
 		s = s.replaceAll("\"", "&quot;");
 		return s;
 	}
}
