/*
 * Builds the paragraphs of a shape's text as lists of runs, each paragraph carrying a LevelStyle,
 * and keeps up to ten level styles indexed by list level. reset must run before newParagraph or
 * setLevelStyle, since it creates the paragraph list and the level-style array, and newParagraph
 * must run before addRun, setCurrentStyle or getCurrentLevel. markBullet makes the next added run
 * a marker.
 */
package com.fenlerel.office.OOXML.shape;

import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.OOXML.shape.api.text.TextStyle;
import com.fenlerel.office.OOXML.shape.api.text.source.LevelStyleSource;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.OOXML.theme.BoxHost;

import java.util.Vector;

public class TextContext implements LevelStyleSource {
    protected ThemeBase context;
    protected Vector<Paragraph> paragraphs;
    protected Paragraph currentParagraph;
    protected boolean wrapText;
    protected int rootLevel;
	private boolean initialized;
	/**
	 * reset creates ten slots, so levels 0 to 9 can be stored; any other level throws in
	 * setLevelStyle.
	 */
	private LevelStyle[] levelStyles;
    private int listLevel;
    private int numberingIndex;
    private boolean pendingMarker;

    public TextContext()
    {
        wrapText = true;
        rootLevel = -1;
    }

    public void setCurrentStyle(LevelStyle levelStyle)
    {
    	currentParagraph.style = levelStyle;   	
	}

	public void setContext(ThemeBase context)
    {
        this.context = context;
    }

	@Override
	public void setLevelStyle(String masterType, int level, LevelStyle levelStyle)
	{
		levelStyles[level] = levelStyle;
	}

	public void addRun(String text,TextStyle style)
	{
        Run ptr;
        // a pending bullet marker replaces the run text
        if(pendingMarker)
        {
            pendingMarker=false;
            ptr=new Run("#", style);

        }
        else
            ptr = new Run(text, style);
    	currentParagraph.runs.add(ptr);
	}

    public void setWrapText(boolean wrapText)
    {
        this.wrapText = wrapText;
    }

	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;		
	}

	public void setRootLevel(int level)
	{
        rootLevel = level;        
	}

	public void setListLevel(int level)
	{
	    listLevel=level;		
	}

	public void setNumberingIndex(int index)
	{
        numberingIndex=index;		
	}

    @Override
    public LevelStyle getLevelStyle(String masterType, int level)
    {
    	LevelStyle p;
        try
        {
        	// A null slot falls back to LevelStyle.DEFAULT, and both paths go through clone. Any
        	// exception, including a level outside 0 to 9 or a call before reset, prints a stack
        	// trace and yields a new LevelStyle.
        	if (levelStyles[level] != null)
        	{
        		p = (LevelStyle) levelStyles[level].clone();
        	}
        	else
        	{
        		p = (LevelStyle)LevelStyle.DEFAULT.clone();
        	}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            p = new LevelStyle();
        }
        
        return p;        
    }

    @Override
    public BoxHost getShape() {
        return getContext();
    }

    public ThemeBase getContext()
    {
        return context;
    }

	/**
	 * In the fields reset here, -1 means unset. initialized is left alone; ShapeState sets it
	 * separately.
	 */
	public void reset()
	{
		currentParagraph = null;
        paragraphs = new Vector<Paragraph>();
        wrapText = true;
        rootLevel = -1;
		listLevel = -1;
        numberingIndex = -1;
		levelStyles = new LevelStyle[10];
        pendingMarker=false;
	}
	
	public void newParagraph()
    {
        currentParagraph = new Paragraph();
        paragraphs.add(currentParagraph);
        // Each new paragraph starts with the level-0 style.
        setCurrentStyle(getLevelStyle("", 0));
    }

    public void markBullet()
    {
        pendingMarker=true;
    }

	public Vector<Paragraph> getParagraphs()
    {
        return paragraphs;
    }

    public boolean isWrapText()
    {
        return wrapText;
    }

    public int getRootLevel()
    {
        return rootLevel;
    }

    public int getCurrentLevel()
    {
    	// After reset there is no current paragraph, so this throws until newParagraph is called.
    	return currentParagraph.style.level;
    }

	public LevelStyle[] getLevelStyles()
	{
		return levelStyles;
	}

    public static class Run
    {
        public String text;
        public TextStyle textStyle;

        public Run(String text, TextStyle textStyle)
        {
            this.text = text;
            this.textStyle = textStyle;
        }
    }

    public static class Paragraph
    {
        public Vector<Run> runs;
        public LevelStyle style;

        public Paragraph()
        {
            runs = new Vector<Run>();
            // Until setCurrentStyle replaces it, a paragraph refers to the shared DEFAULT instance
            // itself, not a clone.
            style = LevelStyle.DEFAULT;
        }
    }
    
	@Override
	public boolean isInitialized() 
	{
		return initialized;
	}

	public int getListLevel() 
    {
	    return listLevel;		
	}

    public int getNumberingIndex()
	{
        return numberingIndex;
    }
}
