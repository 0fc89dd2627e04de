/*
 * Builds nested Java objects from XML property-list text through a SAX callback handler: a dict
 * becomes a HashMap, an array an ArrayList, string a String, integer an Integer or Long, date a
 * Date, and true/false a Boolean. The handler keeps three stacks (open container tag names, the
 * matching container objects, pending dict keys) plus one text buffer, and each value is attached
 * to the innermost open container when its element ends. The outermost container is never popped,
 * so endDocument can hand it to the root field, which parse returns after closing the input
 * stream.
 */
package jp.selmetia.app.Selmetia0179.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * .plistパーサー
 * SAXのDefaultHandlerを利用して実装
 */

public class PlistParser{
	/** パース結果の最上位オブジェクト(NSDictionaryやNSArray)を保持 */
	private Object root = null;
	
	/**
	 * .plistからオブジェクトを生成する
	 * @param inputStream .plistの入力ストリーム
	 * @return 最上位オブジェクト
	 */
	public Object parse(InputStream inputStream) {
		// パースの設定
		DefaultHandler handler = new DefaultHandler() {
			// 開いているdict/arrayタグのスタック
			private List<String> tags = new ArrayList<String>();
			// 開いているdict/arrayに対応するNSDictionaryやNSArrayを順に格納
			private List<Object> objects = new ArrayList<Object>();
			// 現在の要素内のテキストを保持する
			private StringBuilder tmp = new StringBuilder();
			// "dict"対応するkeyの一覧
			private List<String> keys = new ArrayList<String>();
			
			/**  
			 * ドキュメント開始の際に実行する処理
			 */
			@Override
			public void startDocument(){
			}
			
			/**
			 * ドキュメントの終わりで行う処理
			 */
			@Override
			public void endDocument(){
				// The first container opened stays at index 0 because the outermost close returns
				// early in endElement. If the document has no dict or array, root keeps whatever
				// value it already held.
				if(objects.size() > 0){
					root = objects.get(0);
				}
			}
			
			/**
			 * タグを開始ごとに行う処理
			 */
			@Override
			public void startElement(String uri, String localName, String element,
										Attributes attrs){
				// 開始タグがdictある場合
				if(localName.equalsIgnoreCase("dict")){
					// tags and objects grow and shrink together, so tags.size() - 1 is also the
					// index of the innermost container in objects.
					tags.add("dict");
					objects.add(new HashMap());
				// 開始タグがarrayの場合
				}else if(localName.equalsIgnoreCase("array")){
					tags.add("array");
					objects.add(new ArrayList());
				}else{
					// Elements outside any dict or array, such as the plist wrapper, are ignored
					// here.
					if(tags.size() <= 0){
						return;
					}

					// 親がNSDictionaryの場合
					if(tags.get(tags.size() - 1).equalsIgnoreCase("dict")){
						if(localName.equalsIgnoreCase("key")){
							// Resetting the buffer when a text element opens drops the whitespace
							// collected between tags, so only this element's own text is read when
							// it closes.
							tmp = new StringBuilder();
						}
						else if(localName.equalsIgnoreCase("string")){
							tmp = new StringBuilder();
						}
						else if(localName.equalsIgnoreCase("date")){
							tmp = new StringBuilder();
						}
						else if(localName.equalsIgnoreCase("integer")){
							tmp = new StringBuilder();
						}else if(localName.equalsIgnoreCase("true")){
							// true and false are empty elements with no text, so they are stored
							// when they open, using the key that the preceding key element left on
							// top of the key stack.
							HashMap hash = (HashMap)objects.get(tags.size() - 1);
							hash.put(keys.get(keys.size() - 1), new Boolean(true));
							keys.remove(keys.size() - 1);
						}else if(localName.equalsIgnoreCase("false")){
							HashMap hash = (HashMap)objects.get(tags.size() - 1);
							hash.put(keys.get(keys.size() - 1), new Boolean(false));
							keys.remove(keys.size() - 1);
						}
					// 親がNSArrayの場合
					}else if(tags.get(tags.size() - 1).equalsIgnoreCase("array")){
						if(localName.equalsIgnoreCase("string")){
							tmp = new StringBuilder();
						}else if(localName.equalsIgnoreCase("date")){
							tmp = new StringBuilder();
						}
						else if(localName.equalsIgnoreCase("integer")){
							tmp = new StringBuilder();
						}
						else if(localName.equalsIgnoreCase("true")){
							((ArrayList)objects.get(tags.size() - 1)).add(new Boolean(true));
						}
						else if(localName.equalsIgnoreCase("false")){
							((ArrayList)objects.get(tags.size() - 1)).add(new Boolean(false));						
						}
					}
				}
				return;
			}
			
			/**
			 * タグを終了する場合に行う処理
			 */
			@Override
			public void endElement(String uri, String localName, String qName){
				// Stays null unless a dict or array closes; it then carries the finished container
				// to its parent.
				Object localValue = null;
				if(localName.equalsIgnoreCase("dict") || localName.equalsIgnoreCase("array") ){
					// すでに最上位まで戻っている場合処理は行わず終了
					if(tags.size() == 1){
						// For the outermost container nothing is popped or attached, so it remains
						// in objects for endDocument.
						return;
					}
					// 閉じたdict/arrayを取得する
					localValue = objects.get(objects.size() - 1);
					// 閉じたdict/arrayをスタックから取り除く
					tags.remove(tags.size() - 1);
					// After popping, the top of the stacks is the parent, so the closed container
					// is attached to the parent below like any other value.
					objects.remove(objects.size() - 1);
				}

				// 親が"dict"だった場合
				if(tags.get(tags.size() - 1).equalsIgnoreCase("dict")){
					// key値の場合
					if(localName.equalsIgnoreCase("key")){
						// The key waits on the stack until its value ends. A nested dict's own
						// keys are pushed and popped above it, so the outer key is still on top
						// when the nested dict closes.
						keys.add(new String(tmp));
					// 値が文字列の場合
					}else if(localName.equalsIgnoreCase("string")){
						HashMap hash = (HashMap)objects.get(tags.size() - 1);
						hash.put(keys.get(keys.size() - 1), new String(tmp));
						keys.remove(keys.size() - 1);
					}
					else if(localName.equalsIgnoreCase("date")){
						try {
							Date date = parseDate(new String(tmp));
							HashMap hash = (HashMap)objects.get(tags.size() - 1);
							hash.put(keys.get(keys.size() - 1), date);
						} catch (ParseException e) {
						}
						// The key is popped even when the date fails to parse, so a bad date drops
						// that entry and keeps the key stack aligned.
						keys.remove(keys.size() - 1);
					}else if(localName.equalsIgnoreCase("integer")){
						HashMap hash = (HashMap)objects.get(tags.size() - 1);
						hash.put(keys.get(keys.size() - 1), parseInteger(tmp.toString()));
						keys.remove(keys.size() - 1);
					}
					// 値がオブジェクト(NSArray/NSDictionary)の場合
					else if(localName.equalsIgnoreCase("dict") || localName.equalsIgnoreCase("array")){
						HashMap hash = (HashMap)objects.get(tags.size() - 1);
						hash.put(keys.get(keys.size() - 1), localValue);
						keys.remove(keys.size() - 1);
					}
				// 親が"array"だった場合
				}else if(tags.get(tags.size() - 1).equalsIgnoreCase("array")){
					// 値が文字列の場合
					if(localName.equalsIgnoreCase("string")){
						((ArrayList)objects.get(tags.size() - 1)).add(new String(tmp));
					}else if(localName.equalsIgnoreCase("integer")){
						((ArrayList)objects.get(tags.size() - 1)).add(parseInteger(tmp.toString()));
					}else if(localName.equalsIgnoreCase("date")){
						// A date that does not parse is not added to the array.
						try {
							Date date = parseDate(new String(tmp));
							((ArrayList)objects.get(tags.size() - 1)).add(date);
						} catch (ParseException e) {
						}
					}					
					// 値がオブジェクト(NSArray/NSDictionary)の場合
					else if(localName.equalsIgnoreCase("dict") || localName.equalsIgnoreCase("array")){
						((ArrayList)objects.get(tags.size() - 1)).add(localValue);
					}
				}				
			}
			
			/**
			 * .plist文字列を解析して日付に変換
			 * @param src タグとタグに挟まれた文字列
			 * @return plistのdate要素を変換したdate
			 * @throws ParseException 日付変換に失敗した場合
			 */
			private Date parseDate(String src) throws ParseException{
				// Expects text such as yyyy-MM-ddTHH:mm:ssZ with a literal T and Z; the Z is not
				// read as a zone, so the GMT zone set next gives the time its meaning.
				SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				return sdf.parse(src);
			}
			
			/**
			 * .plistのinteger要素を数値に変換 (32ビットに収まらない値はLong)
			 * @param src タグとタグに挟まれた文字列
			 * @return Integer、32ビットに収まらない場合はLong
			 */
			private Object parseInteger(String src){
				// Text that Long.parseLong rejects throws NumberFormatException, which none of the
				// catch blocks in parse handle.
				long value = Long.parseLong(src);
				// Casting keeps only the low 32 bits, so for 5000000000 the cast gives 705032704,
				// the comparison fails and a Long is returned, while 42 comes back as an Integer.
				if(value == (int)value){
					return Integer.valueOf((int)value);
				}
				return Long.valueOf(value);
			}
			
			/**
			 * 要素内の文字列を逐次取得
			 */
			@Override
			public void characters(char[] ch, int start, int length){
				// SAX may deliver one element's text in several chunks, so chunks are appended
				// rather than assigned.
				tmp.append(new String(ch, start, length));
			}

			/**
			 * 外部DTDは読み込まない
			 */
			@Override
			public InputSource resolveEntity(String publicId, String systemId){
				// Any external entity, such as the DTD named in the DOCTYPE, resolves to empty
				// input, so the parser fetches nothing.
				return new InputSource(new StringReader(""));
			}
		};
		
		// パース実行
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace processing on, the parser fills in localName, which every tag
			// comparison in the handler uses.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			InputStreamReader reader;
			try {
				// The bytes are decoded as UTF-8 here whatever the XML declaration says.
				reader = new InputStreamReader(inputStream, "UTF-8");
           		InputSource input = new InputSource(reader);
           		input.setEncoding("UTF-8");
           		parser.parse(input, handler);
			} catch (UnsupportedEncodingException e1) {

			} catch (IOException e) {
			}
       
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
		} finally {
			// ストリーム終了処理
			try {
				// The caller's stream is closed on every path, including after a parse failure.
				inputStream.close();
			} catch (IOException e) {
			}
		}
		
		// Any failure above is silently caught, so null or a previously stored root comes back
		// instead of an exception.
		return root;
	}
}
