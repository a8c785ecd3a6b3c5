/*
 * Reads one attribute of an element as the element opens and reports it, together with the tag
 * name, to a weakly held Listener. The two constructors differ only in whether they store a
 * namespace id. That choice decides which getAttributeValue overload startElement uses.
 */
package com.fenlerel.office.omml;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class ValueParser extends ElementHandler
{
   public interface Listener
   {
      void onValue (String tagName, String value);
   }

   protected WeakReference<Listener> listener;
   protected String _tagName;
   protected String attrName;
   /**
    * Holds the namespace id from the four-argument constructor and stays null with the
    * three-argument one; null selects the lookup without a namespace.
    */
   protected Integer defaultValue;

   public ValueParser (String tagName, String attrName, Listener listener)
   {
      super (tagName);
      this.listener = new WeakReference<Listener> (listener);
      this._tagName = tagName;
      this.attrName = attrName;
   }

   /**
    * For example, new ValueParser("pos", -9, "val", l) stores -9 here, so startElement reads val
    * through the namespace-aware overload.
    */
   public ValueParser (String tagName, int namespace, String attrName, Listener listener)
   {
      super (tagName);
      this.listener = new WeakReference<Listener> (listener);
      this._tagName = tagName;
      this.attrName = attrName;
      defaultValue = namespace;
   }

   @Override
   public void startElement (String name, Attributes attrs, BaseOoxmlHandler context)
   {
      super.startElement (name, attrs, context);
      String val;
      if (defaultValue != null)
         val = getAttributeValue(attrs, attrName, defaultValue, context);
       else
          val = getAttributeValue (attrs, attrName, context);
      // An absent attribute reports nothing, so every listener call carries a non-null value.
      if (val != null)
         listener.get ().onValue (_tagName, val);
   }
}
