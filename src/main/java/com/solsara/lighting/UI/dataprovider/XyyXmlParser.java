package com.solsara.lighting.UI.dataprovider;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.solsara.lighting.LightApplication;
import com.solsara.lighting.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XyyXmlParser {
    private final String TAG = "GelXmlParser";

    /**
     * Read when the class is loaded, so LightApplication.appContext must already be set by then.
     */
    private static Context mContext = LightApplication.appContext;

    class GelData{
        String category; //gel category
        String cct5600Color; // color
    }

    class XYYData {
        int lamda;
        float x;
        float y;
        // x + y + z == 1;
        float u;
        float v;
        float z;
    }

    // entries of the last parsed array
    ArrayList<Object> resultArray;
    float[] xArray;
    float[] yArray;

    static XyyXmlParser instance;

    /**
     * The first call parses the whole resource on the calling thread.
     */
    public static XyyXmlParser getInstance() {
        if (instance == null) {
            instance = new XyyXmlParser();
        }
        return instance;
    }

    private XyyXmlParser()
    {
        initParse();
    }


    /**
     * Returns the x and y of the first entry in resultArray that closes a pair of entries
     * enclosing cctX, or of the last entry when none does, or (0, 0) when it is empty. Every
     * entry must be a map whose "x" and "y" are numeric strings, else the cast or parseFloat
     * throws.
     */
    public  Pair<Float,Float> getScope(float cctX)
    {
        float prevX = 0, prevY =0;
        xArray = new  float[resultArray.size()];
        yArray = new  float[resultArray.size()];
        for( int i = 0; i< resultArray.size(); i ++)
        {
            HashMap hashItem = (HashMap)resultArray.get(i);
            float newX = Float.parseFloat((String)hashItem.get("x"));
            float newY = Float.parseFloat((String)hashItem.get("y"));
            // True when cctX lies strictly between this x and the previous one, in either
            // direction. The first entry is compared against 0.
            if ( (cctX > prevX && cctX < newX) || (cctX < prevX && cctX > newX) )
            {
                Log.i("test", String.format("x :%f y %f prevX %f, prevY %f", newX, newY, prevX, prevY));
                return new Pair<>(newX, newY);
            }

            prevX = newX;
            prevY = newY;
        }

        return new Pair<>(prevX, prevY);
    }

    void initParse() {

        try {
            Log.i(TAG, "start parser");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            InputStream is = mContext.getResources().openRawResource(R.raw.cie_color_space);
            // With namespace processing off, getName returns names as written, prefix included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(is, null);

            // Only pull-parser and I/O failures are caught here. Popping or peeking an empty stack
            // in processParsing throws EmptyStackException, which is unchecked and propagates to
            // getInstance.
            processParsing(parser);

        } catch (XmlPullParserException e) {
            Log.i(TAG, e.toString());
        } catch (IOException e) {
            Log.i(TAG, e.toString());
        }
    }

    /**
     * Plist-style stack rules: a closing key pushes its text as a String. A closing dict attaches
     * its map under that key in the enclosing map, or appends it to the enclosing list. Any other
     * closing tag pops a key and stores the latest text under it in the map on top.
     */
    private void processParsing(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        Stack<Object> resultStack = new Stack<Object>();
        // Holds the most recent text event, which may be whitespace between tags. An element with
        // no text of its own stores whatever text came before it.
        String word = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.TEXT:
                    word = parser.getText();
                    break;

                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("dict")) {
                        HashMap h = new HashMap<String, Object>();
                        resultStack.push(h);
                    }
                    else if (tagName.equalsIgnoreCase("array")) {
                        // Each array start replaces resultArray, so a nested or later array takes
                        // its place.
                        resultArray = new ArrayList<>();
                        resultStack.push(resultArray);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String name = parser.getName();

                    if (name.equalsIgnoreCase("dict")) {
                        //dict done
                        // 1. pop up lase hashmap
                        Object lastObject = resultStack.pop();
                        if (lastObject instanceof HashMap) {
                            // 2. check the top , shall be key or array
                            Object topObj = resultStack.peek();
                            if (topObj instanceof String) {
                                resultStack.pop();
                                String key = (String) topObj;
                                // 3. under the key, shall be hashmap
                                Object parentObj = resultStack.peek();
                                if (parentObj instanceof HashMap) {
                                    HashMap h = (HashMap) parentObj;
                                    if (key.length() == 0)
                                        Log.e(TAG, " no valid key when inserting end hashmap");
                                    h.put(key, lastObject);
                                } else {
                                    Log.e(TAG, " previous was not hashmap and key when end of a hashmap");
                                }
                            } else if (topObj instanceof ArrayList) {
                                ArrayList array = (ArrayList) topObj;
                                array.add(lastObject);
                            } else {
                                Log.e(TAG, " previous was not key or array.");
                            }
                        } else {
                            Log.e(TAG, " end of dict but pop up not dict");
                        }
                    } else if (name.equalsIgnoreCase("key")) {
                        //just get the key value ,and push to stack
                        resultStack.push(word);
                    } else if (name.equalsIgnoreCase("array")) {
                        //when array end , just pop up the arrayList
                        resultStack.pop();
                        // a must be , shall no other item existed on the stack.
                        if(!resultStack.empty()) {
                            Log.e(TAG, " still havethings left , need check why array done.");
                        }
                    } else {
                        // point out currently, key shall be in ahead to the value, then come the value.
                        // 1. pop up the key
                        String key = "";
                        // If no key was pushed, whatever is on top is popped and dropped, and the
                        // value still goes into the map below it.
                        Object activeObj = resultStack.pop();
                        if (activeObj instanceof String) {
                            key = (String) activeObj;
                        } else {
                            Log.e(TAG, " get a value , the previous shall be key!");
                        }

                        // 2. then peek up the top, shall be hashmap
                        Object topObj = resultStack.peek();
                        if (topObj instanceof HashMap) {
                            HashMap h = (HashMap) topObj;
                            h.put(key, word);// word must be a valid word here.
                        } else {
                            Log.e(TAG, " get a value but top not hashmap!");
                        }
                    }
                    break;

                default:
                    break;
            }
            eventType = parser.next();
        }
        Log.i(TAG, "processing done");
    }


}
