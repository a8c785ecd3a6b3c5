/*
 * Shows a hint panel for the function call being typed in a spreadsheet cell, and keeps it in step
 * with the cell text. parseAtCursor finds the call around the cursor in formulaText and stores a
 * tree of Token ranges in currentSpan. updateNavigator passes that tree to the FunctionNavigator
 * view, getArgumentIndex finds the argument under the cursor, and a SelectionManager carries the
 * colored highlights to the table view. The navigator's click callbacks edit the cell text
 * themselves and then parse it again. show and hide run slide animations that finish in
 * onAnimationEnd. formulaText and currentSpan are always replaced together, because every token
 * offset points into formulaText.
 */
package com.fenlerel.office.excel.ui;

import android.text.Editable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.tableView.SelectionManager;
import com.fenlerel.office.excel.tableView.TableView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.an;

public class FormulaHintController implements Animation.AnimationListener, FunctionNavigator.Callback
{
        /**
         * Held weakly, so the controller does not keep the viewer alive. getViewer returns null
         * once the referent is gone, but the three view lookups dereference it directly.
         */
        protected WeakReference<ExcelViewer> _excelRef = null;

    /**
     * Copy of the cell text that every offset in currentSpan refers to; null after clear.
     */
    protected String     formulaText = null;
    /**
     * Root group (type 4) for the parsed call, or null when nothing was recognized. For a function
     * it holds a type 1 name token, type 5 parenthesis tokens and a type 2 argument group.
     */
    protected TokenGroup currentSpan = null;

    /**
     * Table-view animation built in show: the slide followed by an alpha step that starts after
     * it.
     */
    private AnimationSet showSet = null;

        /**
         * Translate part of showSet; onAnimationEnd compares against it to make the panel visible.
         */
        private Animation    showSlide = null;

        private AnimationSet spareSet  = null;

        /**
         * Built in slideOutPanel; when it ends, onAnimationEnd sets the panel and navigator to
         * GONE.
         */
        private Animation    hideSlide = null;

        /**
         * Built in initAnimations: slides the navigator in from the right while fading it in.
         */
        private AnimationSet slideInSet = null;

        /**
         * Slides the navigator out to the left while fading it out; when it ends, slideOutPanel
         * runs.
         */
        private AnimationSet slideOutSet = null;

    /**
     * Highlight currently handed to the table view, or null for none. When it is set, it is the
     * same object as highlightBuilder.
     */
    private SelectionManager highlight = null;

    /**
     * Single reusable builder for the controller's lifetime. It is reset from the table selection
     * before each fill, and setWorkbook gives it its workbook.
     */
    private SelectionManager highlightBuilder = new SelectionManager();

    /**
     * True while this class inserts text itself; updateNavigator then forces refresh to false.
     */
    private boolean updatingText = false;

        /**
         * Set by show once the table animation starts; cleared by hide and when the show slide
         * ends.
         */
        private boolean showing = false;

    /**
     * Inclusive character range [_start, _end] into formulaText plus a type code.
     */
    static class Token
    {
        public Token (int start, int end, int type)
        {
            _start = start;
            _end   = end;
            _type  = type;
        }

        /**
         * The end is inclusive, so one is added for substring's exclusive end. In "=SUM(A1)", a
         * token from 1 to 3 gives "SUM". The range must lie inside txt.
         */
        public String getText (String txt)
        {
            if (txt == null)
                return null;
            return txt.substring (_start, _end + 1);
        }

        protected int _start = 0;

        protected int _end = 0;

        protected int _type = 0;
    }

    /**
     * A token with an ordered list of children; the list is created on the first addChild.
     */
    static class TokenGroup extends Token
    {
        public TokenGroup (int start, int end, int type)
        {
            super (start, end, type);
        }

        public void addChild (Token token)
        {
            if (_childs == null)
                _childs = new ArrayList<Token> ();
            _childs.add (token);
        }

        public int getChildCount ()
        {
            return (_childs == null)? 0 : _childs.size();
        }

        public Token getChild (int index)
        {
            if ((_childs == null) || (index < 0) || (index >= _childs.size()))
                return null;
            return _childs.get (index);
        }

        /**
         * Linear scan from the front; returns null for no children or no match.
         */
        public Token findFirstChildOfType (int type)
        {
            if (_childs == null)
                return null;
            int count = _childs.size();
            if (count > 0)
            {
                for (int i = 0; i < count; i ++)
                {
                    Token child = _childs.get (i);
                    if ((child != null) && (child._type == type))
                        return child;
                }
            }
            return null;
        }

        /**
         * Returns the match at zero-based position skip among children of the given type. skip 0
         * gives the first match and skip 1 the second; too few matches give null.
         */
        public Token findChild (int skip, int type)
        {
            if (_childs == null)
                return null;
            int count = _childs.size();
            if (count > 0)
            {
                int found = -1;
                for (int i = 0; i < count; i ++)
                {
                    Token child = _childs.get (i);
                    if ((child != null) && (child._type == type))
                    {
                        found ++;
                        if (found == skip)
                            return child;
                    }
                }
            }
            return null;
        }

        /**
         * Counts every child with the given type, in any position; no children gives 0.
         */
        public int countChildrenOfType (int type)
        {
            if (_childs == null)
                return 0;
            int count = _childs.size();
            if (count > 0)
            {
                int found = 0;
                for (int i = 0; i < count; i ++)
                {
                    Token child = _childs.get (i);
                    if ((child != null) && (child._type == type))
                        found ++;
                }
                return found;
            }
            return 0;
        }

        protected ArrayList<Token> _childs = null;
    }

    /**
     * Main constructor for this class
     */
    public FormulaHintController (ExcelViewer viewer)
    {
                // Only the viewer reference is kept. init must run afterwards to build the
                // animations and register as the navigator callback.
                _excelRef  = new WeakReference<ExcelViewer> (viewer);
    }

