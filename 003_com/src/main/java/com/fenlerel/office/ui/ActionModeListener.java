package com.fenlerel.office.ui;

/**
 * <p>Title:Abstract action mode listener, delivered by this module when 
 * a UI event happened</p>
 */
public interface ActionModeListener
{
    public void onCopy();
    public void onPaste();
    public void onUndo();
    public void onRedo();
    /**
     * Called once the action mode is destroyed, whatever ended it.
     */
    public void onActionModeEnded();
}
