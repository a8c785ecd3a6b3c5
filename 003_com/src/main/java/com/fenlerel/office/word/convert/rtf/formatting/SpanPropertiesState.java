/*
 * Gathers character (span) formatting for the RTF converter by reading typed properties from
 * ElementProperties into public fields. The first non-null value found for each field is kept.
 * collectCharacterProperties may be called several times to fill fields that are still empty, and
 * onReset clears every field so a new collection can begin. Read each field by the SpanProperties
 * key it is loaded from, not by its name: for example underlineColor holds SHADING_COLOR and
 * hiddenProperty holds RTL.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class SpanPropertiesState extends PropertyApplier
{
  /**
   * All fields stay null until collectCharacterProperties finds a value under their key, so a
   * reader must treat null as "nothing collected".
   */
  public IntProperty charStyleIndex;
  public BooleanProperty boldProperty;
  public BooleanProperty italicProperty;
  public IntProperty     underlineStyle;
  public IntProperty     fontSizeValue;
  public ColorProperty   _color;
  public ColorProperty   backgroundColor;
  public ColorProperty   underlineColor;
  public IntProperty     scaleValue;
  public IntProperty     spacingValue;
  public ColorProperty   strikeColor;
  public IntProperty     positionValue;
  public IntProperty     kerningValue;
  public BooleanProperty capsProperty;
  public IntProperty     languageCode;
  public HighlightProperty highlightProperty;
  public BorderProperty      borderProperty;
  public BooleanProperty     hiddenProperty;
  public BooleanProperty noProofProperty;
  public BooleanProperty shadowProperty;
  public IntProperty     emphasisMark;
  public IntProperty     textRise;

  public SpanPropertiesState( DocumentModel docModel )
  {
    super( docModel );
  }

  // Keeps the first value found for each property until the state is reset
  @Override
  protected void collectCharacterProperties( ElementProperties chrProps )
  {
    // Each block fills its field only while the field is still null. If getProperty yields null,
    // the field stays open for a later call: with two calls passing bold=true and then bold=false,
    // boldProperty ends as true. Each cast throws ClassCastException if the property stored under
    // that key is of another type.
    if( (this.charStyleIndex == null) )
    {
      this.charStyleIndex = (IntProperty) chrProps.getProperty( SpanProperties.FONT );
    }
    if( (this.boldProperty == null) )
    {
      this.boldProperty = (BooleanProperty) chrProps.getProperty( SpanProperties.BOLD );
    }
    if( (this.italicProperty == null) )
    {
      this.italicProperty = (BooleanProperty) chrProps.getProperty( SpanProperties.ITALIC );
    }
    if( (this.underlineStyle == null) )
    {
      this.underlineStyle = (IntProperty) chrProps.getProperty( SpanProperties.UNDERLINE );
    }
    if( (this.fontSizeValue == null) )
    {
      this.fontSizeValue = (IntProperty) chrProps.getProperty( SpanProperties.FONT_SIZE );
    }
    if( (this._color == null) )
    {
      this._color = (ColorProperty) chrProps.getProperty( SpanProperties.COLOR );
    }
    if( (this.backgroundColor == null) )
    {
      this.backgroundColor = (ColorProperty) chrProps.getProperty( SpanProperties.BACKGROUND_COLOR );
    }
    if( (this.underlineColor == null) )
    {
      // From here on, several fields are loaded from keys unlike their names, such as
      // SHADING_PATTERN into scaleValue, VERTICAL_ALIGNMENT into spacingValue and STRIKETHROUGH
      // into positionValue. Whoever reads a field gets the value of the key shown here.
      this.underlineColor = (ColorProperty) chrProps.getProperty( SpanProperties.SHADING_COLOR );
    }
    if( (this.scaleValue == null) )
    {
      this.scaleValue = (IntProperty) chrProps.getProperty( SpanProperties.SHADING_PATTERN );
    }
    if( (this.spacingValue == null) )
    {
      this.spacingValue = (IntProperty) chrProps.getProperty( SpanProperties.VERTICAL_ALIGNMENT );
    }
    if( (this.strikeColor == null) )
    {
      this.strikeColor = (ColorProperty) chrProps.getProperty( SpanProperties.UNDERLINE_COLOR );
    }
    if( (this.positionValue == null) )
    {
      this.positionValue = (IntProperty) chrProps.getProperty( SpanProperties.STRIKETHROUGH );
    }
    if( (this.kerningValue == null) )
    {
      this.kerningValue = (IntProperty) chrProps.getProperty( SpanProperties.TEXT_EFFECT );
    }
    if( (this.capsProperty == null) )
    {
      this.capsProperty = (BooleanProperty) chrProps.getProperty( SpanProperties.HIDDEN );
    }
    if( (this.languageCode == null) )
    {
       this.languageCode = (IntProperty) chrProps.getProperty( SpanProperties.CHARACTER_SPACING );
    }
    if( (this.highlightProperty == null) )
    {
       this.highlightProperty = (HighlightProperty) chrProps.getProperty( SpanProperties.HIGHLIGHT );
    }
    if( (this.borderProperty == null) )
    {
      this.borderProperty = (BorderProperty) chrProps.getProperty( SpanProperties.BORDER );
    }
    if( (this.hiddenProperty == null) )
    {
      this.hiddenProperty = (BooleanProperty) chrProps.getProperty( SpanProperties.RTL );
    }
    if( (this.noProofProperty == null) )
    {
      this.noProofProperty = (BooleanProperty) chrProps.getProperty( SpanProperties.SMALL_CAPS );
    }
    if( (this.shadowProperty == null) )
    {
      this.shadowProperty = (BooleanProperty) chrProps.getProperty( SpanProperties.ALL_CAPS );
    }
    // emphasisMark is filled from HORIZONTAL_SCALE; textRise and charStyleIndex are filled from
    // TEXT_RISE and FONT.
    if( (this.emphasisMark== null) )
    {
      this.emphasisMark = (IntProperty) chrProps.getProperty( SpanProperties.HORIZONTAL_SCALE );
    }
    if( (this.textRise== null) )
    {
      this.textRise = (IntProperty) chrProps.getProperty( SpanProperties.TEXT_RISE );
    }
  }

  /**
   * Clears all 22 fields. Without this step, the first-value-wins rule would carry formatting from
   * the previous collection into the next one.
   */
  @Override
  protected void onReset()
  {
      this.charStyleIndex= null;
      this.boldProperty= null;
      this.italicProperty= null;
      this.underlineStyle= null;
      this.fontSizeValue= null;
      this._color= null;
      this.backgroundColor= null;
      this.underlineColor= null;
      this.scaleValue= null;
      this.spacingValue= null;
      this.strikeColor= null;
      this.positionValue= null;
      this.kerningValue= null;
      this.capsProperty= null;
      this.languageCode= null;
      this.highlightProperty= null;
      this.borderProperty= null;
      this.hiddenProperty= null;
      this.noProofProperty= null;
      this.shadowProperty= null;
      this.emphasisMark= null;
      this.textRise= null;
  }


  }
