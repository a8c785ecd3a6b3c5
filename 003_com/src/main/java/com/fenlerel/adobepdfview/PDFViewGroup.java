package com.fenlerel.adobepdfview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.office.R;
import com.fenlerel.msrmsdk.TOCItem;
import com.fenlerel.pageview.Document2;
import com.fenlerel.pageview.LinkInfo2;
import com.fenlerel.pageview.PageViewListener;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Root ViewGroup that holds the whole PDF viewer.
 */
public class PDFViewGroup extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{

	/**
	 * Inline class that handles events of the page view.
	 */
	class ViewListener extends PageViewListener
	{
		/**
		 * Set up the viewer UI when the document is set.
		 */
		@Override
		public void onDocumentSet(Document2 doc)
		{
			// The table of contents is loaded before the page info, which reads the page count and
			// current page from the controller.
			controller.loadTableOfContents();
			initTitle();
			refreshPageInfo();
		}

		/**
		 * Hide the hint bar and go to the new page.
		 */
		@Override
		public void onPageChanged(int page)
		{
			hideHintBar();
			controller.goToPage(page);
		}

		/**
		 * Update the label and seek bar for the current page.
		 */
		@Override
		public void onPageSelected()
		{
			refreshPageInfo();
		}

		/**
		 * Handle tapping a link for navigation.
		 */
		@Override
		public void onLinkAction(int flags, LinkInfo2 link)
		{
			// Any link tap hides the toolbars, whether the link is internal or external.
			setBarsVisible(View.GONE);

			// External links open through ACTION_VIEW; a link without a target is ignored
			// entirely, including by the superclass.
			if (!link.isInternal())
			{
				if (link.getTarget() == null)
				{
					return;
				}

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				// Starts the viewer in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(link.getTarget()));
				try
				{
					getContext().startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// With no app to handle the URI, the failure is only logged and nothing is
					// shown to the user.
					Log.e("PDFView", e.getLocalizedMessage());
				}
			}

			// Internal links reach only the superclass; external ones are passed on after the
			// intent is started.
			super.onLinkAction(flags, link);
		}

		@Override
		public void onDocumentLoading()
		{
			super.onDocumentLoading();
			// Caches the table of contents for the scrub popup's binary search.
			_toc = controller.getTOC();
		}

		/**
		 * Toggle the main toolbars.
		 */
		@Override
		public void onDocumentLoaded()
		{
			toggleControls();
		}

		/**
		 * Hide the hint bar and show the "nothing found" message.
		 */
		@Override
		public void onDocumentClosed()
		{
			hideHintBar();
			showNoResultsToast();
			super.onDocumentClosed();
		}
	}

	/**
	 * Inline class that handles hiding the toolbars.
	 */
	class HideControlsTask implements Runnable
	{
		@Override
		public void run()
		{
			setBarsVisible(View.GONE);
		}
	}

	/**
	 * Inline class that handles displaying a Dialog at a certain point on the screen.
	 */
	class PageScrubDialog extends Dialog
	{
		private TextView pageNumberView;
		private TextView tocTitleView;
		private View contentView;
		
		/**
		 * Initial window offsets in pixels, applied in onCreate.
		 */
		int _x;
		int _y;

		public PageScrubDialog(Context context, int x, int y)
		{
			super(context);
			_x = x;
			_y = y;
		}

		private WindowManager.LayoutParams applyPosition(WindowManager.LayoutParams params, int x, int y)
		{
			// With BOTTOM|LEFT gravity, x is measured from the left edge and y from the bottom
			// edge.
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			params.x = x;
			params.y = y;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.horizontalWeight = 0.0f;
			params.verticalWeight = 0.0f;
			// No dimming, so the page behind the popup stays visible.
			params.dimAmount = 0.0f;

			return params;
		}

		/**
		 * Update the TOC display in the popup window. Searches
		 * the TOC for the topic of the current page.
		 */
		private void updateTocTitle()
		{
			// Uses the seek bar position rather than the controller's page, so the title follows
			// the finger while scrubbing.
			final int curPage = pageSeekBar.getProgress();

			TOCItem[] toc = controller.getTOC();
			if (toc == null || toc.length == 0)
			{
				tocTitleView.setText("");
				return;
			}

			// _toc must be sorted by location for the binary search.
			int index = (Arrays.binarySearch(_toc, new TOCItem("", curPage),
					new Comparator()
					{
						public int compareItems(TOCItem item1, TOCItem item2)
						{
							return (int) (item1.getLocation().asDouble() - item2.getLocation().asDouble());
						}

						@Override
						public int compare(Object o, Object o1)
						{
							return compareItems((TOCItem) o, (TOCItem) o1);
						}
					}
					)
			);
			if (index < 0)
				index = Math.max(-index - 2, 0);

			// Clamps the index when the search lands past the last entry.
			index = Math.min(index, _toc.length - 1);
			TOCItem item = _toc[index];
			tocTitleView.setText(item.getTitle());
		}

