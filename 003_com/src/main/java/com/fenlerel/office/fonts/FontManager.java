/*
 * Maps a fixed set of font family names to TrueType file names and turns a family and a style into
 * a Typeface. It prefers a file from the font package directory and otherwise falls back to the
 * platform's Typeface.create. The static initializer fills the core and extra groups, merges them
 * into allFonts and orders them in fontGroups, which getInstalledIndex walks to find which groups
 * have all their files in the font directory. Loaded fonts are cached per file name for the life
 * of the process. The remaining methods keep the don't-ask-again preference and open the font
 * package page or the prompt dialog.
 */
package com.fenlerel.office.fonts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.util.ConnectivityUtils;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.registration.RegistrationDialog;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class FontManager
{
    /**
     * Holds one file name per style; the one-argument constructor reuses the same file for all
     * four styles, as the WINGDINGS and CAMBRIA MATH entries do.
     */
    static class FontFileNames
    {
        String fileRegular;
        String fileBold;
        String fileItalic;
        String fileBoldItalic;
        
        public FontFileNames(String fileRegular)
        {
            this.fileRegular = fileRegular;
            this.fileBold = fileRegular;
            this.fileItalic = fileRegular;
            this.fileBoldItalic = fileRegular;
        }
        
        public FontFileNames(String fileRegular, String fileBold, String fileItalic, String fileBoldItalic)
        {
            this.fileRegular = fileRegular;
            this.fileBold = fileBold;
            this.fileItalic = fileItalic;
            this.fileBoldItalic = fileBoldItalic;
        }
        
        /**
         * Any style outside the four Typeface constants falls back to the regular file.
         */
        public String getFileName(int style)
        {            
            switch (style)
            {
                case Typeface.NORMAL:
                    return fileRegular;
                    
                case Typeface.BOLD:
                    return fileBold;
                    
                case Typeface.ITALIC:
                    return fileItalic;
                    
                case Typeface.BOLD_ITALIC:
                    return fileBoldItalic;               
            }
            
            return fileRegular;
        }
    }

    static Map<String, FontFileNames> coreFonts = new HashMap<String, FontFileNames>();
    static Map<String, FontFileNames> extraFonts = new HashMap<String, FontFileNames>();
    static Map<String, FontFileNames> allFonts = new HashMap<String, FontFileNames>();
    static ArrayList<Map<String, FontFileNames>> fontGroups = new ArrayList<Map<String, FontFileNames>>();
    
    /**
     * Keys are upper case and getTypeface2 looks them up exactly, so a caller must pass "ARIAL",
     * not "Arial". The order of fontGroups matters because getInstalledIndex reports groups by
     * position, with core first.
     */
    static
    {                
        coreFonts.put("ARIAL", new FontFileNames("arial.ttf","arialbd.ttf","ariali.ttf","arialbi.ttf"));
        coreFonts.put("CALIBRI", new FontFileNames("Calibri.ttf","Calibrib.ttf","Calibrii.ttf","Calibriz.ttf"));
        coreFonts.put("CAMBRIA", new FontFileNames("cambria.ttf","cambriab.ttf","cambriai.ttf","cambriaz.ttf"));        
        coreFonts.put("COURIER NEW", new FontFileNames("cour.TTF","courbd.ttf","couri.ttf","courbi.ttf"));
        coreFonts.put("TIMES NEW ROMAN", new FontFileNames("times.ttf","timesbd.ttf","timesi.ttf","timesbi.ttf"));
        coreFonts.put("WEBDINGS", new FontFileNames("webdings_dh.ttf"));
        coreFonts.put("WINGDINGS", new FontFileNames("wingding.ttf"));
        coreFonts.put("WINGDINGS 2", new FontFileNames("WINGDNG2.ttf"));
        coreFonts.put("WINGDINGS 3", new FontFileNames("WINGDNG3.ttf"));
        
        extraFonts.put("CAMBRIA MATH", new FontFileNames("CambMath.ttf"));
        // Tahoma lists no italic files, so italic maps to tahoma.ttf and bold italic maps to
        // tahomabd.ttf.
        extraFonts.put("TAHOMA", new FontFileNames("tahoma.ttf","tahomabd.ttf","tahoma.ttf","tahomabd.ttf"));
        extraFonts.put("VERDANA", new FontFileNames("Verdana.TTF","Verdanab.TTF","Verdanai.TTF","Verdanaz.TTF"));
        
        fontGroups.add(coreFonts);
        fontGroups.add(extraFonts);
        
        allFonts.putAll(coreFonts);
        allFonts.putAll(extraFonts);
    }
	
	public static class LoadedFont {
		private String _path;
		private Typeface typeface;

		LoadedFont(Typeface typeface, File file) {
			this.typeface = typeface;
			this._path = file == null ? null : file.getPath();
		}

		public String getPath() {
			return _path;
		}

		public Typeface getTypeface() {
			return typeface;
		}
	}

	/**
	 * Set lazily by isSupportedSdk; it is a Boolean so that null can mean the value has not been
	 * computed yet.
	 */
	private static Boolean supportsFonts = null;
	/**
	 * Only refreshInstalled sets this; until it has run with the package present, getTypeface2
	 * never looks in the font directory.
	 */
	private static boolean fontsInstalled = false;
	
	/**
	 * Cached by getFontDir from the first context it receives.
	 */
	private static File fontDir = null;
	
	/**
	 * Keyed by reference, not by string contents. Lookups hit because getTypeface2 passes the same
	 * String objects that FontFileNames holds. Tahoma's regular and italic both use the literal
	 * "tahoma.ttf", which is interned, so they share one entry. Entries are never removed.
	 */
	static Map<String, LoadedFont> typefaceCache = new IdentityHashMap<String, LoadedFont>();

	public static boolean isSupportedSdk() {
		if (supportsFonts == null)
			supportsFonts = VersionCompatibilityUtils.getSdkInt() >= Build.VERSION_CODES.DONUT;
		return supportsFonts;
	}

	public static File getExternalFontsDir() {
		return FileUtils.getExpansionFile("com.fenlerel.fonts", "3", "main");
	}

	public static void setDontAskAgain(Context context) {
		SharedPreferences.Editor ed = context.getSharedPreferences(
				"com.fenlerel.office.fonts",
				Context.MODE_PRIVATE).edit();
		ed.putBoolean("dont_ask_again", true);
		// commit writes synchronously; shouldAskAgain reads the same preferences file and key.
		ed.commit();
	}

	public static boolean shouldAskAgain(Context context) {
		return !context.getSharedPreferences("com.fenlerel.office.fonts", Context.MODE_PRIVATE)
				.getBoolean("dont_ask_again", false);
	}

	public static File getFontDir(Context context){
		if (fontDir == null)
			fontDir = FileUtils.getPackageDir(context, "com.fenlerel.fonts", false);
		return fontDir;
	}

	// Returns the index of the last font group whose files are all present, or -1.
	public static int getInstalledIndex(Context context) {
		File dir = getFontDir(context);
		
		if (dir.exists()) {
			int index = -1;
			
			for (int j = 0; j < fontGroups.size(); j++) {
				Map<String, FontFileNames> groupFonts = fontGroups.get(j);
				
				boolean everithingExists = true;
				
				// check if every file exists
				for (FontFileNames fontFiles : groupFonts.values()) {
					// Styles 0 to 3 are Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC, so every
					// listed file of the family is checked.
					for (int style = 0; style < 4; style++) {
						String name = fontFiles.getFileName(style);
						if (!new File(dir, name).exists()) {
							everithingExists = false;
							break;
						}
					}
					
					if (everithingExists == false)
						break;
				}
								
				if (everithingExists == false) {
					return index;
				}
                
            //advance to the next index
            index++;
			}
			return index;
		}
		return -1;
	}

	public static void refreshInstalled(Context context){
		fontsInstalled = isInstalled(context);
	}

	public static boolean isInstalled(Context context){
		return ConnectivityUtils.isPackageInstalled(context, "com.fenlerel.fonts");
	}

	/**
	 * Returns null on an SDK older than DONUT or for an unknown family, and a LoadedFont
	 * otherwise. A package file is used only if fontsInstalled is set, the file exists and it
	 * loads; any load error is printed and treated as a miss.
	 */
	public static LoadedFont getTypeface2(Context context, String name, int style) {
		if (isSupportedSdk() == false)
			return null;

		FontFileNames files = allFonts.get(name);

		if (files == null)
			return null;

		String fileName = files.getFileName(style);
		
		LoadedFont font = typefaceCache.get(fileName);

		if (font == null) {
			File file = (fontsInstalled ? new File(getFontDir(context), fileName) : null);

			Typeface typeface = null;
			
			if (file != null && file.exists()) {
				try {
					typeface = VersionCompatibilityUtils.getInstance().loadTypeface(file);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}

			// On fallback the file is set to null so the LoadedFont's getPath returns null. The
			// result is cached either way, so a fallback stays in use even if refreshInstalled
			// later finds the package.
			if (typeface == null) {
				typeface = Typeface.create(name, style);
				file = null;
			}

			font = new LoadedFont(typeface, file);
			typefaceCache.put(fileName, font);
		}

		return font;
	}

	/**
	 * Shows alert dialog that asks whether the user want to download
	 * font package.
	 */
	public static boolean showFontDialog(Activity activity, DialogInterface.OnDismissListener listener){
		// The dialog is shown when shouldAskAgain is true, meaning the preference flag is unset.
		// The return value tells the caller whether it was shown and therefore whether listener
		// will fire on dismissal.
		boolean dontAsk = FontManager.shouldAskAgain(activity);

		if (dontAsk) {
			FontsAskDialog dialog = new FontsAskDialog(activity);
			dialog.setOnDismissListener(listener);
			dialog.show();

            return true;
		}
		return false;
	}	
	
	public static void openFontPackagePage(Context context, String source) {
		// RegistrationDialog.buildRequestQuery fills the format string, including source, and the
		// result is appended to the product URL.
		String url = RegistrationDialog.formatProductUrl("https://www.vendor.example/mobile/android/category/office-family/windows-font-package-for-officesuite-1134.html?");

		// add query params
		String query = RegistrationDialog.buildRequestQuery(context, "lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s&operator=%9$s&hasRegistration=%10$s&registered=%11$s&expiredDays=%12$d&source=%13$s", source);
		url += query;

		try {
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(in);
		} catch (Exception exception) {
			// If startActivity throws, for example because no app handles the intent, the error is
			// swallowed; only debug builds print it and assert.
			if(DebugFlags.DEBUG)
			{
				exception.printStackTrace();
				assert false;
			}
		}
	}
}
