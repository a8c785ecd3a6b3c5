/*
 * Holds one font-table entry. Its setters store family, charset, pitch and name in a
 * FontProperties bag under numeric property ids. Later, registerFont in the builder adds that bag
 * to the document and writes the returned index into fontIndex. getCharsetDecoder picks the
 * decoder from charsetCode: code 2 uses SymbolCharset, other codes are looked up through
 * CodePages, and a missing code falls back to windows-1252.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.encoding.CodePages;
import com.fenlerel.office.word.convert.rtf.charsets.DefaultCharset;
import com.fenlerel.office.word.convert.rtf.encoding.FallbackCharset;
import com.fenlerel.office.word.convert.rtf.charsets.SymbolCharset;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class FontEntry
{
	  /**
	   * Null until setCharset is called; getCharsetDecoder treats null as windows-1252.
	   */
	  protected Integer   charsetCode;
	  /**
	   * Index returned by the document when the builder registers this font; the builder writes it
	   * into span properties.
	   */
	  protected int       fontIndex;
	  protected FontProperties fontProperties = new FontProperties();
	  /**
	   * Built on the first getCharsetDecoder call made with a charset code, then reused on later
	   * calls.
	   */
	  protected CharsetDecoder charsetDecoder;      
	  
	  public void setFontFamily(String s){
		  
		  		  
		  // Any keyword other than the five below stores family 0. Matching is exact and
		  // case-sensitive, so "FSwiss" also gives 0.
		  int family = 0;
		  
		  if(s.compareTo("fdecor")==0)
			  
			  family = 5;
		  else if(s.compareTo("fmodern")==0)
			  
			  family = 3;
		  else if(s.compareTo("froman")==0)
		  	
			  family = 1;
		  else if(s.compareTo("fscript")==0)
			    
			  family = 4;
		  else if(s.compareTo("fswiss")==0)
			    
			  family = 2;
		  
		  
		  fontProperties.putProperty(1702, IntProperty.create(family));
	  }
	  
	  public void setCharset(Integer ch){
		  
		  charsetCode = ch;
		  // ch is unboxed here, so a null argument throws NullPointerException after charsetCode
		  // has already been assigned.
		  fontProperties.putProperty(1703, IntProperty.create(ch.intValue()));
	  }
	  
	  public void setFontPitch(Integer pitch){
		  fontProperties.putProperty(1707, IntProperty.create(pitch.intValue()));
	  }
	  
	  public void setFontName(String fontName){		  
		  fontProperties.putProperty(1700,  new StringProperty(fontName));
	  }
	  
	  public CharsetDecoder getCharsetDecoder()
      {
          if(charsetCode!=null)
          {
        	  // Once built, the decoder is kept, so a later setCharset with a different code does
        	  // not rebuild it.
        	  if(charsetDecoder == null)
        		 
        	  {  //symbol fonts
                 if(charsetCode == 2) //symbol
                 {
                	 charsetDecoder = new SymbolCharset().newDecoder();
                 }
                 else
            	 {
                	 String codePageName = CodePages.getLegacyCharsetName(charsetCode);
              		 // A null or empty name from CodePages selects DefaultCharset.
              		 if(codePageName == null || codePageName.length() == 0)
              		 	charsetDecoder = new DefaultCharset().newDecoder();
              		 else if(codePageName.compareTo("UnknownASCII")==0)
              		 {
              			 // This branch returns at once, so the REPLACE actions set further down
              			 // are not applied to the fallback decoder.
              			 charsetDecoder = new FallbackCharset().newDecoder();
              			 return charsetDecoder;
              		 }
              		 else
              		 {	
              			// Charset.forName throws for an unknown or unsupported name, and the catch
              			// then substitutes DefaultCharset.
              			try{
							charsetDecoder = Charset.forName(codePageName).newDecoder();
							// Unmappable or malformed bytes decode to the replacement value
							// instead of raising an error.
							charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
							charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
              			}catch(Exception e){charsetDecoder = new DefaultCharset().newDecoder();}
              		 }
            	}
				}
				
				// These actions are set again on every call, including when the cached decoder is
				// returned.
				charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
				charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
				
				return charsetDecoder;
          }
          else
          {
			  // if no charset specified only assume 1252
			  charsetDecoder = Charset.forName("windows-1252").newDecoder();
				        
			  charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			  charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
					
              return charsetDecoder;
          }
      }
}
