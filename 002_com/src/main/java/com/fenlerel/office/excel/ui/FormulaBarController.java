package com.fenlerel.office.excel.ui;

import android.text.Editable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.ScreenMetrics;
import com.fenlerel.office.excel.tableView.SelectionStore;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.at;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FormulaBarController implements Animation.AnimationListener, FunctionNavigator.NavigatorListener, AccountTypeProvider.Listener {
    protected WeakReference<ExcelViewer> _excelRef = null;
    protected String formulaText = null;
    protected ParseGroup rootNode = null;
    private AnimationSet showAnimationSet = null;
    private Animation showSlideAnimation = null;
    private AnimationSet fadeAnimationSet = null;
    private Animation hideSlideAnimation = null;
    private AnimationSet enterAnimationSet = null;
    private AnimationSet exitAnimationSet = null;
    private SelectionStore activeSelection = null;
    private SelectionStore selectionBuffer = new SelectionStore();
    private boolean isEditingInternally = false;
    private boolean visible = false;
    private AccountTypeProvider navigatorHelper = null;
    private int activeSheetIndex = -1;

    @Override
    public void insertSuggestion(String suggestion, int index) {
        this.navigatorHelper.dismiss();
        if(this.formulaText != null) {
            int length = this.formulaText.length();
            this.isEditingInternally = true;
            ExcelViewer viewer = this.getExcelViewer();
            viewer.setIgnoreFocusChange(true);
            CellText cellText = viewer.getCellText();
            cellText.requestFocus();
            viewer.setIgnoreFocusChange(false);
            cellText.setProgrammaticChange(true);
            int position = cellText.getSelectionEnd();
            if(position > length) {
                position = length;
            }

            if(position < 0) {
                position = 0;
            }

            Editable editable = cellText.getText();
            int suggestionLength = suggestion.length();
            cellText.finishComposingText();
            if(editable != null && position > 0) {
                cellText.insertText(suggestion);
                cellText.setSelection(position, position + suggestionLength);
            } else {
                cellText.insertText(suggestion);
                cellText.setSelection(0, suggestionLength);
            }

            viewer.getTableView().postInvalidate();
            cellText.setProgrammaticChange(false);
            Editable updated = cellText.getText();
            if(updated == null) {
                this.isEditingInternally = false;
                this.hide();
            } else {
                this.formulaText = updated.toString();
                this.rootNode = null;
                this.parseFormulaAt(position);
                this.isEditingInternally = false;
            }
        }

    }

    public FormulaBarController(ExcelViewer viewer) {
        this._excelRef = new WeakReference<>(viewer);
    }

    public void setRangeSelection(at workbook) {
        this.selectionBuffer.setWorkbook(workbook);
    }

    protected ExcelViewer getExcelViewer() {
        return this._excelRef == null?null:(ExcelViewer)this._excelRef.get();
    }

    protected ImageButton getFxButton() {
        ExcelViewer viewer = (ExcelViewer)this._excelRef.get();
        return (ImageButton)viewer.findViewById(AppResources.IdRes.excel_fx_button);
    }

    public FunctionNavigator getFunctionNavigator() {
        ExcelViewer viewer = (ExcelViewer)this._excelRef.get();
        return (FunctionNavigator)viewer.findViewById(AppResources.IdRes.excel_funcionnavigatorbtn);
    }

    public LinearLayout getFunctionNavigatorLayout() {
        ExcelViewer viewer = (ExcelViewer)this._excelRef.get();
        return (LinearLayout)viewer.findViewById(AppResources.IdRes.excel_funcionnavigator);
    }

    public void clear() {
        try {
            this.formulaText = null;
            this.rootNode = null;
        } catch (Throwable e) {
            ;
        }

    }

    public void init() {
        this.createAnimations();
        this.getFunctionNavigator().setBtnListener(this);
    }

    public void release() {
        try {
            this.getFunctionNavigator().setBtnListener(null);
            this.selectionBuffer.setWorkbook(null);
        } catch (Throwable e) {
            ;
        }

    }

    protected void createAnimations() {
        ExcelViewer viewer = this.getExcelViewer();
        ScreenMetrics metrics = new ScreenMetrics(viewer.displayContext);
        int offset = metrics.dpiToPixels(300);
        this.enterAnimationSet = new AnimationSet(true);
        Animation enterSlide = new TranslateAnimation(0, (float)offset, 0, 0.0F, 0, 0.0F, 0, 0.0F);
        enterSlide.setDuration(260L);
        this.enterAnimationSet.addAnimation(enterSlide);
        AlphaAnimation enterFade = new AlphaAnimation(0.0F, 1.0F);
        enterFade.setDuration(260L);
        this.enterAnimationSet.addAnimation(enterFade);
        this.enterAnimationSet.setAnimationListener(this);
        this.exitAnimationSet = new AnimationSet(true);
        TranslateAnimation exitSlide = new TranslateAnimation(0, 0.0F, 0, (float)(-offset), 0, 0.0F, 0, 0.0F);
        exitSlide.setDuration(260L);
        this.exitAnimationSet.addAnimation(exitSlide);
        AlphaAnimation exitFade = new AlphaAnimation(1.0F, 0.0F);
        exitFade.setDuration(260L);
        this.exitAnimationSet.addAnimation(exitFade);
        this.exitAnimationSet.setAnimationListener(this);
    }

    public boolean isShown() {
        return this.getFunctionNavigatorLayout().getVisibility() == 0;
    }

    public void refreshFromEditor() {
        try {
            CellText cellText = this.getExcelViewer().getCellText();
            Editable editable = cellText.getText();
            if(editable == null) {
                this.hide();
                return;
            }

            String oldText = this.formulaText;
            ParseGroup oldRoot = this.rootNode;
            this.formulaText = editable.toString();
            this.rootNode = null;
            int selectionStart = cellText.getSelectionStart();
            this.parseFormulaAt(selectionStart);
            int argumentIndex = this.argumentIndexAt(selectionStart);
            FunctionNavigator navigator = this.getFunctionNavigator();
            if(navigator.isTruncated() || !this.isSameContext(oldRoot, oldText, this.rootNode)) {
                this.updateNavigator(true);
                if(argumentIndex >= 0) {
                    navigator.selectFunctionOrParam(false, argumentIndex);
                    this.highlightArgument(argumentIndex);
                } else if(navigator.hasTrailingText() || this.rootNode == null) {
                    this.highlightSelection();
                }

                navigator.invalidate();
            } else {
                this.applyArgumentSelections();
                if(argumentIndex >= 0) {
                    navigator.selectFunctionOrParam(false, argumentIndex);
                    this.highlightArgument(argumentIndex);
                    navigator.invalidate();
                } else if(this.rootNode != null && this.rootNode._end + 1 == selectionStart && navigator.hasTrailingText()) {
                    this.highlightSelection();
                }
            }
        } catch (Throwable e) {
            ;
        }

    }

    protected void highlightArgument(int argumentIndex) {
        if(argumentIndex >= 0) {
            FunctionNavigator navigator = this.getFunctionNavigator();
            if(navigator.hasSelection()) {
                ParseSpan span = this.findArgumentSpan(argumentIndex);
                if(span != null) {
                    ExcelViewer viewer = this.getExcelViewer();
                    CellText cellText = viewer.getCellText();
                    cellText.setHighlightRange(span._start, span._end + 1);
                    viewer.getTableView().setMultipleSelection(this.activeSelection);
                    viewer.getTableView().postInvalidate();
                }
            }
        }

    }

    protected ParseSpan findArgumentSpan(int argumentIndex) {
        if(this.rootNode == null) {
            return null;
        } else {
            ParseGroup arguments = (ParseGroup)this.rootNode.findChildOfType(2);
            if(arguments == null) {
                return null;
            } else {
                int counter = -1;
                int count = arguments.getChildCount();

                for(int i = 0; i < count; ++i) {
                    ParseSpan child = arguments.getChild(i);
                    if(child != null && child._type == 3) {
                        ++counter;
                        if(counter == argumentIndex) {
                            return child;
                        }
                    }
                }

                return null;
            }
        }
    }

    protected int argumentIndexAt(int position) {
        if(this.rootNode == null) {
            return -1;
        } else {
            ParseGroup arguments = (ParseGroup)this.rootNode.findChildOfType(2);
            if(arguments == null) {
                return -1;
            } else if(arguments._start > position) {
                return -1;
            } else if(arguments._end + 1 < position) {
                return -1;
            } else {
                int counter = -1;
                int count = arguments.getChildCount();

                for(int i = 0; i < count; ++i) {
                    ParseSpan child = arguments.getChild(i);
                    if(child != null && child._type == 3) {
                        ++counter;
                        if(child._start <= position && child._end + 1 >= position) {
                            return counter;
                        }
                    }
                }

                return -1;
            }
        }
    }

    protected boolean isSameContext(ParseGroup oldRoot, String oldText, ParseGroup newRoot) {
        if(oldRoot == null) {
            return false;
        } else if(newRoot == null) {
            return false;
        } else {
            ParseSpan oldName = oldRoot.findChildOfType(1);
            ParseSpan newName = newRoot.findChildOfType(1);
            if(oldName == null) {
                return false;
            } else if(newName == null) {
                return false;
            } else if(oldText == null) {
                return false;
            } else if(this.formulaText == null) {
                return false;
            } else if(!this.regionsEqual(oldText, oldName._start, oldName._end + 1, this.formulaText, newName._start, newName._end + 1)) {
                return false;
            } else {
                ParseGroup oldArguments = (ParseGroup)oldRoot.findChildOfType(2);
                ParseGroup newArguments = (ParseGroup)newRoot.findChildOfType(2);
                if(oldArguments == null) {
                    return newArguments == null;
                } else if(newArguments == null) {
                    return false;
                } else {
                    int oldCount = oldArguments.getChildCount();
                    int newCount = newArguments.getChildCount();
                    return oldCount == newCount;
                }
            }
        }
    }

    private boolean regionsEqual(String first, int firstStart, int firstEnd, String second, int secondStart, int secondEnd) {
        int regionLength = firstEnd - firstStart;
        if(regionLength != secondEnd - secondStart) {
            return false;
        } else {
            try {
                for(int i = 0; i < regionLength; ++i) {
                    char firstChar = first.charAt(firstStart + i);
                    char secondChar = second.charAt(secondStart + i);
                    if(firstChar != secondChar) {
                        return false;
                    }
                }

                return true;
            } catch (Throwable e) {
                return false;
            }
        }
    }

    protected void refreshSelectionState() {
        try {
            this.clear();
            ExcelViewer viewer = this.getExcelViewer();
            if(viewer == null) {
                return;
            }

            CellText cellText = viewer.getCellText();
            if(cellText == null) {
                return;
            }

            Editable editable = cellText.getText();
            if(editable == null) {
                return;
            }

            this.formulaText = editable.toString();
            int selectionStart = cellText.getSelectionStart();
            this.parseFormulaAt(selectionStart);
            int argumentIndex = this.argumentIndexAt(selectionStart);
            this.updateNavigator(true);
            FunctionNavigator navigator = this.getFunctionNavigator();
            if(argumentIndex >= 0) {
                navigator.selectFunctionOrParam(false, argumentIndex);
                this.highlightArgument(argumentIndex);
            } else if(this.rootNode != null) {
                if(this.rootNode._end + 1 == selectionStart && navigator.hasTrailingText()) {
                    this.highlightSelection();
                }
            } else {
                this.highlightSelection();
            }
        } catch (Throwable e) {
            this.clear();
        }

    }

    protected void updateNavigator(boolean animate) {
        this.activeSelection = null;
        FunctionNavigator navigator = this.getFunctionNavigator();
        if(navigator != null) {
            navigator.clear();
            if(this.rootNode != null) {
                ParseSpan nameSpan = this.rootNode.findChildOfType(1);
                String functionName = null;
                if(nameSpan != null) {
                    functionName = nameSpan.getText(this.formulaText);
                }

                ExcelViewer viewer = this.getExcelViewer();
                TableView tableView = viewer.getTableView();
                this.selectionBuffer.reset(tableView.getSelection());
                if(this.isEditingInternally) {
                    animate = false;
                }

                navigator.setFormula(functionName, this.rootNode, this.formulaText, this.selectionBuffer, animate);
                if(this.selectionBuffer != null && this.selectionBuffer.size() > 0) {
                    this.activeSelection = this.selectionBuffer;
                }

                tableView.setMultipleSelection(this.activeSelection);
            }
        }
    }

    protected void applyArgumentSelections() {
        try {
            SelectionStore selection = this.activeSelection;
            if(selection == null) {
                return;
            }

            this.activeSelection = null;
            FunctionNavigator navigator = this.getFunctionNavigator();
            if(navigator == null) {
                this.getExcelViewer().getTableView().setMultipleSelection(this.activeSelection);
                return;
            }

            if(this.rootNode != null && this.formulaText != null) {
                ParseGroup arguments = (ParseGroup)this.rootNode.findChildOfType(2);
                if(arguments == null) {
                    this.getExcelViewer().getTableView().setMultipleSelection(this.activeSelection);
                    return;
                }

                int counter = -1;
                int count = arguments.getChildCount();

                for(int i = 0; i < count; ++i) {
                    ParseSpan child = arguments.getChild(i);
                    if(child != null && child._type == 3) {
                        ++counter;
                        String argumentText = this.formulaText.substring(child._start, child._end + 1);
                        navigator.onParamSelected(counter, argumentText, selection);
                    }
                }

                this.activeSelection = selection;
                this.activeSelection.setCurrentIndex(-1);
                this.getExcelViewer().getTableView().setMultipleSelection(this.activeSelection);
                this.getExcelViewer().getTableView().postInvalidate();
                return;
            }

            this.getExcelViewer().getTableView().setMultipleSelection(this.activeSelection);
        } catch (Throwable e) {
            this.activeSelection = null;
            this.getExcelViewer().getTableView().setMultipleSelection(this.activeSelection);
        }

    }

    // Finds the function call around the cursor and parses it into rootNode.
    protected void parseFormulaAt(int cursor) {
        if(this.formulaText != null) {
            int length = this.formulaText.length();
            if(length > 0) {
                if(cursor == length) {
                    int pos = length - 1;
                    boolean done = false;

                    while(pos > 0 && !done) {
                        char c = this.formulaText.charAt(pos);
                        if(c == ')') {
                            done = true;
                            pos = -1;
                        } else if(this.isMathOperator(c)) {
                            done = true;
                            pos = -1;
                        } else if(c == '(') {
                            done = true;
                        } else {
                            --pos;
                        }
                    }

                    if(pos > 0) {
                        cursor = pos;
                    }
                }

                boolean afterOperator = false;
                boolean sawComma = false;
                boolean sawSeparator = false;
                boolean foundOpen = false;
                boolean foundClose = false;
                int openIndex = -1;
                int closeIndex = -1;
                int depth = 0;
                int index = cursor;

                // Scan forward for an unmatched bracket.
                while(index < length) {
                    char c = this.formulaText.charAt(index);
                    if(c == ',') {
                        afterOperator = false;
                        sawComma = true;
                        sawSeparator = true;
                    } else if(index > 0 && this.isMathOperator(c)) {
                        afterOperator = true;
                        sawSeparator = true;
                    } else if(c == '(') {
                        if(!sawSeparator) {
                            openIndex = index;
                            foundOpen = true;
                            break;
                        }

                        ++depth;
                    } else if(c == ')') {
                        if(depth <= 0) {
                            closeIndex = index;
                            foundClose = true;
                            break;
                        }

                        --depth;
                    }

                    ++index;
                }

                if(!foundOpen && !foundClose) {
                    if(length < 2) {
                        return;
                    }

                    if(sawComma || index == length && !afterOperator) {
                        int back = cursor < length?cursor:length - 1;

                        for(; back > 0; --back) {
                            char c = this.formulaText.charAt(back);
                            if(!sawComma && this.isMathOperator(c)) {
                                break;
                            }

                            if(c == '(') {
                                openIndex = back;
                                foundOpen = true;
                                break;
                            }
                        }
                    }

                    if(!foundOpen) {
                        ParseSpan whole = new ParseSpan(1, length - 1, 3);
                        this.buildNodes(whole);
                        return;
                    }
                }

                int openParen = openIndex;
                if(foundOpen) {
                    int end = openIndex + 1;
                    int nested = 0;

                    while(true) {
                        if(end >= length) {
                            end = closeIndex;
                            break;
                        }

                        char c = this.formulaText.charAt(end);
                        if(c == '(') {
                            ++nested;
                        } else if(c == ')') {
                            if(nested == 0) {
                                break;
                            }

                            --nested;
                        }

                        ++end;
                    }

                    closeIndex = end < 0?length:end;
                } else if(foundClose) {
                    int nested = 0;

                    for(int back = closeIndex - 1; back >= 0; --back) {
                        char c = this.formulaText.charAt(back);
                        if(c == ')') {
                            ++nested;
                        } else if(c == '(') {
                            if(nested == 0) {
                                openParen = back;
                                break;
                            }

                            --nested;
                        }
                    }
                }

                if(openParen >= 0) {
                    int nameStart = 0;
                    int back = openParen - 1;
                    boolean sawLetter = false;
                    int start;

                    // Walk back from the bracket to the start of the function name.
                    while(true) {
                        if(back < 0) {
                            start = -1;
                            break;
                        }

                        char c = this.formulaText.charAt(back);
                        if(c == ')' || c == '(' || c == '=' || this.isMathOperator(c)) {
                            start = back + 1;
                            break;
                        }

                        if(!sawLetter && this.isLetter(c)) {
                            sawLetter = true;
                        } else if(sawLetter && this.isSeparator(c)) {
                            start = back + 1;
                            break;
                        }

                        --back;
                    }

                    if(start >= 0) {
                        nameStart = start;
                    }

                    if(nameStart >= openParen) {
                        ParseSpan inner = new ParseSpan(openParen + 1, closeIndex - 1, 3);
                        this.buildNodes(inner);
                    } else {
                        this.buildTree(nameStart, openParen, closeIndex, cursor);
                    }
                }

            }
        }
    }

    private void buildTree(int nameStart, int openParen, int closeParen, int cursor) {
        if(nameStart < openParen) {
            this.rootNode = new ParseGroup(nameStart, closeParen, 4);
            int nameEnd = -1;

            for(int i = nameStart; i < openParen; ++i) {
                char c = this.formulaText.charAt(i);
                if(this.isSeparator(c)) {
                    break;
                }

                nameEnd = i;
            }

            if(nameEnd < 0) {
                nameEnd = openParen - 1;
            }

            ParseSpan span;
            if(nameEnd >= nameStart) {
                span = new ParseSpan(nameStart, nameEnd, 1);
                this.rootNode.addChild(span);
            }

            ++nameEnd;
            if(nameEnd < openParen) {
                span = new ParseSpan(nameEnd, openParen - 1, 0);
                this.rootNode.addChild(span);
            }

            span = new ParseSpan(openParen, openParen, 5);
            this.rootNode.addChild(span);
            ParseGroup arguments = null;
            int argumentsStart = openParen + 1;
            if(argumentsStart < closeParen) {
                arguments = new ParseGroup(argumentsStart, closeParen - 1, 2);
                this.rootNode.addChild(arguments);
            }

            span = new ParseSpan(closeParen, closeParen, 5);
            this.rootNode.addChild(span);
            if(arguments != null) {
                int argumentStart = openParen + 1;
                int depth = 0;
                ParseSpan current = null;

                for(int i = openParen + 1; i < closeParen; ++i) {
                    char c = this.formulaText.charAt(i);
                    if(c == '(') {
                        ++depth;
                    } else if(c == ')') {
                        --depth;
                    } else if(c == ',' && depth <= 0) {
                        if(argumentStart < i) {
                            span = new ParseSpan(argumentStart, i - 1, 3);
                            arguments.addChild(span);
                            if(current == null && argumentStart <= cursor && i >= cursor) {
                                current = span;
                            }
                        }

                        span = new ParseSpan(argumentStart, i - 1, 0);
                        arguments.addChild(span);
                        argumentStart = i + 1;
                    }
                }

                if(argumentStart < closeParen) {
                    span = new ParseSpan(argumentStart, closeParen - 1, 3);
                    arguments.addChild(span);
                    if(current == null && argumentStart <= cursor && closeParen >= cursor) {
                        current = span;
                    }
                }

                if(current != null) {
                    this.buildNodes(current);
                }
            }

        }
    }

    // Splits an argument into operands and arithmetic operators.
    private void buildNodes(ParseSpan source) {
        ParseSpan lastOperator = null;
        int segmentStart = source._start;
        ParseGroup operands = null;
        ParseGroup group = null;
        int depth = 0;

        for(int i = source._start; i <= source._end; ++i) {
            char c = this.formulaText.charAt(i);
            if(c == '(') {
                ++depth;
            } else if(c == ')') {
                --depth;
            } else if(depth <= 0 && this.isOperator(c)) {
                if(group == null) {
                    group = new ParseGroup(source._start, source._end, 4);
                    operands = new ParseGroup(source._start, source._end, 2);
                    group.addChild(operands);
                }

                if(segmentStart < i) {
                    operands.addChild(new ParseSpan(segmentStart, i - 1, 3));
                }

                if(lastOperator != null && lastOperator._end == i - 1) {
                    lastOperator._end = i;
                } else {
                    lastOperator = new ParseSpan(i, i, 0);
                    operands.addChild(lastOperator);
                }

                segmentStart = i + 1;
            }
        }

        if(group == null) {
            if(depth <= 0) {
                group = new ParseGroup(source._start, source._end, 4);
                operands = new ParseGroup(source._start, source._end, 2);
                group.addChild(operands);
                ParseSpan operand = new ParseSpan(source._start, source._end, 3);
                operands.addChild(operand);
                this.rootNode = group;
            }
        } else {
            if(segmentStart <= source._end) {
                ParseSpan operand = new ParseSpan(segmentStart, source._end, 3);
                operands.addChild(operand);
            }

            this.rootNode = group;
        }

    }

    private boolean isOperator(char c) {
        switch(c) {
            case '*':
            case '+':
            case '-':
            case '/':
                return true;
            default:
                return false;
        }
    }

    protected boolean isSeparator(char c) {
        if(c == ',' || c == ';' || c == ' ') {
            return true;
        } else {
            return Character.isWhitespace(c);
        }
    }

    protected boolean isLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    protected boolean isMathOperator(char c) {
        switch(c) {
            case '*':
            case '+':
            case '-':
            case '/':
            case '<':
            case '=':
            case '>':
                return true;
            default:
                return false;
        }
    }

    public void show() {
        try {
            LinearLayout layout = this.getFunctionNavigatorLayout();
            if(layout.getVisibility() == 0) {
                this.refreshFromEditor();
            } else {
                ImageButton fxButton = this.getFxButton();
                int buttonWidth = fxButton.getWidth();
                FunctionNavigator navigator = this.getFunctionNavigator();
                navigator.setSpaceBefore(buttonWidth);
                ExcelViewer viewer = this.getExcelViewer();
                this.activeSheetIndex = viewer.getActiveSheetIdx();
                if(this.navigatorHelper == null) {
                    this.navigatorHelper = this.createNavigator(this.activeSheetIndex);
                } else {
                    this.navigatorHelper.setSheetIndex(this.activeSheetIndex);
                }

                navigator.setActiveSheet(this.activeSheetIndex);
                this.refreshSelectionState();
                int layoutHeight = layout.getHeight();
                this.showSlideAnimation = new TranslateAnimation(0, 0.0F, 0, 0.0F, 0, 0.0F, 0, (float)layoutHeight);
                this.showSlideAnimation.setDuration(220L);
                this.showSlideAnimation.setAnimationListener(this);
                this.showAnimationSet = new AnimationSet(true);
                AlphaAnimation hold = new AlphaAnimation(1.0F, 1.0F);
                hold.setDuration(180L);
                hold.setStartOffset(220L);
                this.showAnimationSet.addAnimation(this.showSlideAnimation);
                this.showAnimationSet.addAnimation(hold);
                TableView tableView = viewer.getTableView();
                tableView.startAnimation(this.showAnimationSet);
                this.visible = true;
            }
        } catch (Throwable e) {
            this.hide();
        }

    }

    public void hide() {
        try {
            this.visible = false;
            LinearLayout layout = this.getFunctionNavigatorLayout();
            if(layout.getVisibility() == 8) {
                return;
            }

            this.activeSelection = null;
            ExcelViewer viewer = this.getExcelViewer();
            TableView tableView = viewer.getTableView();
            tableView.setMultipleSelection(null);
            FunctionNavigator navigator = this.getFunctionNavigator();
            if(this.exitAnimationSet != null) {
                navigator.startAnimation(this.exitAnimationSet);
            } else {
                this.hideNavigator();
            }
        } catch (Throwable e) {
            this.getFunctionNavigator().setVisibility(8);
            this.getFunctionNavigatorLayout().setVisibility(8);
            this.getExcelViewer().restoreCellEditing();
        }

    }

    protected void showNavigator() {
        FunctionNavigator navigator = this.getFunctionNavigator();
        navigator.setVisibility(0);
        if(this.enterAnimationSet != null) {
            navigator.startAnimation(this.enterAnimationSet);
        }

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(animation == this.hideSlideAnimation) {
            this.getFunctionNavigatorLayout().setVisibility(8);
            this.getFunctionNavigator().setVisibility(8);
            this.getExcelViewer().restoreCellEditing();
        } else {
            if(animation == this.exitAnimationSet) {
                this.hideNavigator();
            }

            if(animation == this.showSlideAnimation) {
                this.visible = false;
                ExcelViewer viewer = this.getExcelViewer();
                TableView tableView = viewer.getTableView();
                tableView.clearAnimation();
                this.getFunctionNavigatorLayout().setVisibility(0);
                viewer.onFunctionNavigatorShown();
                this.showNavigator();
                CellText cellText = viewer.getCellText();
                cellText.requestFocus();
            }
        }

    }

    protected void hideNavigator() {
        LinearLayout layout = this.getFunctionNavigatorLayout();
        if(layout.getVisibility() == 8) {
            return;
        }

        int layoutHeight = layout.getHeight();
        this.getFunctionNavigator().setVisibility(8);
        layout.setVisibility(8);
        this.hideSlideAnimation = new TranslateAnimation(0, 0.0F, 0, 0.0F, 0, (float)layoutHeight, 0, 0.0F);
        this.hideSlideAnimation.setDuration(320L);
        this.hideSlideAnimation.setAnimationListener(this);
        ExcelViewer viewer = this.getExcelViewer();
        viewer.onFunctionNavigatorHidden();
        TableView tableView = viewer.getTableView();
        tableView.startAnimation(this.hideSlideAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onNameClicked() {
        try {
            if(this.rootNode == null || this.formulaText == null) {
                return;
            }

            int start = this.rootNode._start;
            int end = this.rootNode._end;
            ExcelViewer viewer = this.getExcelViewer();
            CellText cellText = viewer.getCellText();
            viewer.setIgnoreFocusChange(true);
            cellText.requestFocus();
            viewer.setIgnoreFocusChange(false);
            cellText.setProgrammaticChange(true);
            cellText.finishComposingText();
            cellText.setSelection(start, end + 1);
            cellText.setProgrammaticChange(false);
            if(this.activeSelection != null) {
                this.activeSelection.setCurrentIndex(-1);
                TableView tableView = viewer.getTableView();
                tableView.postInvalidate();
            }

            viewer.restoreCellEditing();
        } catch (Throwable e) {
            try {
                ExcelViewer viewer = this.getExcelViewer();
                CellText cellText = viewer.getCellText();
                cellText.setCursorVisible(true);
                cellText.setProgrammaticChange(false);
                if(this.activeSelection != null) {
                    this.activeSelection.setCurrentIndex(-1);
                }

                viewer.restoreCellEditing();
            } catch (Throwable ignored) {
                ;
            }
        }

    }

    protected void moveToArgument(int argumentIndex) {
        try {
            if(argumentIndex >= 0 && this.rootNode != null && this.formulaText != null) {
                int start = this.rootNode._start;
                int position = this.rootNode._end;
                int length = this.formulaText.length();
                char endChar = '\u0000';
                if(position < length) {
                    endChar = this.formulaText.charAt(position);
                }

                this.isEditingInternally = true;
                ExcelViewer viewer = this.getExcelViewer();
                viewer.setIgnoreFocusChange(true);
                CellText cellText = viewer.getCellText();
                cellText.requestFocus();
                viewer.setIgnoreFocusChange(false);
                cellText.setProgrammaticChange(true);
                if(endChar != ')') {
                    ++position;
                }

                if(position > length) {
                    position = length;
                }

                cellText.setProgrammaticChange(true);
                cellText.finishComposingText();

                for(int i = 0; i <= argumentIndex; ++i) {
                    cellText.setSelection(position, position);
                    cellText.setHighlightRange(position, position);
                    if(i > 0) {
                        cellText.insertText(", ");
                        position += 2;
                    } else {
                        cellText.insertText(" ");
                        ++position;
                    }
                }

                if(position >= length) {
                    cellText.setSelection(position, position);
                    cellText.setHighlightRange(position, position);
                    cellText.insertText(")");
                }

                cellText.setProgrammaticChange(false);
                cellText.setSelection(position - 1, position);
                cellText.setHighlightRange(position - 1, position);
                TableView tableView = viewer.getTableView();
                tableView.postInvalidate();
                cellText.setProgrammaticChange(false);
                Editable editable = cellText.getText();
                if(editable == null) {
                    this.isEditingInternally = false;
                    this.hide();
                } else {
                    this.formulaText = editable.toString();
                    this.rootNode = null;
                    this.parseFormulaAt(start);
                    this.isEditingInternally = false;
                }
            }
        } catch (Throwable e) {
            try {
                this.isEditingInternally = false;
                ExcelViewer viewer = this.getExcelViewer();
                CellText cellText = viewer.getCellText();
                cellText.setCursorVisible(true);
                cellText.setProgrammaticChange(false);
                if(this.activeSelection != null) {
                    this.activeSelection.setCurrentIndex(-1);
                }

                viewer.restoreCellEditing();
            } catch (Throwable ignored) {
                ;
            }
        }

    }

    protected void insertArgumentSeparator() {
        try {
            if(this.rootNode == null || this.formulaText == null) {
                return;
            }

            int start = this.rootNode._start;
            int position = this.rootNode._end;
            int length = this.formulaText.length();
            char endChar = '\u0000';
            if(position < length) {
                endChar = this.formulaText.charAt(position);
            }

            this.isEditingInternally = true;
            ExcelViewer viewer = this.getExcelViewer();
            viewer.setIgnoreFocusChange(true);
            CellText cellText = viewer.getCellText();
            cellText.requestFocus();
            viewer.setIgnoreFocusChange(false);
            cellText.setProgrammaticChange(true);
            if(endChar != ')') {
                ++position;
            }

            if(position > length) {
                position = length;
            }

            Editable editable = cellText.getText();
            cellText.finishComposingText();
            cellText.setSelection(position, position);
            if(editable != null && position > 0) {
                char previous = editable.charAt(position - 1);
                if(previous == '(') {
                    cellText.insertText(" ");
                    cellText.setSelection(position, position + 1);
                } else {
                    cellText.insertText(", ");
                    cellText.setSelection(position + 1, position + 1 + 1);
                }
            } else {
                cellText.insertText(" ");
                cellText.setSelection(position, position + 1);
            }

            TableView tableView = viewer.getTableView();
            tableView.postInvalidate();
            cellText.setProgrammaticChange(false);
            Editable updated = cellText.getText();
            if(updated == null) {
                this.isEditingInternally = false;
                this.hide();
            } else {
                this.formulaText = updated.toString();
                this.rootNode = null;
                this.parseFormulaAt(start);
                this.isEditingInternally = false;
            }
        } catch (Throwable e) {
            try {
                this.isEditingInternally = false;
                ExcelViewer viewer = this.getExcelViewer();
                CellText cellText = viewer.getCellText();
                cellText.setCursorVisible(true);
                cellText.setProgrammaticChange(false);
                if(this.activeSelection != null) {
                    this.activeSelection.setCurrentIndex(-1);
                }

                viewer.restoreCellEditing();
            } catch (Throwable ignored) {
                ;
            }
        }

    }

    public void refreshNavigatorState() {
        try {
            if(this.rootNode == null || this.formulaText == null) {
                return;
            }

            int functionStart = this.rootNode._start;
            ExcelViewer viewer = this.getExcelViewer();
            CellText cellText = viewer.getCellText();
            int selectionStart = cellText.getSelectionStart();
            Editable editable = cellText.getText();
            if(editable == null) {
                this.hide();
                return;
            }

            this.formulaText = editable.toString();
            int oldCount = 0;
            int newCount = 0;
            boolean missingName = false;
            if(this.rootNode != null) {
                ParseGroup oldArguments = (ParseGroup)this.rootNode.findChildOfType(2);
                if(oldArguments != null) {
                    oldCount = oldArguments.getChildCount();
                }
            }

            this.rootNode = null;
            this.parseFormulaAt(selectionStart);
            if(this.rootNode != null) {
                ParseSpan nameSpan = this.rootNode.findChildOfType(1);
                if(nameSpan == null) {
                    missingName = true;
                } else {
                    ParseGroup newArguments = (ParseGroup)this.rootNode.findChildOfType(2);
                    if(newArguments != null) {
                        newCount = newArguments.getChildCount();
                    }
                }
            }

            FunctionNavigator navigator = this.getFunctionNavigator();
            if(!missingName && newCount == oldCount && !navigator.isTruncated()) {
                return;
            }

            int argumentIndex = this.argumentIndexAt(selectionStart);
            this.updateNavigator(false);
            if(argumentIndex >= 0) {
                navigator.selectFunctionOrParam(false, argumentIndex);
                this.highlightArgument(argumentIndex);
            } else if(navigator.hasTrailingText()) {
                this.highlightSelection();
            }

            navigator.invalidate();
        } catch (Throwable e) {
            ;
        }

    }

    @Override
    public void onEllipsisClicked() {
        this.insertArgumentSeparator();
        ExcelViewer viewer = this.getExcelViewer();
        CellText cellText = viewer.getCellText();
        int selectionStart = cellText.getSelectionStart();
        int argumentIndex = this.argumentIndexAt(selectionStart);
        this.updateNavigator(false);
        FunctionNavigator navigator = this.getFunctionNavigator();
        if(argumentIndex >= 0) {
            navigator.selectFunctionOrParam(false, argumentIndex);
            this.highlightArgument(argumentIndex);
        } else if(navigator.hasTrailingText()) {
            this.highlightSelection();
        }

        navigator.invalidate();
    }

    @Override
    public void onParamClicked(int paramIndex, int position, int selectionIndex) {
        try {
            if(this.rootNode == null || this.formulaText == null) {
                return;
            }

            ParseGroup arguments = (ParseGroup)this.rootNode.findChildOfType(2);
            if(arguments == null) {
                this.moveToArgument(paramIndex);
                return;
            }

            int count = arguments.getChildCount();
            if(count <= 0) {
                this.moveToArgument(paramIndex);
                return;
            }

            int counter = -1;
            int existing = arguments.countChildrenOfType(3);
            if(existing <= paramIndex) {
                // Add separators until the requested argument exists.
                while(existing <= paramIndex) {
                    this.insertArgumentSeparator();
                    ++existing;
                }

                arguments = (ParseGroup)this.rootNode.findChildOfType(2);
                if(arguments == null) {
                    return;
                }

                count = arguments.getChildCount();
                if(count <= 0) {
                    return;
                }
            }

            ParseSpan target = null;

            for(int i = 0; i < count; ++i) {
                ParseSpan child = arguments.getChild(i);
                if(child != null && child._type == 3) {
                    ++counter;
                    if(counter == paramIndex) {
                        target = child;
                        break;
                    }
                }
            }

            if(target != null) {
                int start = target._start;
                int end = target._end;
                ExcelViewer viewer = this.getExcelViewer();
                CellText cellText = viewer.getCellText();
                viewer.setIgnoreFocusChange(true);
                cellText.requestFocus();
                viewer.setIgnoreFocusChange(false);
                cellText.setProgrammaticChange(true);
                cellText.finishComposingText();
                cellText.setSelection(start, end + 1);
                if(this.activeSelection != null) {
                    this.activeSelection.setCurrentIndex(selectionIndex);
                    TableView tableView = viewer.getTableView();
                    if(!tableView.isMultipleSelection()) {
                        tableView.setMultipleSelection(this.activeSelection);
                    }

                    tableView.postInvalidate();
                }

                cellText.setProgrammaticChange(false);
            }
        } catch (Throwable e) {
            try {
                ExcelViewer viewer = this.getExcelViewer();
                CellText cellText = viewer.getCellText();
                cellText.setCursorVisible(true);
                cellText.setProgrammaticChange(false);
                if(this.activeSelection != null) {
                    this.activeSelection.setCurrentIndex(-1);
                }

                viewer.restoreCellEditing();
            } catch (Throwable ignored) {
                ;
            }
        }

    }

    @Override
    public void onSelectionChanged(int index) {
        if(this.activeSelection != null) {
            this.activeSelection.setCurrentIndex(index);
        }

    }

    private void highlightSelection() {
        try {
            ExcelViewer viewer = this.getExcelViewer();
            TableView tableView = viewer.getTableView();
            if(this.activeSelection == null) {
                this.selectionBuffer.reset(tableView.getSelection());
                this.activeSelection = this.selectionBuffer;
            }

            CellText cellText = viewer.getCellText();
            int selectionStart = cellText.getSelectionStart();
            int selectionEnd = cellText.getSelectionEnd();
            if(selectionStart > 0 || selectionEnd > 0) {
                FunctionNavigator navigator = this.getFunctionNavigator();
                int paramColor = navigator.getNewParamColor();
                int fillColor = FunctionNavigator.toTranslucent(paramColor);
                int borderColor = FunctionNavigator.borderColorFor(fillColor);
                int translucentBorder = FunctionNavigator.toTranslucent(borderColor);
                int selectionIndex = this.activeSelection.addEmptySelection(fillColor, translucentBorder);
                this.activeSelection.setCurrentIndex(selectionIndex);
                if(this.rootNode != null) {
                    cellText.setHighlightRange(this.rootNode._end + 1, this.rootNode._end + 1);
                }

                tableView.setMultipleSelection(this.activeSelection);
                tableView.postInvalidate();
            }
        } catch (Throwable e) {
            ;
        }

    }

    public boolean isVisible() {
        return this.visible;
    }

    protected AccountTypeProvider createNavigator(int sheetIndex) {
        try {
            AccountTypeProvider helper = new AccountTypeProvider(this.getExcelViewer(), sheetIndex);
            helper.setListener(this);
            return helper;
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public void showPopup(int index, int x, int y) {
        try {
            if(this.navigatorHelper != null) {
                ExcelViewer viewer = this.getExcelViewer();
                CellText cellText = viewer.getCellText();
                cellText.requestFocus();
                this.navigatorHelper.show(index, x, y);
            }
        } catch (Throwable e) {
            ;
        }

    }

    static class ParseGroup extends ParseSpan {
        protected ArrayList<ParseSpan> _childs = null;

        public ParseGroup(int start, int end, int type) {
            super(start, end, type);
        }

        public void addChild(ParseSpan child) {
            if(this._childs == null) {
                this._childs = new ArrayList<>();
            }

            this._childs.add(child);
        }

        public int getChildCount() {
            return this._childs == null?0:this._childs.size();
        }

        public int countChildrenOfType(int type) {
            int count = 0;
            if(this._childs != null) {
                int size = this._childs.size();

                for(int i = 0; i < size; ++i) {
                    ParseSpan child = this._childs.get(i);
                    if(child != null && child._type == type) {
                        ++count;
                    }
                }
            }

            return count;
        }

        public ParseSpan getChild(int index) {
            return this._childs != null && index >= 0 && index < this._childs.size()?this._childs.get(index):null;
        }

        public ParseSpan findChildOfType(int type) {
            if(this._childs == null) {
                return null;
            } else {
                int size = this._childs.size();
                if(size <= 0) {
                    return null;
                } else {
                    for(int i = 0; i < size; ++i) {
                        ParseSpan child = this._childs.get(i);
                        if(child != null && child._type == type) {
                            return child;
                        }
                    }

                    return null;
                }
            }
        }

        public ParseSpan findNthChildOfType(int index, int type) {
            if(this._childs == null) {
                return null;
            } else {
                int size = this._childs.size();
                if(size <= 0) {
                    return null;
                } else {
                    int counter = -1;

                    for(int i = 0; i < size; ++i) {
                        ParseSpan child = this._childs.get(i);
                        if(child != null && child._type == type) {
                            ++counter;
                            if(counter == index) {
                                return child;
                            }
                        }
                    }

                    return null;
                }
            }
        }
    }

    static class ParseSpan {
        protected int _start = 0;
        protected int _end = 0;
        protected int _type = 0;

        public ParseSpan(int start, int end, int type) {
            this._start = start;
            this._end = end;
            this._type = type;
        }

        public String getText(String text) {
            return text == null?null:text.substring(this._start, this._end + 1);
        }
    }
}
