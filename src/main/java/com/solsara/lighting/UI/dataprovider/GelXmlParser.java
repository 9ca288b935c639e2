/*
 * Parses the raw XML resource gel_colors once into nested ArrayList and HashMap objects and keeps
 * the result for getGelData. getInstance creates the single parser on its first call, with that
 * call's Context, and the constructor parses at once, so later callers share one result.
 * processParsing walks the pull events with a stack: array and dict tags open containers, key end
 * tags push their text, and other end tags store text as values.
 */
package com.solsara.lighting.UI.dataprovider;

import android.content.Context;
import android.util.Log;

import com.solsara.lighting.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GelXmlParser {
    private final String TAG = "GelXmlParser";
    private Context mContext;

    static GelXmlParser instance;
    ArrayList<Object> resultArray;

    /**
     * Later calls ignore their context argument.
     */
    public static GelXmlParser getInstance(Context context){
        if( instance == null ){
            instance = new GelXmlParser(context);
        }
        return instance;
    }

    private GelXmlParser(Context context) {
        mContext = context;
        initParse();
    }

    void initParse(){
        try {
            Log.i(TAG, "start parser");
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            InputStream myInputStream = mContext.getResources().openRawResource(R.raw.gel_colors);

            // Namespace processing is off, and a null encoding lets the parser detect it.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(myInputStream, null);

            processParsing(parser );
        } catch (XmlPullParserException e) {
            Log.i(TAG, e.toString());
        } catch (IOException io) {
            Log.i(TAG, io.toString());
        }
    }

    /*
    * Builds the plist-like structure (array of dicts with key/value pairs) using a stack.
    * */
    private void processParsing(XmlPullParser parser) throws IOException, XmlPullParserException {

        // Holds containers and pending key strings together; a key sits on top of the container it
        // belongs to until its value arrives.
        Stack containerStack = new Stack();
        // Holds the text of the latest TEXT event; an empty element produces none, so its value
        // reuses the previous text.
        String currentText = "";
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {

            switch ( event ){
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("array")) {
                        // Each array start replaces resultArray, so getGelData returns the last
                        // array opened.
                        resultArray = new ArrayList<>();
                        containerStack.push(resultArray);
                    } else if (name.equalsIgnoreCase("dict")) {
                        HashMap<String, Object> map = new HashMap<>();
                        containerStack.push(map);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = parser.getName();
                    if (endTagName.equalsIgnoreCase("dict")) {
                        // For <key>cct3200Color</key><dict>…</dict> inside an entry, the inner map
                        // is popped, then the key beneath it is popped, and the map is stored
                        // under that key in the entry; a dict directly inside the array is
                        // appended to the list instead.
                        Object lastHash = containerStack.pop();
                        if( lastHash instanceof HashMap){
                            Object lastStamp = containerStack.peek();
                            if( lastStamp instanceof String ){
                                //insert into last HashMap
                                containerStack.pop();
                                String key = (String)lastStamp;
                                Object foundHash = containerStack.peek();
                                if( foundHash instanceof HashMap){
                                    HashMap <String, Object> obj = (HashMap)foundHash;
                                    if( key.length() == 0 ){
                                        Log.e(TAG, " no valid key when inserting end hashmap");
                                    }
                                    obj.put( key, lastHash );
                                }else{
                                    Log.e(TAG, " previous was not hashmap and key when end of a hashmap");
                                }
                            }else if( lastStamp instanceof ArrayList){
                                ((ArrayList<Object>)lastStamp).add( lastHash );
                            }else{
                                Log.e( TAG, " previous was not key or array.");
                            }
                        }else{
                            Log.e( TAG, " end of dict but pop up not dict");
                        }

                    } else if (endTagName.equalsIgnoreCase("key")) {
                        // The key waits on the stack for its value or nested dict.
                        containerStack.push( currentText );
                    } else if (endTagName.equalsIgnoreCase("array")){
                        // Popping the top-level array should empty the stack; anything left is
                        // logged.
                        containerStack.pop();
                        if( !containerStack.empty()){
                            Log.e(TAG, " still havethings left , need check why array done.");
                        }
                    } else{
                        // Any other end tag closes a value element:
                        // <key>number</key><string>7</string> pops "number" and stores "7" in the
                        // map now on top, keeping the value as a String.
                        String key ;
                        Object lastStamp = containerStack.pop();
                        if( lastStamp instanceof String){
                            key = (String)lastStamp;
                        }else{
                            // With no pending key, the value is stored under the empty string.
                            key = "";
                            Log.e(TAG, " get a value , the previous shall be key!");
                        }

                        Object foundHash = containerStack.peek();
                        if( foundHash instanceof HashMap){
                            ((HashMap<String, String>) foundHash).put(key, currentText);
                        }else{
                            Log.e(TAG, " get a value but top not hashmap!");
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    currentText = parser.getText();
                    break;
            }
            event = parser.next();
        }
        Log.i(TAG, "processing done");
    }

    /**
     * Null if parsing failed before any array started.
     */
    ArrayList<Object> getGelData(){
        return resultArray;
    }

    class GelData{
        String category;
        String cct5600Color;
    }
}
