/*
 * Handles the settings element of a word-processing package. While the element is open, the writer
 * context receives its content as the handler's content listener, and when it ends, the content
 * just read is recorded as an unknown data element. Of the child elements, only the colour-scheme
 * mapping and the even/odd-headers flag are acted on, and only when the context has a theme
 * writer. Every child, acted on or not, is then skipped, so nothing below it is parsed.
 */
package com.fenlerel.office.word.convert.docx.settings;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class SettingsHandler extends ElementHandler
{
    /**
     * Held weakly so this handler does not keep the context alive; each callback dereferences it
     * again.
     */
    protected WeakReference<DocxWriterContext> ctx;
    /**
     * Translates the colour names used as values in the settings colour-scheme mapping into the
     * theme's short slot names; a value missing from this table is dropped, not passed through.
     */
    protected HashMap<String, String> themeColorMap;

    public SettingsHandler(DocxWriterContext ctx)
    {
        super("settings");
        assert ctx != null;
        this.ctx = new WeakReference<DocxWriterContext>(ctx);

        themeColorMap = new HashMap<>();
        themeColorMap.put("light1", "lt1");
        themeColorMap.put("dark1", "dk1");
        themeColorMap.put("light2", "lt2");
        themeColorMap.put("dark2", "dk2");
        themeColorMap.put("accent1", "accent1");
        themeColorMap.put("accent2", "accent2");
        themeColorMap.put("accent3", "accent3");
        themeColorMap.put("accent4", "accent4");
        themeColorMap.put("accent5", "accent5");
        themeColorMap.put("accent6", "accent6");
        themeColorMap.put("hyperlink", "hlink");
        themeColorMap.put("followedHyperlink", "folHlink");
    }

    @Override
    public void elementEnded(BaseOoxmlHandler handler, String name) throws OOXMLException
    {
        super.elementEnded(handler, name);
        BaseOoxmlHandler.ContentListener listener = ctx.get();
        try {
            // The listener is detached before it hears of the end, mirroring elementStarted, which
            // attaches it before the start is reported.
            handler.clearContentListener();
            listener.onElementEnd(name);
            try {
                // keep the raw settings data as an unknown data element
                int pos = listener.getCurrentPosition();
                int size = (int) listener.getTotalLength();
                UnknownDataElement e = new UnknownDataElement(DocxPropertyIds.unknownPropId4, size, pos - size);
                ctx.get().applyUnknownData(e);
            } catch (IOException e) {
                throw new OOXMLException(e);
            }
        } catch (IOException e) {
            throw new OOXMLException(e);
        }
    }

    @Override
    public void childElementStarted(BaseOoxmlHandler handler, String name, Attributes attributes)
    {
        // Comparing the local name makes the checks hold whatever prefix the document binds to the
        // namespace.
        name = getLocalName(name, handler);
        // compat is skipped before the theme writer is looked up, so it is never inspected.
        if (name.compareTo("compat") == 0) {
            handler.redirectToSkip();

        } else {
            // Without a theme writer, neither the mapping nor the header flag is applied, but the
            // child is still skipped below.
            ThemeBase tb = ctx.get().getXmlWriter();
            if (tb != null) {
                if (name.compareTo("clrSchemeMapping") == 0) {
                    // Each attribute becomes one entry, for example bg1="light1" gives bg1 → lt1;
                    // an absent attribute, or a value not in themeColorMap, leaves its key out.
                    HashMap<String, String> nameMap = new HashMap<>();
                    String attr = getAttribute(attributes, "bg1", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("bg1", mapped);
                        }
                    }
                    attr = getAttribute(attributes, "t1", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("t1", mapped);
                        }
                    }
                    attr = getAttribute(attributes, "bg2", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("bg2", mapped);
                        }
                    }
                    attr = getAttribute(attributes, "t2", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("t2", mapped);
                        }
                    }

                    attr = getAttribute(attributes, "accent1", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("accent1", mapped);
                        }
                    }
                    attr = getAttribute(attributes, "accent2", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("accent2", mapped);
                        }
                    }
                    attr = getAttribute(attributes, "accent3", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("accent3", mapped);
                        }
                    }
                    attr = getAttribute(attributes, "accent4", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("accent4", mapped);
                        }
                    }
                    attr = getAttribute(attributes, "accent5", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("accent5", mapped);
                        }
                    }
                    attr = getAttribute(attributes, "accent6", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("accent6", mapped);
                        }
                    }

                    attr = getAttribute(attributes, "hyperlink", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("hyperlink", mapped);
                        }
                    }
                    attr = getAttribute(attributes, "followedHyperlink", handler);
                    if (attr != null) {
                        String mapped = themeColorMap.get(attr);
                        if (mapped != null) {
                            nameMap.put("followedHyperlink", mapped);
                        }
                    }

                    // These four aliases are added whatever the attributes held, and their keys
                    // differ from the attribute keys, so the map always has at least these
                    // entries.
                    nameMap.put("background1", "lt1");
                    nameMap.put("background2", "lt2");
                    nameMap.put("text1", "dk1");
                    nameMap.put("text2", "dk2");

                    tb.setNameMap(nameMap);

                } else if (name.compareTo("evenAndOddHeaders") == 0) {
                    // A bare evenAndOddHeaders element without val counts as on; otherwise the
                    // value is read with BooleanProperty2.parseBoolean.
                    String boolValStr = getAttribute(attributes, "val", handler);
                    boolean boolVal = true;
                    if (boolValStr != null) {
                        boolVal = BooleanProperty2.parseBoolean(boolValStr);
                    }
                    // 604: even and odd headers property
                    ctx.get().setProperty(604,
                                          BooleanProperty.fromBoolean(boolVal));
                }
            }

            // Reached for every child other than compat, whether or not it was acted on, so no
            // nested content of the settings children is handled further.
            handler.redirectToSkip();
        }
    }

    // forward the element start to the text context
    @Override
    public void elementStarted(String uri, Attributes attributes, BaseOoxmlHandler handler) throws OOXMLException
    {
        super.elementStarted(uri, attributes, handler);
        try {
            BaseOoxmlHandler.ContentListener listener = ctx.get();
            // The listener is attached before the start is forwarded, so it sees the settings
            // element from its opening tag; elementEnded clears it again.
            handler.setContentListener(listener);
            listener.onElementStart(uri, attributes);
        } catch (IOException e) {
            throw new OOXMLException(e);
        }
    }
}
