package com.fenlerel.office.excel.tableView;

import com.actionbarsherlock.view.ActionMode;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.ui.TitledActionModeCallback;

/** Class which keeps reference to actionmode and allows to update title of the action mode.
 * Failures while updating or finishing the action mode are ignored.
 *
 */
public class ActionModeController {
	
    /** Action mode callback, which uses the title as provided */
    public TitledActionModeCallback actionCallback;
    /** Current action mode */
    public ActionMode actionMode;
    /**
     * Copied from finishOnDone.
     */
    public boolean closeable;
	/** Initializes the action mode with given title
	 */
	public ActionModeController(ExcelViewer excelViewer, TitledActionModeCallback.DoneListener dl, String title, String tip,
			boolean finishOnDone) {
        actionCallback = new TitledActionModeCallback(excelViewer,
				dl, title, tip);

        // Constructing the controller starts the action mode at once.
        actionMode = excelViewer.activity.startActionMode(actionCallback);
        closeable = finishOnDone;
    }

    /** Changes the title of the action mode
     * @param title
     */
    public void setTitle(String title) {
        try {
        	if (actionCallback != null)
        		actionCallback.title = title;

        	// invalidate makes the mode prepare itself again, so the new title is shown.
        	if (actionMode != null)
        		actionMode.invalidate();

		} catch (Throwable er) {
			
		}

    }
	/** Force finishing of the current action mode */
	public void finishActionMode(boolean useAltResult) {
		try {
			if (actionCallback != null) {
				// The flag is stored before the reference is dropped. Both fields become null, so
				// a second call does nothing.
				actionCallback.useAltResult = useAltResult;
				actionCallback = null;
			}

			if (actionMode != null) {

				actionMode.finish();
				actionMode = null;
			}

		} catch (Throwable er) {

		}
	}

}
