/*
 * Finds saved presets by scanning the app's private files directory and reading the title that
 * each file records. The title is the value attribute of a string element named title, inside a
 * map of such string elements. findPresetFile reads each regular file that way and returns the
 * name of the match without its .xml suffix. nextFreeFileName picks the lowest unused numbered
 * name for a new preset file.
 */
package app.metronome;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PresetStorage {

	// プリセットに設定された名前をファイルから読み取る
	public static String readPresetTitle(Context context, String filename) {
		// Stays empty when the file cannot be opened or parsed, or has no title entry; errors are
		// only printed.
		String title = "";
		// 指定されたファイルから、titleという名前の文字列を検索する
		try (InputStream istr = context.openFileInput(filename);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(istr, StandardCharsets.UTF_8))) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			// Walks every event to the end of the document, so if several title entries exist the
			// last one wins.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				int ev = parser.getEventType();
				String tagName = parser.getName();
				String attrName;
				String attrValue;
				if (ev == XmlPullParser.START_TAG) {
					if (tagName.equals("map")) {
					}
					else if (tagName.equals("string")) {
						// <string name="..." value="xxx"/>
						attrName = parser.getAttributeValue(null, "name");
						attrValue = parser.getAttributeValue(null, "value");
						if(attrName.equals("title") && attrValue != null)
							title = attrValue;
					}
				} else if (ev == XmlPullParser.END_TAG) {
					if (tagName.equals("map")) {
					}
					else if (tagName.equals("string")) {
					}
				}
				parser.next();
			}
		} catch (IOException | XmlPullParserException e) {
			e.printStackTrace();
		}
		return title;
	}

	// プリセットに設定された名前をチェックし、その内容に対応するファイルを返す。保管されていないときはnullを返す。
	public static String findPresetFile(Context context, String preset) {
		// filesDir中のファイルを列挙する
		File [] files = context.getFilesDir().listFiles();
		// listFiles gives null when the directory cannot be listed, and then no preset is found.
		if(files != null) {
			for (File file : files) {
				// ファイルを1つずつ見ていく
				if (file.isFile()) {
					String fname = file.getName();
					String title = readPresetTitle(context, fname);
					// ファイルに記録されたプリセット名がpresetと同じであれば、
					// このファイルに保管されている。ファイル名のうち拡張子を除いたファイル名を返す。
					if (preset.equals(title)) {
						// xmlの拡張子を除いたファイル名を取り出す
						if(fname.endsWith(".xml")) {
							// For example 3.xml becomes 3, the same form that nextFreeFileName
							// returns.
							fname = fname.substring(0, fname.length() - 4);
						}						
						return fname;
					}
				}
			}
		}
		return null;
	}

	// 未使用のプリセットファイル名を調べて返す
	public static String nextFreeFileName(Context context) {
		// Tries 0.xml, 1.xml and so on, and returns the first missing number without its suffix;
		// if all 10000 names are taken it returns null.
		for (int i = 0; i < 10000; i++) {
			String fn = Integer.toString(i);
			File fl = new File(context.getFilesDir(), fn + ".xml");
			if (!fl.exists()) {
				return fn;
			}
		}
		return null;	// 未使用のファイル名がみつからない
	}

}
