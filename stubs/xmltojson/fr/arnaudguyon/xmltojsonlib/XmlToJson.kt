// Stand-in for the XmlToJson library, which no reachable registry serves: it holds only the members
// that SaimosccWebView calls, and turns an XML text into JSON with Android's XmlPullParser and org.json.
package fr.arnaudguyon.xmltojsonlib

import android.util.Xml

import java.io.StringReader

import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

class XmlToJson private constructor(private val json: JSONObject) {
    class Builder(private val xml: String) {
        private val integerPaths = HashSet<String>()
        private val booleanPaths = HashSet<String>()

        fun forceIntegerForPath(path: String): Builder = apply { integerPaths.add(path) }

        fun forceBooleanForPath(path: String): Builder = apply { booleanPaths.add(path) }

        fun build(): XmlToJson {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            parser.nextTag()
            return XmlToJson(JSONObject().put(parser.name, element(parser, "/" + parser.name)))
        }

        /** The element the parser stands on: an object of its children (repeated names give an array), or its text */
        private fun element(parser: XmlPullParser, path: String): Any {
            val children = JSONObject()
            val text = StringBuilder()
            while (parser.next() != XmlPullParser.END_TAG) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> children.accumulate(parser.name, element(parser, path + "/" + parser.name))
                    XmlPullParser.TEXT -> text.append(parser.text)
                }
            }
            if (children.length() > 0) return children
            val value = text.toString().trim()
            return when (path) {
                in integerPaths -> value.toInt()
                in booleanPaths -> value.toBoolean()
                else -> value
            }
        }
    }

    override fun toString(): String = json.toString()
}