		/**
		 * Update the page number in the popup based on the position
		 * of the page seek bar.
		 */
		private void updatePageNumber()
		{
			// Progress is zero-based and shown one-based: progress 0 of 12 pages reads "1/12".
			String text = (pageSeekBar.getProgress() + 1) + "/" + pageCount;
			pageNumberView.setText(text);
		}

		/**
		 * Initialize the dialog when it is displayed for the first time.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			Window window = getWindow();
			// requestFeature must come before setContentView, which is called further down.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setAttributes(applyPosition(window.getAttributes(), _x, _y));

			setCancelable(true);
			setCanceledOnTouchOutside(true);

			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = layoutInflater.inflate(R.layout.pdfview_scrub_window, null);

			pageNumberView = (TextView) contentView.findViewById(R.id.scrubInfo);
			tocTitleView = (TextView) contentView.findViewById(R.id.tocTitle);

			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT);

			setContentView(contentView, layoutParams);

			updateTocTitle();
			updatePageNumber();
		}

		/**
		 * Dismiss the window when the dialog box is touched.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Any touch-down inside the popup closes it.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				this.cancel();
				return true;
			}

			return false;
		}

		/**
		 * Called on every drag move to move the popup and refresh its texts.
		 */
		public void updatePosition(int x, int y)
		{
			Window window = getWindow();
			window.setAttributes(applyPosition(window.getAttributes(), x, y));

			updateTocTitle();
			updatePageNumber();
		}
	}

	private int pageCount;
	private TOCItem[] _toc;
	private SeekBar pageSeekBar;
	private TextView pageLabel;
	private ImageButton searchButton;
	private ImageButton searchForwardButton;
	private ImageButton searchBackwardButton;
	private ImageButton tocButton;
	private EditText searchField;
	private View closeHintButton;
	private Animation topHideAnim;
	private Animation topShowAnim;
	private Animation bottomHideAnim;
	private Animation bottomShowAnim;

	private Dialog tocPopup;

	/**
	 * A single instance, so removeCallbacks can cancel whichever hide was posted earlier.
	 */
	private final Runnable hideControlsTask = new HideControlsTask();
	private final Runnable showHintTask = new Runnable()
	{
		@Override
		public void run()
		{
			showHintBar();
		}
	};

	private final ViewListener viewListener = new ViewListener();

	private PDFController controller;

	public PDFViewGroup(Context context)
	{
		super(context);
		init(context);
	}