    /**
     * Apply highlight to last argument
     */
    private void applyHighlight ()
    {
        // Adds an empty colored entry to the highlight for an argument about to be entered. If no
        // highlight exists, the shared builder is reset from the table selection and used. Every
        // failure is swallowed.
        try
        {
            ExcelViewer excel = getViewer();
            TableView tviv = excel.getTableView();
            if (highlight == null)
            {
                Selection sm = tviv.getSelection();
                highlightBuilder.reset (sm);
                highlight = highlightBuilder;
            }
            CellText ctxt = excel.getCellText ();
            // A cursor sitting at position 0, with start and end both 0, adds nothing.
            if ((ctxt.getSelectionStart() > 0) || (ctxt.getSelectionEnd() > 0))
            {
                FunctionNavigator nav = getNavigator();
                int strong = nav.getParamColor ();
                // The strong color comes from the navigator's parameter color; the weak one is a
                // darker shade. Both get translucency.
                strong = FunctionNavigator.withTranslucency (strong);
                int weak = FunctionNavigator.darkenColor (strong);
                weak = FunctionNavigator.withTranslucency (weak);
                // The new entry's index becomes current.
                int index = highlight.addEmptySelection (strong, weak);
                highlight.setCurrentIndex (index);
                if (currentSpan != null)
                    ctxt.markRange (currentSpan._end + 1, currentSpan._end + 1);
                tviv.setSelectionMode (highlight);
                tviv.postInvalidate();
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Parse subspan to tokens (for cases when we don't have function context)
     */
    private void parseSpanTokens (Token arg)
    {
        // Splits the range of arg at top-level + - * / characters, tracking parenthesis depth in
        // level. Only when at least one operator is found is currentSpan replaced: a type 4 group
        // wraps a type 2 group of operand tokens (type 3) and operator tokens (type 0). For
        // "=A1+B2" with arg 1..5 the children are [1,2] type 3, [3,3] type 0 and [4,5] type 3.
        int start = arg._start;
        int pos = arg._start;
        int level = 0;
        Token token = null;
        TokenGroup span = null;
        TokenGroup subSpan = null;
        while (pos <= arg._end)
        {
            char c = formulaText.charAt (pos);
            boolean op = false;
            // Parenthesis characters themselves never count as operators, and operators nested
            // inside parentheses are skipped.
            if (c == '(')
                level ++;
            else if (c == ')')
                level --;
            else if (level <= 0)
                op = isOperator (c);

            if (op)
            {
                if (span == null)
                {
                    span = new TokenGroup (arg._start, arg._end, 4);
                    subSpan = new TokenGroup (arg._start, arg._end, 2);
                    span.addChild (subSpan);
                }

                if (start < pos)
                    subSpan.addChild (new Token (start, pos - 1,  3));

                // Consecutive operators extend the previous operator token. In "=A1--B2" the two
                // minus signs become one token from 3 to 4, and no empty operand appears between
                // them.
                if ((token != null) && (token._end == pos - 1))
                    token._end = pos;
                else
                {
                    token = new Token (pos, pos,  0);
                    subSpan.addChild (token);
                }
                start = pos + 1;
            }
            pos ++;
        }
        // With no operator found, currentSpan is left as it was.
        if (span != null)
        {
            if (start <= arg._end)
                subSpan.addChild (new Token (start, arg._end,  3));
            currentSpan = span;
        }
    }

    /**
     * Compare two regions
     * @return true for same regions
     */
    private boolean regionEquals (String txt1, int t1Start, int t1End, String txt2, int t2Start, int t2End)
    {
        // Ends are exclusive, so callers pass _end + 1. Lengths must match first, then characters
        // are compared one by one. An index outside either string gives false, not an exception.
        boolean rv = false;
        int baseLength = t1End - t1Start;
        if (baseLength == t2End - t2Start)
        {
            for (int i = 0; i < baseLength; i ++)
                try
                {
                    if (txt1.charAt (t1Start + i) != txt2.charAt (t2Start + i))
                        return rv;
                }
                catch (Throwable t)
                {
                    return rv;
                }
            rv = true;
        }
        return rv;
    }

    /**
     * Parse existing function
     * @param nameStart start of the function name
     * @param argsStart position of the opening parenthesis
     * @param argsEnd position of the closing parenthesis
     * @param startPos position used to pick the argument to parse further
     */
    private void buildFunctionSpan (int nameStart, int argsStart, int argsEnd, int startPos)
    {
        // Builds the tree for a call whose name starts at nameStart, with '(' at argsStart and its
        // closing at argsEnd. For "=SUM(A1,B2)" with (1, 4, 10) the tree is: name 1..3, '(' at 4,
        // argument group 5..9 holding A1 5..6, the comma 7..7 and B2 8..9, then ')' at 10.
        if (nameStart >= argsStart)
            return;
        String formula = formulaText;
        char c;
        TokenGroup span = new TokenGroup (nameStart, argsEnd, 4);
        currentSpan = span;
        int nameLast = -1;
        // The name ends before its first separator. If the first character is already a separator,
        // the whole text up to '(' is taken as the name.
        for (int i = nameStart; i < argsStart; i ++)
        {
            c = formula.charAt (i);
            if (isSeparator (c))
                break;
            nameLast = i;
        }
        if (nameLast < 0)
            nameLast = argsStart - 1;

        // A name token is created for a name of one character or more. The text between the name
        // and '(' becomes a type 0 token.
        if (nameLast >= nameStart)
        {
            Token nameTok = new Token (nameStart, nameLast,  1);
            span.addChild (nameTok);
        }
        // nameLast now points just past the name. Any text left before '(' becomes a type 0 token,
        // such as the space in "SUM (".
        nameLast ++;

        if (nameLast < argsStart)
        {
            Token rest = new Token (nameLast, argsStart - 1,  0);
            span.addChild (rest);
        }

        Token argsStartToken = new Token (argsStart, argsStart, 5);
        span.addChild (argsStartToken);

        argsStart ++;
        TokenGroup argGroup = null;
        Token startToken = null;

        // For "SUM()" the parentheses are adjacent, so no argument group is added.
        if (argsStart < argsEnd)
        {
            argGroup = new TokenGroup (argsStart, argsEnd - 1, 2);
            span.addChild (argGroup);
        }

        Token argsEndToken = new Token (argsEnd, argsEnd, 5);
        span.addChild (argsEndToken);

        if (argGroup != null)
        {
            int start = argsStart;
            int level = 0;
            // Splits on commas at depth 0 only, so commas inside nested calls stay inside their
            // argument. Empty arguments, as in ",,", give a comma token but no type 3 token.
            for (int i = argsStart; i < argsEnd; i ++)
            {
                c = formula.charAt  (i);
                if (c == '(')
                    level ++;
                else if (c == ')')
                    level --;
                else if ((c == ',') && (level <= 0))
                {
                    if (start < i)
                    {
                        Token tok = new Token (start, i - 1,  3);
                        argGroup.addChild (tok);
                        // The first argument whose range, including the comma right after it,
                        // contains startPos is chosen for a finer split.
                        if ((startToken == null) && (start <= startPos) && (i >= startPos))
                            startToken = tok;
                    }

                    argGroup.addChild (new Token (i, i, 0));
                    start = i + 1;
                }
            }
            if (start < argsEnd)
            {
                Token puretoken = new Token (start, argsEnd - 1,  3);
                argGroup.addChild (puretoken);
                if ((startToken == null) && (start <= startPos) && (argsEnd >= startPos))
                    startToken = puretoken;
            }
            if (startToken != null)
                            {
                                // If the chosen argument contains an operator, parseSpanTokens
                                // replaces currentSpan with that argument's operator tree, and the
                                // function tree is dropped.
                                parseSpanTokens (startToken);
                        }
        }
    }

    /**
     * Check given character for being an operator
     */
    private boolean isOperator (char c)
    {
        // Only the four arithmetic characters. isMathOperator also covers '=', '<' and '>', which
        // end names and calls instead.
        switch (c)
        {
            case '+':
            case '-':
            case '*':
            case '/':
                return true;
            default:
                return false;
        }
    }

    /**
     * Update controller completely from beginning
     */
    protected void updateFromCell ()
    {
        // Full rebuild: clear, copy the text, parse at the cursor, refresh the navigator, then
        // select the argument under the cursor. Otherwise applyHighlight runs when there is no
        // span at all, or when the cursor is just past the span and the navigator ends with text.
        // Any failure clears the analysis.
        try
        {
            clear();
            ExcelViewer excel = getViewer();
            if ((excel != null))
            {
                CellText ctxt = excel.getCellText();
                if (ctxt != null)
                {
                    Editable txt = ctxt.getText();
                    if (txt != null)
                    {
                        formulaText = txt.toString();
                        int cursorPos = ctxt.getSelectionStart();
                        parseAtCursor (cursorPos);
                        int argIndex = getArgumentIndex (cursorPos);
                        updateNavigator (true);
                        FunctionNavigator nav = getNavigator();
                        if (argIndex >= 0)
                        {
                            nav.selectItem (false, argIndex);
                            highlightArgument (argIndex);
                        }
                        else if (currentSpan != null)
                        {
                            if ((currentSpan._end + 1 == cursorPos) && nav.getEndsWithText())
                                applyHighlight();
                        }
                        else
                            applyHighlight();
                    }
                }
            }
        }
        catch (Throwable e)
        {
            clear();
        }
    }

    /**
     * Handle action associated with 'name' click in navigator
     */
    @Override
    public void onNameClick ()
    {
        // Selects the whole call text in the cell, using an exclusive end of _end + 1, and clears
        // the active highlight entry by setting index -1. Editing mode is switched on around
        // requestFocus and off again before the selection changes. The catch path makes the cursor
        // visible again and resets the programmatic flag.
        try
        {
            TokenGroup cspan = currentSpan;
            if ((cspan != null) && (formulaText != null))
            {
                int start = cspan._start;
                int end = cspan._end;
                ExcelViewer excel = getViewer();
                CellText ctxt = excel.getCellText();
                excel.setCellEditing (true);
                ctxt.requestFocus();
                excel.setCellEditing (false);
                // The programmatic-change flag is set only while the selection is changed here.
                ctxt.setProgrammaticChange (true);
                ctxt.beginEdit();
                ctxt.setSelection (start, end + 1);
                ctxt.setProgrammaticChange (false);
                if (highlight != null)
                {
                    highlight.setCurrentIndex (-1);
                    excel.getTableView().postInvalidate();
                }
                excel.notifyScrollChanged();
            }
        }
        catch (Throwable e)
        {
            try
            {
                ExcelViewer excel = getViewer();
                CellText ctxt = excel.getCellText();
                ctxt.setCursorVisible (true);
                ctxt.setProgrammaticChange (false);
                if (highlight != null)
                    highlight.setCurrentIndex (-1);
                excel.notifyScrollChanged();
            }
            catch (Throwable ee)
            {
            }
        }
    }

    /**
     * Handle action associated with ellipsis click
     */
    @Override
    public void onEllipsisClick ()
    {
        // Appends an empty argument, then rebuilds the navigator without refresh and selects the
        // argument at the new cursor. Nothing here is caught, so exceptions reach the caller.
        insertNextArgument();
        ExcelViewer excel = getViewer();
        CellText ctxt = excel.getCellText();
        int cursorPos = ctxt.getSelectionStart();
        int argIndex = getArgumentIndex (cursorPos);
        updateNavigator (false);
        FunctionNavigator nav = getNavigator();
        if (argIndex >= 0)
        {
            nav.selectItem (false, argIndex);
            highlightArgument (argIndex);
        }
        else if (nav.getEndsWithText())
            applyHighlight();
        nav.invalidate();
    }

    /**
     * Returns ellipsis touch button
     */
    protected ImageButton getToggleButton ()
    {
        // Views are looked up on the viewer on every call rather than cached.
        return (ImageButton) _excelRef.get().findViewById (AppResources.AppViewIds.ellipsis_button);
    }

    /**
     * Returns owned navigator view
     */
    public FunctionNavigator getNavigator ()
    {
        return (FunctionNavigator) _excelRef.get().findViewById (AppResources.AppViewIds.function_navigator);
    }

    /**
     * Returns outer panel layout
     */
    public LinearLayout getPanelLayout ()
    {
        return (LinearLayout) _excelRef.get().findViewById (AppResources.AppViewIds.function_panel);
    }

    /**
     * Release all navigator's resources
     */
    public void release ()
    {
        try
        {
            // Detaches the callback and the workbook; errors are ignored.
            getNavigator().setCallback (null);
            highlightBuilder.setWorkbook (null);
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Prepare animations
     */
    protected void initAnimations ()
    {
        // Both sets last 260 ms and report to this listener. The slide distance is 300 units
        // scaled by ColumnModel: in from +fullWidth to 0, and out from 0 to -fullWidth.
        ColumnModel cm = new ColumnModel (getViewer());
        int fullWidth = cm.scaledSize (300);
        slideInSet = new AnimationSet (true);
        Animation slideIn = new TranslateAnimation (Animation.ABSOLUTE, fullWidth,
                                                    Animation.ABSOLUTE, 0,
                                                    Animation.ABSOLUTE, 0,
                                                    Animation.ABSOLUTE, 0);
        slideIn.setDuration (260);
        slideInSet.addAnimation (slideIn);
        Animation appear = new AlphaAnimation (0.0f, 1.0f);
        appear.setDuration (260);
        slideInSet.addAnimation (appear);
        slideInSet.setAnimationListener (this);
        slideOutSet = new AnimationSet (true);
        Animation slideOut = new TranslateAnimation (Animation.ABSOLUTE, 0,
                                                     Animation.ABSOLUTE, -fullWidth,
                                                     Animation.ABSOLUTE, 0,
                                                     Animation.ABSOLUTE, 0);
        slideOut.setDuration (260);
        slideOutSet.addAnimation (slideOut);
        Animation disappear = new AlphaAnimation (1.0f, 0.0f);
        disappear.setDuration (260);
        slideOutSet.addAnimation (disappear);
        slideOutSet.setAnimationListener (this);
    }

    /**
     * Handle text change in underlying cell text component
     */
    public void onTextChanged ()
    {
        // Runs after a user edit. If the navigator has no ellipsis and sameSpan finds the same
        // call, only the argument values are pushed, through updateArgumentHighlight. Otherwise
        // the navigator is rebuilt. Null text hides the panel, and errors are swallowed.
        try
        {
            ExcelViewer excel = getViewer();
            CellText ctxt = excel.getCellText();
            Editable txt = ctxt.getText();
            if (txt == null)
            {
                hide();
                return;
            }
            // The old text and span are kept so sameSpan can compare the name across both texts.
            String formula = formulaText;
            TokenGroup prevSpan = currentSpan;
            formulaText = txt.toString();
            // Cleared before parsing because parseAtCursor returns early without touching
            // currentSpan. A stale span would then index the new text.
            currentSpan = null;

            int cursor = ctxt.getSelectionStart();
            parseAtCursor (cursor);
            int argIndex = getArgumentIndex (cursor);

            FunctionNavigator nav = getNavigator();
            if ((nav.getHasEllipsis() == false) && sameSpan (prevSpan, formula, currentSpan))
            {
                updateArgumentHighlight ();
                if (argIndex >= 0)
                {
                    nav.selectItem (false, argIndex);
                    highlightArgument (argIndex);
                    nav.invalidate();
                }
                else if ((currentSpan != null) &&
                         ((currentSpan._end + 1) == cursor) &&
                         (nav.getEndsWithText()))
                        applyHighlight();
            }
            else
            {
                updateNavigator (true);
                if (argIndex >= 0)
                {
                    nav.selectItem (false, argIndex);
                    highlightArgument (argIndex);
                }
                else if (nav.getEndsWithText() || (currentSpan == null))
                    applyHighlight();
                nav.invalidate();
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Update highlight where there's only arguments changes
     */
    protected void updateArgumentHighlight ()
    {
        // Takes the highlight aside and sets the field to null, so every early return and failure
        // leaves no highlight. Walks the type 3 children in order, numbering them from 0. For
        // "=SUM(A1,B2)" that pushes param 0 "A1" and param 1 "B2" into the saved manager. The
        // manager is then restored with no current entry.
        try
        {
            SelectionManager sm = highlight;
            if (sm == null)
                return;
            highlight = null;
            FunctionNavigator nav = getNavigator();
            if ((nav == null) || (currentSpan == null) || (formulaText == null))
            {
                getViewer().getTableView().setSelectionMode (highlight);
                return;
            }
            int index = -1;
            TokenGroup span = (TokenGroup) currentSpan.findFirstChildOfType (2);
            if (span == null)
            {
                getViewer().getTableView().setSelectionMode (highlight);
                return;
            }
            int count = span.getChildCount();
            for (int i = 0; i < count; i ++)
            {
                Token token = span.getChild (i);
                if ((token != null) && (token._type == 3))
                {
                    index ++;
                    String arg = formulaText.substring (token._start, token._end + 1);
                    nav.setParamValue (index, arg, sm);
                }
            }
            highlight = sm;
            highlight.setCurrentIndex (-1);
            getViewer().getTableView().setSelectionMode (highlight);
            getViewer().getTableView().postInvalidate();
        }
        catch (Throwable e)
        {
            highlight = null;
            getViewer().getTableView().setSelectionMode (highlight);
        }
    }

    /**
     * Show only navigator based on current analyze
     */
    protected void showNavigator ()
    {
        // Makes the navigator visible; it slides in only if init has built the animations.
        FunctionNavigator nav = getNavigator();
        nav.setVisibility (View.VISIBLE);
        if (slideInSet != null)
            nav.startAnimation (slideInSet);
    }

    /**
     * Hide all parts of component
     */
    protected void slideOutPanel ()
    {
        // Returns early if the panel is already GONE, so the animation never runs twice. The
        // height is read before the panel and navigator are set to GONE.
        LinearLayout llayout = getPanelLayout();
        if (llayout.getVisibility() == View.GONE)
            return;
        int height = llayout.getHeight();
        getNavigator().setVisibility (View.GONE);
        llayout.setVisibility (View.GONE);
        // The table view moves from a Y offset equal to the panel height back to 0 over 320 ms.
        TranslateAnimation ta = new TranslateAnimation (Animation.ABSOLUTE, 0,
                                                        Animation.ABSOLUTE, 0,
                                                        Animation.ABSOLUTE, height,
                                                        Animation.ABSOLUTE, 0);
            ta.setDuration (320);
        hideSlide = ta;
        hideSlide.setAnimationListener (this);
        getViewer().getTableView().startAnimation (hideSlide);

    }

    /**
     * Insert next empty argument
     */
    protected void insertNextArgument ()
    {
        // Inserts ", " at the end of the current call and selects the space, so typing replaces
        // it. For "=SUM(A1)" with span 1..7, the last character is ')', so the text becomes
        // "=SUM(A1, )" and positions 8 to 9 are selected. updatingText stays true during the edit
        // so updateNavigator does not refresh.
        try
        {
            TokenGroup span = currentSpan;
            if ((span != null) && (formulaText != null))
            {
                int start = span._start;
                int end = span._end;
                int length = formulaText.length();
                char last = ((end < length)? formulaText.charAt (end) : 0);
                updatingText = true;

                ExcelViewer excel = getViewer();
                excel.setCellEditing (true);
                CellText ctxt = excel.getCellText();
                ctxt.requestFocus();
                excel.setCellEditing (false);
                ctxt.setProgrammaticChange (true);
                                                        // If the call is not closed, the insertion goes
                                                        // after its last character instead of before ')'.
                                                        if (last != ')')
                                                                end      ++;
                // Clamped so the insertion point never passes the text length.
                int selPos = (end <= length) ? end : length;
                ctxt.beginEdit();
                ctxt.setSelection (selPos, selPos);
                ctxt.insertText (", ");
                ctxt.setSelection (selPos + 1, selPos + 2);
                excel.getTableView().postInvalidate();
                ctxt.setProgrammaticChange (false);
                Editable txt = ctxt.getText();
                if (txt == null)
                {
                    updatingText = false;
                    hide();
                    return;
                }
                formulaText = txt.toString();
                currentSpan = null;
                // Parses again from the old span start, not the cursor, so the same call is found
                // in the new text.
                parseAtCursor (start);
                updatingText = false;
            }
        }
        catch (Throwable e)
        {
            // Recovery resets updatingText first, then restores the cursor and the programmatic
            // flag.
            try
            {
                updatingText = false;
                ExcelViewer excel = getViewer();
                CellText ctxt = excel.getCellText();
                ctxt.setCursorVisible (true);
                ctxt.setProgrammaticChange (false);
                if (highlight != null)
                    highlight.setCurrentIndex (-1);
                excel.notifyScrollChanged();
            }
            catch (Throwable ee)
            {
            }

        }
    }

    /**
     * Handle full text edit for current span
     */
    public void refreshOnEdit ()
    {
        // Parses again after a full edit. The navigator is rebuilt only when the new span has no
        // name token, when the argument group's child count changed, or when the navigator has an
        // ellipsis. The count includes commas and operator tokens: "SUM(A1)" has 1 child and
        // "SUM(A1,B2)" has 3.
        try
        {
            boolean refreshNeeded = false;
            TokenGroup cspan = currentSpan;
            if ((cspan != null) && (formulaText != null))
            {
                int start = cspan._start;
                ExcelViewer excel = getViewer();
                CellText ctxt = excel.getCellText();
                int cursorPos = ctxt.getSelectionStart();
                Editable editable = ctxt.getText();
                if (editable == null)
                {
                    hide();
                    return;
                }
                formulaText = editable.toString();
                // Changed text (number of args or args itself)
                int argsSize = 0;
                int newArgsSize  = 0;
                if (cspan != null)
                {
                    TokenGroup tokenGroup = cspan;
                    TokenGroup oldArgs = null;
                    if ((tokenGroup != null))
                            oldArgs = (TokenGroup) tokenGroup.findFirstChildOfType (2);
                    if (oldArgs != null)
                        argsSize = oldArgs.getChildCount();
                }
                // If the parse finds nothing, currentSpan stays null and newArgsSize stays 0.
                currentSpan = null;
                parseAtCursor (start);
                if (currentSpan != null)
                {
                    TokenGroup tokenGroup = currentSpan;
                    Token name = tokenGroup.findFirstChildOfType (1);
                    if (name == null)
                        refreshNeeded = true;
                    else
                    {
                        TokenGroup newArgs = (TokenGroup) tokenGroup.findFirstChildOfType (2);
                        if (newArgs != null)
                            newArgsSize = newArgs.getChildCount();
                    }
                }
                FunctionNavigator nav = getNavigator();
                if (refreshNeeded || (newArgsSize != argsSize) || nav.getHasEllipsis())
                {
                    int argIndex = getArgumentIndex (cursorPos);
                    updateNavigator (false);
                    if (argIndex >= 0)
                    {
                        nav.selectItem (false, argIndex);
                        highlightArgument (argIndex);
                    }
                    else if (nav.getEndsWithText())
                        applyHighlight();
                    nav.invalidate();
                }

            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Returns state of inner indication machine
     */
    public boolean isShowing ()
    {
        return showing;
    }

    /**
     * Checks for same context
     */
    protected boolean sameSpan (TokenGroup span1, String text1, TokenGroup span2)
    {
        // Two spans match when both have a name token, the name text is equal across the old and
        // new texts, and the argument groups have the same child count. Two spans with no argument
        // group also match.
        if (span1 == null)
            return false;
        if (span2 == null)
            return false;
        Token name1 = span1.findFirstChildOfType (1);
        Token name2 = span2.findFirstChildOfType (1);
        if (name1 == null)
            return false;
        else if (name2 == null)
            return false;
        if (text1 == null)
            return false;
        if (formulaText == null)
            return false;
        if (!regionEquals (text1, name1._start, name1._end + 1, formulaText, name2._start, name2._end + 1))
            return false;
        TokenGroup t1 = (TokenGroup) span1.findFirstChildOfType (2);
        TokenGroup t2 = (TokenGroup) span2.findFirstChildOfType (2);
        if (t1 == null)
            return (t2 == null);
        else if (t2 == null)
            return false;
        int count1 = t1.getChildCount();
        int count2 = t2.getChildCount();
        return count1 == count2;
    }

    /**
     * Update navigator from currentSpan
     */
    protected void updateNavigator (boolean refresh)
    {
        // The highlight is dropped first, and it is restored only if the navigator added at least
        // one selection to the builder. With no span the navigator is cleared and the table's
        // selection mode is left alone.
        highlight = null;
        FunctionNavigator nav = getNavigator();
        if (nav != null)
        {
            nav.clear();
            if (currentSpan != null)
            {
                TokenGroup span = currentSpan;
                Token nameToken = (span != null)? span.findFirstChildOfType (1) : null;
                String name = null;
                if (nameToken != null)
                    name = nameToken.getText (formulaText);
                ExcelViewer excel = getViewer();
                TableView tviv = excel.getTableView();
                Selection sm = tviv.getSelection();
                highlightBuilder.reset (sm);

                // Programmatic edits never request a navigator refresh.
                refresh = updatingText ? false : refresh;
                nav.setFormula (name, currentSpan, formulaText, highlightBuilder, refresh);
                if ((highlightBuilder != null) && (highlightBuilder.size() > 0))
                    highlight = highlightBuilder;
                tviv.setSelectionMode (highlight);
            }
        }
    }

    /**
     * Reset current analyze
     */
    public void clear ()
    {
        try
        {
            // Both fields are reset together so no offsets outlive their text.
            formulaText = null;
            currentSpan = null;
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Assign workbook to highlighter
     */
    public void setWorkbook (an wb)
    {
        // The workbook is kept by the highlight builder, which release later clears.
        highlightBuilder.setWorkbook (wb);
    }

    /**
     * Locate the function call around the given position and build the current span
     */
    protected void parseAtCursor (int sourcePos)
    {
        // Finds the call around sourcePos, in order. First, a cursor at the very end may move back
        // to an unclosed '('. Then it scans forward for the call's '(' or an unmatched ')'. Next
        // it finds the partner parenthesis, and finally scans back for the name. For "=SUM(A1,B2)"
        // with the cursor at 9, the forward scan meets ')' at 10, the backward scan finds '(' at
        // 4, the name starts at 1, and buildFunctionSpan(1, 4, 10, 9) follows.
        String formula = formulaText;
        if ((formula == null) || (formula.length() <= 0))
            return;
        char c;
        int i;
                int length = formula.length();
                // For "=SUM(A1" with the cursor at 7, the scan passes '1' and 'A' and stops at '('
                // at 4, which becomes the start. A ')' or an operator stops the scan first. Index
                // 0 is never checked.
                if (sourcePos == length)
                {
                        int openPos = -1;
                        for (i = length - 1; i > 0; i --)
                        {
                                c = formula.charAt (i);
                                if (c == ')')
                                        break;
                                if (isMathOperator (c))
                                        break;
                                if (c == '(')
                                {
                                        openPos = i;
                                        break;
                                }
                        }
                        if (openPos > 0)
                                sourcePos = openPos;
                }

        boolean argsStarted = false;
        boolean functionFinished = false;
        boolean argsFinished = false;
        boolean multiple = false;
        int argsStart = -1;
        int argsEnd = -1;
        int level = 0;

        // A comma or an operator seen before any '(' marks the function as finished, so a later
        // '(' only raises depth. The i > 0 guard lets a leading '=' pass.
        for (i = sourcePos; i < length; i ++)
        {
            c = formula.charAt (i);
            if (c == ',')
            {
                multiple = true;
                functionFinished = true;
            }
            else if ((i > 0) && isMathOperator (c))
                functionFinished = true;
            else if (c == '(')
            {
                if (!functionFinished)
                {
                    argsStart = i;
                    argsStarted = true;
                    break;
                }
                level ++;
            }
            else if (c == ')')
            {
                if (level > 0)
                    level --;
                else
                {
                    argsFinished = true;
                    argsEnd = i;
                    argsStart = -1;
                    break;
                }
            }
        }
        // Neither parenthesis was found. Text shorter than 2 gives nothing. After a comma, the
        // search for '(' goes backward and stops at index 1. Otherwise everything after the first
        // character is split as one expression.
        if (!argsStarted && !argsFinished)
        {
            if (length < 2)
                return;
            if (multiple)
            {
                for (i = sourcePos; i > 0; i --)
                    if (formula.charAt (i) == '(')
                    {
                        argsStart = i;
                        argsStarted = true;
                        break;
                    }
            }
            if (!argsStarted)
            {
                parseSpanTokens (new Token (1, length - 1,  3));
                return;
            }
        }

        if (argsStarted)
        {
            argsFinished = false;
            level = 0;
            // Searches forward for the matching ')'. If none is found, argsEnd becomes the text
            // length, as for an unclosed "=SUM(A1".
            for (i = argsStart + 1; i < length; i ++)
            {
                c = formula.charAt (i);
                if (c == '(')
                    level ++;
                else if (c == ')')
                {
                    if (level > 0)
                        level --;
                    else
                    {
                        argsFinished = true;
                        break;
                    }
                }
            }
            if (argsFinished)
                argsEnd = i;
            else
                argsEnd = length;
        }
        else if (argsFinished)
        {
            argsStarted = false;
            level = 0;
            // A ')' was found first, so the matching '(' is found by scanning backward and
            // counting depth.
            for (i = argsEnd - 1; i >= 0; i -- )
            {
                c = formula.charAt (i);
                if (c == ')')
                    level ++;
                else if (c == '(')
                {
                    if (level > 0)
                        level --;
                    else
                    {
                        argsStart = i;
                        argsStarted = true;
                        break;
                    }
                }
            }
        }
        if (argsStart < 0)
            return;

        int nameStart = -1;
        boolean nameFixed = false;
        // Walks backward from the character before '('. Spaces before any letter are skipped.
        // After the first ASCII letter, a separator ends the name, as do parentheses, '=' and math
        // operators. In "=SUM (A1)" the name starts at 1 and the space becomes a type 0 token.
        i = argsStart - 1;
        while (i >= 0)
        {
            c = formula.charAt (i);
            if ((c == ')') || (c == '(') || (c == '=') || isMathOperator (c))
            {
                nameStart = i + 1;
                break;
            }
            if (!nameFixed && isLetter (c))
                nameFixed = true;
            else if (nameFixed && isSeparator (c))
            {
                nameStart = i + 1;
                break;
            }
            i --;
        }
        if (nameStart < 0)
            nameStart = 0;
        // No name before '(', as in "=(A1+B2)", so the contents are split as an expression.
        if (nameStart >= argsStart)
        {
            parseSpanTokens (new Token (argsStart + 1, argsEnd - 1, 3));
            return;
        }
        buildFunctionSpan (nameStart, argsStart, argsEnd, sourcePos);
    }

    /**
     * Append empty arguments up to the given index and select the last one
     */
    protected void selectArgument (int index)
    {
                // Appends index + 1 empty arguments at the end of the call: first " ", then ", "
                // for each one after. If the call reached the end of the text, ")" is added, and
                // the last inserted space is selected. For "=SUM(" with index 1, the text becomes
                // "=SUM( , )" and positions 7 to 8 are selected.
                try
                {
                    if (index < 0)
                            return;

                    TokenGroup span = currentSpan;
                    if ((span != null) && (formulaText != null))
                    {
                        int start = span._start;
                        int end = span._end;
                        int length = formulaText.length();
                        char last = ((end < length)?formulaText.charAt (end) : 0);
                        updatingText = true;

                        ExcelViewer excel = getViewer();
                                                excel.setCellEditing (true);
                        CellText ctxt = excel.getCellText();
                        ctxt.requestFocus();
                                                excel.setCellEditing (false);
                        ctxt.setProgrammaticChange (true);
                        // Same rule as insertNextArgument: an unclosed call takes insertions after
                        // its last character.
                        if (last != ')')
                                                    end++;
                        int selStart = (end > length)? length : end;
                        ctxt.setProgrammaticChange (true);
                        ctxt.beginEdit();
                        for (int i = 0; i <= index; i ++)
                        {
                            ctxt.setSelection (selStart, selStart);
                            ctxt.markRange (selStart, selStart);
                            if (i > 0)
                            {
                                ctxt.insertText (", ");
                                selStart += 2;
                            }
                            else
                            {
                                ctxt.insertText (" ");
                                selStart ++;
                            }
                        }
                        // Insertion reached the original text end, so the call is closed here.
                        if (selStart >= length)
                        {
                            ctxt.setSelection (selStart, selStart);
                            ctxt.markRange (selStart, selStart);
                            ctxt.insertText (")");
                        }
                        ctxt.setProgrammaticChange (false);
                        ctxt.setSelection (selStart - 1, selStart);
                        ctxt.markRange (selStart - 1, selStart);
                        excel.getTableView().postInvalidate();
                        ctxt.setProgrammaticChange (false);

                        Editable txt = ctxt.getText();
                        if (txt == null)
                        {
                            updatingText = false;
                            hide();
                            return;
                        }
                        formulaText = txt.toString();
                        currentSpan = null;
                        // Parses again from the old span start to find the same call in the new
                        // text.
                        parseAtCursor (start);
                        updatingText = false;
                    }
                }
                catch (Throwable e)
                {
                    try
                    {
                        updatingText = false;
                        ExcelViewer excel = getViewer();
                        CellText ctxt = excel.getCellText();
                        ctxt.setCursorVisible (true);
                        ctxt.setProgrammaticChange (false);
                        if (highlight != null)
                            highlight.setCurrentIndex (-1);
                        excel.notifyScrollChanged();
                    }
                    catch (Throwable ee)
                    {
                    }

                }
    }

    /**
     * Hide all junk
     */
    public void hide ()
    {
        // The showing flag is cleared before the visibility check. If the panel is visible, the
        // table highlight is dropped and the navigator slides out; that animation's end calls
        // slideOutPanel. Without animations the panel collapses directly. On failure both views
        // are forced to GONE.
        try
        {
            showing = false;
            LinearLayout llayout = getPanelLayout();
            if (llayout.getVisibility() == View.GONE)
                return;
            highlight = null;
            getViewer().getTableView().setSelectionMode ((SelectionManager) null);
            FunctionNavigator nav = getNavigator();
            if (slideOutSet != null)
                            nav.startAnimation (slideOutSet);
            else
                slideOutPanel();
        }
        catch (Throwable e)
        {
                FunctionNavigator nav = getNavigator();
                nav.setVisibility (View.GONE);
                LinearLayout llayout = getPanelLayout();
                llayout.setVisibility (View.GONE);
                getViewer().notifyScrollChanged();
        }
    }

    @Override
    public void onParamSelected (int index)
    {
        // Makes the navigator's chosen parameter the current highlight entry; does nothing when
        // there is no highlight.
        if (highlight != null)
            highlight.setCurrentIndex (index);
    }

    /**
     * Returns the argument token with the given index
     */
    protected Token getArgumentSpan (int index)
    {
        // The index counts only type 3 tokens and skips comma and operator tokens. For
        // "=SUM(A1,B2)", index 1 gives the token for B2.
        if (currentSpan == null)
            return null;

        TokenGroup argsSpan = (TokenGroup) currentSpan.findFirstChildOfType (2);
        if (argsSpan == null)
            return null;
        int count = argsSpan.getChildCount();
        int idx = -1;
        for (int i = 0; i < count; i ++)
        {
            Token token = argsSpan.getChild (i);
            if ((token != null) && (token._type == 3))
            {
                idx ++;
                if (idx == index)
                    return token;
            }
        }
        return null;
    }

    protected void highlightArgument (int index)
    {
        // Acts only when the navigator reports a selection. It marks the argument text, using an
        // exclusive end of _end + 1, and reapplies the highlight to the table.
        if ((index >= 0) && getNavigator().hasSelection())
        {
            Token token = getArgumentSpan (index);
            if (token != null)
            {
                ExcelViewer excel = getViewer();
                CellText ctxt = excel.getCellText();
                ctxt.markRange (token._start, token._end + 1);
                excel.getTableView().setSelectionMode (highlight);
                excel.getTableView().postInvalidate();
            }
        }
    }

    /**
     * Returns index of the argument containing the given position, or -1
     */
    protected int getArgumentIndex (int pos)
    {
        // The position must lie inside the argument group or one past its end. Each argument
        // matches from its start to one past its end. In "=SUM(A1,B2)", pos 7 gives 0 and pos 8
        // gives 1. In "=SUM(A1,,B2)", pos 8 between the commas gives -1.
        if (currentSpan == null)
            return -1;

        TokenGroup argsSpan = (TokenGroup) currentSpan.findFirstChildOfType (2);
        if (argsSpan == null)
            return -1;
        if (argsSpan._start > pos)
            return -1;
        if (argsSpan._end + 1 < pos)
            return -1;

        int count = argsSpan.getChildCount();
        int idx = -1;
        for (int i = 0; i < count; i ++)
        {
            Token token = argsSpan.getChild (i);
            if ((token != null) && (token._type == 3))
            {
                idx ++;
                if ((token._start <= pos) && (token._end + 1 >= pos))
                        return idx;
            }
        }
        return -1;
    }

    public void init ()
    {
        // Must run after construction: hide and showNavigator animate only once the sets exist,
        // and the navigator's clicks reach this object only after registration.
        initAnimations ();
        getNavigator().setCallback (this);
    }

    public boolean isShown ()
    {
        // Reflects the panel's real visibility, while isShowing reflects the flag set by show and
        // hide.
        LinearLayout llayout = getPanelLayout();
        return (llayout.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onParamClick (int index, int groupId, int paramId)
    {
        // Moves the cell selection to the clicked parameter. With no argument group or no
        // children, selectArgument creates the arguments. If the type 3 count is not above index,
        // insertNextArgument runs (index - count + 1) times, adding one argument per call. For
        // example, one argument and index 2 take two insertions.
        try
        {
            if ((currentSpan == null) || (formulaText == null))
                return;

            TokenGroup argsSpan = (TokenGroup) currentSpan.findFirstChildOfType (2);
            if (argsSpan == null)
            {
                selectArgument (index);
                return;
            }

            int count = argsSpan.getChildCount();
            if (count <= 0)
            {
                selectArgument (index);
                return;
            }

            int emptyCount = argsSpan.countChildrenOfType (3);
            if (emptyCount <= index)
            {
                for (int i = emptyCount; i <= index; i++)
                    insertNextArgument();
                // Fetched again because each insertion parsed the text again and replaced
                // currentSpan.
                argsSpan = (TokenGroup) currentSpan.findFirstChildOfType (2);
                if (argsSpan == null)
                    return;
                count = argsSpan.getChildCount();
                if (count <= 0)
                    return;
            }

            int idx = -1;
            Token token = null;
            for (int i = 0; i < count; i ++)
            {
                Token child = argsSpan.getChild (i);
                if ((child != null) && (child._type == 3))
                {
                    idx ++;
                    if (idx == index)
                    {
                        token = child;
                        break;
                    }
                }
            }
            if (token != null)
            {
                int start = token._start;
                int end = token._end;
                ExcelViewer excel = getViewer();
                CellText ctxt = excel.getCellText();
                excel.setCellEditing (true);
                ctxt.requestFocus();
                excel.setCellEditing (false);
                ctxt.setProgrammaticChange (true);
                ctxt.beginEdit();
                ctxt.setSelection (start, end + 1);
                if (highlight != null)
                {
                    // The highlight uses paramId, while the text token is found by index. The
                    // table's selection mode changes only when the table is not editing.
                    highlight.setCurrentIndex (paramId);
                    TableView tviv = excel.getTableView();
                    if (!tviv.isEditing())
                        tviv.setSelectionMode (highlight);
                    tviv.postInvalidate();
                }
                ctxt.setProgrammaticChange (false);
            }
        }
        catch (Throwable e)
        {
            try
            {
                ExcelViewer excel = getViewer();
                CellText ctxt = excel.getCellText();
                ctxt.setCursorVisible (true);
                ctxt.setProgrammaticChange (false);
                if (highlight != null)
                    highlight.setCurrentIndex (-1);
                excel.notifyScrollChanged();
            }
            catch (Throwable ee)
            {
            }
        }
    }

    protected boolean isSeparator (char c)
    {
        // A comma, a semicolon or any whitespace ends a name.
        return (c == ',') || (c == ';') || (c == ' ') || Character.isWhitespace (c);
    }

    @Override
    public void onAnimationEnd (Animation anim)
    {
        // Completes the animation chain. The end of hideSlide hides the panel for good. The end of
        // slideOutSet starts the table slide. The end of showSlide clears the showing flag, makes
        // the panel visible, slides the navigator in and gives focus back to the cell.
        if (anim == hideSlide)
        {
            getPanelLayout().setVisibility (View.GONE);
            getNavigator().setVisibility (View.GONE);
            getViewer().notifyScrollChanged();
        }
        else
        {
            if (anim == slideOutSet)
                            slideOutPanel();

            if (anim == showSlide)
            {
                        showing = false;
                ExcelViewer excel = getViewer();
                excel.getTableView().clearAnimation();
                getPanelLayout().setVisibility (View.VISIBLE);
                showNavigator();
                excel.getCellText().requestFocus();
            }
        }
    }

    @Override
    public void onAnimationStart (Animation anim)
    {
    }

    @Override
    public void onAnimationRepeat (Animation anim)
    {
    }

    protected boolean isLetter (char c)
    {
        // ASCII letters only, so digits and other letters do not start a name.
        return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
    }

    protected boolean isMathOperator (char c)
    {
        // Wider than isOperator: '=' and the comparison signs also end a function name and mark a
        // call as finished.
        switch (c)
        {
            case '/':
            case '*':
            case '-':
            case '+':
            case '=':
            case '>':
            case '<':
                return true;
        }
        return false;
    }

        public void show()
        {
                // If the panel is already visible, the text is only processed again, as a text
                // change. Otherwise the navigator placeholder takes the toggle button's width and
                // the analysis is rebuilt. The table then slides down by the panel height over 220
                // ms. The panel itself becomes visible only when that slide ends. Any failure
                // hides everything.
                try
                {
                    LinearLayout llayout = getPanelLayout();
                    if (llayout.getVisibility() == View.VISIBLE)
                    {
                            onTextChanged();
                            return;
                    }
                    int width = getToggleButton().getWidth();
                    FunctionNavigator nav = getNavigator();
                    nav.setPlaceholderWidth (width);
                    updateFromCell();

                    int height = llayout.getHeight();
                    TranslateAnimation ta = new TranslateAnimation (Animation.ABSOLUTE, 0,
                                                            Animation.ABSOLUTE, 0,
                                                            Animation.ABSOLUTE, 0,
                                                            Animation.ABSOLUTE, height);
                                ta.setDuration (220);
                    showSlide = ta;
                    showSlide.setAnimationListener (this);

                    showSet = new AnimationSet (true);
                    // Alpha from 1 to 1 makes no visible change; it runs 180 ms after the slide,
                    // so the set lasts 400 ms in total.
                    Animation app = new AlphaAnimation (1, 1);
                    app.setDuration (180);
                    app.setStartOffset (220);
                    showSet.addAnimation (showSlide);
                    showSet.addAnimation (app);
                    getViewer().getTableView().startAnimation (showSet);
                    showing = true;
                }
                catch (Throwable e)
                {
                    hide();
                }
        }

    protected ExcelViewer getViewer ()
    {
        // Returns null when there is no reference or the viewer has been collected.
        return _excelRef == null ? null : _excelRef.get();
    }
}
