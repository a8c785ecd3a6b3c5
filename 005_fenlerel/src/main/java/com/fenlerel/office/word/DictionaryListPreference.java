/*
 * A list preference whose choices are dictionary descriptors supplied at run time. setDictionaries
 * stores the list, rebuilds entries and values from it and opens the dialog at once. A click on
 * the preference does nothing until a list exists. The list is saved with the instance state, and
 * entries are rebuilt from it on restore.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.fenlerel.office.msdict.DictionaryAdapter;
import com.fenlerel.office.msdict.DictionaryConfiguration.DictionaryDescriptor;

import java.util.ArrayList;

public class DictionaryListPreference extends ListPreference
{
    /**
     * Stays null until setDictionaries or a restore sets it; while null, updateEntries and onClick
     * do nothing.
     */
    ArrayList<DictionaryDescriptor> dictionaries = null;
    
    /**
     * Constructor equivalent to that of ListPreference
     */
    public DictionaryListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Constructor equivalent to that of ListPreference
     */
    public DictionaryListPreference(Context context)
    {
        super(context);
    }
    
    public void setDictionaries(ArrayList<DictionaryDescriptor> dictionaries)
    {
        this.dictionaries = dictionaries;
        updateEntries();
        // Opens the dialog straight away with no state bundle, so the caller does not need a
        // second click.
        showDialog(null);
    }
    
    /**
     * Shows the dictionaries through a custom adapter and preselects the
     * current value, or the preferred dictionary when no value is set.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        DictionaryAdapter da = new DictionaryAdapter(builder.getContext(), dictionaries);
        builder.setAdapter(da, null);
        
        String value = getValue();
        int index = 0;
        // An empty or missing value falls back to the index chosen by WordPreferences.
        // findIndexOfValue gives -1 for a value not in the list, and that is clamped to 0 below.
        if (value != null && value.length() > 0)
            index = findIndexOfValue(getValue());
        else
            index = WordPreferences.findDefaultDictionaryIndex(getContext(), dictionaries);
        // The value is set before the superclass call so ListPreference marks it as the checked
        // item. setValue also persists it, even if the dialog is later cancelled. An exception,
        // such as index 0 on an empty list, is swallowed and the value is left unchanged.
        try
        {
            setValueIndex(index < 0 ? 0 : index);
        }
        catch (Throwable t)
        {
        	
        }
        super.onPrepareDialogBuilder(builder);
    }
    
    
    /**
     * Saves the dictionary list together with the superclass state.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        final DictionaryListPreference.SavedState myState = new DictionaryListPreference.SavedState(superState);
        myState.dictionaries = this.dictionaries;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state == null || !(state instanceof DictionaryListPreference.SavedState))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        DictionaryListPreference.SavedState myState = (DictionaryListPreference.SavedState)state;
        this.dictionaries = myState.dictionaries;
        // Entries are rebuilt from the restored list before ListPreference applies its own saved
        // state.
        updateEntries();
        super.onRestoreInstanceState(myState.getSuperState());
    }
    
    /**
     * Builds parallel arrays. entryValues[i] is the descriptor's package and id joined by a slash,
     * so package p with id 7 gives p/7. entries[i] is its toString text. With a null list the
     * earlier entries stay.
     */
    private void updateEntries()
    {
        if (dictionaries != null)
        {
            //now set entryValues
            String[] entryValues = new String[dictionaries.size()];
            String[] entries = new String[dictionaries.size()];
            StringBuilder sb = new StringBuilder();
            int size = dictionaries.size();
            for (int i = 0; i < size; i++)
            {
                DictionaryDescriptor d = dictionaries.get(i);
                sb.append(d._package); 
                sb.append("/");
                sb.append(d._id);
                entryValues[i] = sb.toString();
                entries[i] = d.toString();
                //clear string buffer
                sb.setLength(0);
            }
            
            setEntryValues(entryValues);
            setEntries(entries);
        }
    }
    
    /**
     * Saved state that keeps the list of dictionaries.
     */
    private static class SavedState extends Preference.BaseSavedState
    {
        public ArrayList<DictionaryDescriptor> dictionaries = new ArrayList<DictionaryDescriptor>();
        
        /**
         * Reads in the order writeToParcel writes: superclass state first, then the list, loaded
         * with the descriptor class's loader.
         */
        public SavedState(Parcel source)
        {
            super(source);
            source.readList(this.dictionaries, DictionaryDescriptor.class.getClassLoader());
        }

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeList(dictionaries);
        }
        
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public DictionaryListPreference.SavedState createFromParcel(Parcel in)
            {
                return new DictionaryListPreference.SavedState(in);
            }

            public DictionaryListPreference.SavedState[] newArray(int size)
            {
                return new DictionaryListPreference.SavedState[size];
            }
        };
    }
    
    /**
     * The dialog opens only after a dictionary list exists.
     */
    @Override
    protected void onClick()
    {
        if (dictionaries != null)
            super.onClick();
    }
}