	public PDFViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PDFViewGroup(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Set the visibility of the two main toolbars. 
	 * View.GONE to hide the toolbars.
	 * View.VISIBLE to show the toolbars.
	 * 
	 * If hiding the toolbars, it will also hide the keyboard.
	 * 
	 * @param visibility
	 */
	private void setBarsVisible(int visibility)
	{
		// get the bar and title view group
		View topView = findViewById(R.id.pdfToolbar);
		View bottomView = findViewById(R.id.pdfTitle);

		// The top bar's visibility stands for both bars. Returning early avoids replaying an
		// animation for the state already shown.
		if (topView.getVisibility() == visibility)
			return;

		boolean isVisible = (visibility == View.VISIBLE);

		// toggle the visibility for the top views
		topView.startAnimation((isVisible) ? topShowAnim : topHideAnim);
		topView.setVisibility(visibility);
		// Keeps the bars drawn above the page content.
		topView.bringToFront();

		// toggle the visibility for the bottom views
		bottomView.startAnimation(
				(isVisible) ? bottomShowAnim : bottomHideAnim);
		bottomView.setVisibility(visibility);
		bottomView.bringToFront();

		// hide the keyboard if the toolbars are not visible
		if (visibility == View.GONE)
		{
			hideKeyboard();
		}
	}

	/**
	 * Set the label for the current page of the document.
	 * Shows the page and the total page count.
	 * 
	 * @param page
	 */
	private void updatePageLabel(final int page)
	{
		String pageString = getResources().getString(
				R.string.viewer_page,
				Integer.valueOf(page + 1));

		// The page text is bolded, with the total count joined by a non-breaking space.
		String label = "<b>" + pageString + "&nbsp;" + pageCount + "</b>";
		final Spanned labelSpan = Html.fromHtml(label);

		// The cast requires the context to be an Activity. The label is set through runOnUiThread
		// so this method can be called from any thread.
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				pageLabel.setText(labelSpan);
			}
		});
	}

	/**
	 * Toggle the visibility of the controls on/off. If the controls are
	 * being shown and the search field is empty, focus will be given to
	 * the search field shortly after display.
	 */
	private void toggleControls()
	{
		// The toggle state is read from the top toolbar alone.
		boolean mustHide = (findViewById(R.id.pdfToolbar).getVisibility() == View.VISIBLE);
		boolean barsVisible = !mustHide;

		// toggle the visibility of all toolbars
		setBarsVisible(barsVisible ? View.VISIBLE : View.GONE);

		// if the toolbars are visible, give the search field focus. If focus
		// is given when the controls are shown, the keyboard is also
		// shown
		if (barsVisible)
		{
			if (searchField.getText().toString().length() == 0)
			{
				// Focus is requested 250 ms later. The focus listener then shows the keyboard.
				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// only toggle focus if the search field is visible
						if (findViewById(R.id.pdfFlipper).getVisibility() == View.VISIBLE)
							searchField.requestFocus();
					}
				}, 250L);
			}

			// remove the check to hide toolbars, they will go away already
			removeCallbacks(hideControlsTask);

			// if find field is visible, don't automatically hide toolbars
			if (findViewById(R.id.pdfFlipper).getVisibility() != View.VISIBLE)
			{
				// set the timer to hide the controls
				postDelayed(hideControlsTask, 4000L);
			}
		}
	}

	/**
	 * Show the search field.
	 */
	private void showSearch()
	{
		View searchFlipper = findViewById(R.id.pdfFlipper);
		searchFlipper.setVisibility(View.VISIBLE);
		View scrubber = findViewById(R.id.pdfPageSlider);
		scrubber.setVisibility(View.GONE);
		// While the search row is open, the bars are not auto-hidden.
		removeCallbacks(hideControlsTask);
		searchField.requestFocus();
	}

	/**
	 * Hide the search field.
	 */
	private void hideSearch()
	{
		// Drops a hint still pending from an earlier search.
		removeCallbacks(showHintTask);
		controller.clearSearch();
		View searchFlipper = findViewById(R.id.pdfFlipper);
		searchFlipper.setVisibility(View.GONE);
		View scrubber = findViewById(R.id.pdfPageSlider);
		scrubber.setVisibility(View.VISIBLE);
		hideKeyboard();
		postDelayed(hideControlsTask, 4000L);
	}

	/**
	 * Force the keyboard onscreen to hide.
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)
				getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search field's window token, which works whichever view in the window has
		// focus.
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}

	/**
	 * Show the keyboard onscreen.
	 */
	private void showKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)
				getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchField, 0);
	}

	/**
	 * Update the information for the page controls (seek bar and label).
	 */
	private void refreshPageInfo()
	{
		pageCount = controller.getNumPages();
		int pageIndex = controller.getCurrentPage();
		pageSeekBar.setVisibility(View.VISIBLE);
		// A maximum of pageCount - 1 makes the progress equal to the zero-based page index.
		pageSeekBar.setMax(pageCount - 1);
		pageSeekBar.setProgress(pageIndex);
		pageSeekBar.refreshDrawableState();
		updatePageLabel(pageIndex);
	}

	/**
	 * Display the hint bar on the bottom of the screen.
	 */
	private void showHintBar()
	{
		setBarsVisible(View.GONE);
		// The click listener is set again here as well as in init.
		closeHintButton.setOnClickListener(this);
		closeHintButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide the hint bar from the bottom of the screen.
	 */
	private void hideHintBar()
	{
		removeCallbacks(showHintTask);
		closeHintButton.setVisibility(View.GONE);
		setBarsVisible(View.VISIBLE);
	}

	/**
	 * Display a toast telling the user that the search text was not found.
	 */
	private void showNoResultsToast()
	{
		Toast msg = Toast.makeText(getContext(), getResources().getString(R.string.mupdf_search_text_not_found), Toast.LENGTH_SHORT);
		// Centered, shifted 30 px down.
		msg.setGravity(Gravity.CENTER, 0, 30);
		msg.show();
	}

	/**
	 * Set the title of the window to the title of the PDF.
	 */
	private void initTitle()
	{
		TextView viewTitle = (TextView) findViewById(R.id.pdfDocTitle);
		viewTitle.setText(controller.getTitle());
	}

	/**
	 * Search forward for the text in the search field.
	 */
	protected void searchNext()
	{
		String findStr = searchField.getText().toString();
		if (findStr.length() != 0)
		{
			controller.findNext(findStr, controller.getCurrentPage());
			// The hint bar appears 1 s after the search unless hideHintBar or hideSearch cancels
			// it first.
			postDelayed(showHintTask, 1000L);
		}
	}

	/**
	 * Search backward for the text in the search field.
	 */
	protected void searchPrevious()
	{
		final String findStr = searchField.getText().toString();
		if (findStr.length() != 0)
		{
			controller.findPrevious(findStr, controller.getCurrentPage());
			postDelayed(showHintTask, 1000L);
		}
	}

	/**
	 * Initialize the UI.
	 */
	protected void init(Context context)
	{
		topHideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.pdfview_top_hide);
		topShowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.pdfview_top_show);
		bottomHideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.pdfview_bottom_hide);
		bottomShowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.pdfview_bottom_show);

		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pdfview, this);

		searchField = (EditText) findViewById(R.id.searchField);
		searchField.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Any key except the search key cancels auto-hide while the user types.
				if (keyCode != KeyEvent.KEYCODE_SEARCH)
					removeCallbacks(hideControlsTask);
				// Returning false lets the EditText still handle the key.
				return false;
			}
		});

		searchField.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				removeCallbacks(hideControlsTask);
				return false;
			}
		});

		closeHintButton = findViewById(R.id.hintCancelButton);
		closeHintButton.setOnClickListener(this);

		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			/**
			 * When focus enters the search field, the keyboard must be
			 * manually presented.
			 */
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					showKeyboard();
					removeCallbacks(hideControlsTask);
				}
				else
				{
					if (searchField.getText().toString().length() > 0)
					{
					}
				}
			}
		});

		/**
		 *  Starts a forward search when the search action of the
		 *  input method is triggered.
		 */
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Returns false for every action, so the editor's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
					searchNext();
				return false;
			}
		});

		searchButton = (ImageButton) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);

		searchForwardButton = (ImageButton) findViewById(R.id.searchForward);
		searchForwardButton.setOnClickListener(this);

		searchBackwardButton = (ImageButton) findViewById(R.id.searchBackward);
		searchBackwardButton.setOnClickListener(this);

		tocButton = (ImageButton) findViewById(R.id.tocButton);
		tocButton.setOnClickListener(this);

		pageLabel = (TextView) findViewById(R.id.pageLabel);
		pageSeekBar = (SeekBar) findViewById(R.id.pageSeekBar);
		pageSeekBar.setOnSeekBarChangeListener(this);
		pageSeekBar.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				removeCallbacks(hideControlsTask);

				if (event.getAction() == MotionEvent.ACTION_MOVE){
					// The popup is 150 dp wide; x centers it on the finger. At density 2 that is
					// 300 px, so a touch at x = 400 gives 250.
					float dialogWidth = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
							150, 
							getResources().getDisplayMetrics());
					
					int x = (int)(event.getX() - (dialogWidth / 2.0f));
					// Places the popup twice the seek bar's height above the bottom of the screen.
					int y = pageSeekBar.getHeight() * 2;

					// Created on the first move of a drag and reused until onStopTrackingTouch
					// dismisses it.
					if (tocPopup == null)
					{
						// this is the first time
						tocPopup = new PageScrubDialog(getContext(), x, y);
						tocPopup.show();
					}

					((PageScrubDialog)tocPopup).updatePosition(x, y);
				}

				// Returning false lets the seek bar still process the touch.
				return false;
			}
		});

	}

	/**
	 * Generic click handler for the widgets on the controls.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == searchButton)
		{
			showSearch();
		}
		else if (v == tocButton)
		{
			hideSearch();
			// Returns early so the auto-hide that hideSearch just posted is not cancelled.
			return;
		}
		else if (v == searchForwardButton)
		{
			hideKeyboard();
			searchNext();
		}
		else if (v == searchBackwardButton)
		{
			hideKeyboard();
			searchPrevious();
		}
		// Cancel running jobs, hide the hint bar, and show the other controls.
		else if (v == closeHintButton)
		{
			controller.cancelJobs();
			closeHintButton.setVisibility(View.GONE);
			setBarsVisible(View.VISIBLE);
		}

		// Any other click cancels the pending auto-hide.
		removeCallbacks(hideControlsTask);
	}

	/**
	 * Called during a page scrub seek bar progress change.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only the label follows the drag; the page itself changes in onStopTrackingTouch.
		updatePageLabel(seekBar.getProgress());
	}

	/**
	 * Called when the user starts touching the seek bar.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Called when the user stops touching the seek bar. Changes position to the
	 * desired page the user scrubbed to.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (tocPopup != null)
		{
			tocPopup.dismiss();
			// Cleared so the next drag creates a fresh popup.
			tocPopup = null;
		}
		controller.goToPage(seekBar.getProgress());
	}
}
