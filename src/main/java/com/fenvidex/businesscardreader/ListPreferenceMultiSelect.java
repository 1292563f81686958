/*
 * A ListPreference that lets the user check several entries and stores the checked entry values as
 * one string joined by a separator (a comma unless the styled attribute gives another). An
 * optional Filter hides entries: getEntries builds a visibility mask and getEntryValues applies
 * it, so getEntries has to run first for both lists to line up. onPrepareDialogBuilder rebuilds
 * the checked state from the stored value and installs a click listener that keeps the checked
 * count within the min/max limits and keeps the first entry checked. onDialogClosed joins the
 * checked values and stores them on a positive result, and can also finish the hosting Activity.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.Toast;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////////////////////
public class ListPreferenceMultiSelect extends ListPreference 
{
    /**
     * Decides, for each entry label, whether it is shown in the dialog.
     */
    public interface Filter 
    {
        boolean isEntryVisible(CharSequence entry);
    }

    private static final String DEFAULT__SEPARATOR = ",";

    /**
     * Checked state for each shown entry, indexed like the filtered entry list; the dialog shows
     * it as the initial check states.
     */
    private boolean[] _clickedDialogEntryIndices;

    private String _separator;

    // entries filter
    private Filter _filter;
    /**
     * One flag per unfiltered entry; it stays null until getEntries runs with a filter set, and
     * while it is null getEntryValues returns the values unfiltered.
     */
    private boolean[] _filterMask;
    /**
     * Number of visible entries, used by getEntryValues to size its result.
     */
    private int _filteredEntriesArrayLength;

    // entries count constraint
    private int _checkedEntriesCount = 0;

    /**
     * Defaults of 0 and Integer.MAX_VALUE put no limit on the count; a null message means no toast
     * is shown for that case.
     */
    private int _minAvailableCheckedEntriesCount = 0;
    private String _errorMinEntriesCountReached;
    private String _errorMinEntriesCountExceeded;

    private int _maxAvailableCheckedEntriesCount = Integer.MAX_VALUE;
    private String _errorMaxEntriesCountReached;
    private String _errorMaxEntriesCountExceeded;
    
    /**
     * When true, onDialogClosed finishes the Activity that holds this preference.
     */
    private boolean closeActivityAfterDlg = false;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public ListPreferenceMultiSelect(Context context) 
    {
        this(context, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        // The separator is read from index 0 of the styleable.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ListPreferenceMultiSelect);

        // separator attribute
        _separator = typedArray.getString(0);
        if (_separator == null) {
        	_separator = DEFAULT__SEPARATOR;
        }

        // No filter can be set yet at this point, so the array is sized to the full entry list.
        CharSequence[] entries = getEntries();
        _clickedDialogEntryIndices = new boolean[entries == null ? 0 : entries.length];
        typedArray.recycle();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void setCloseActivityAfterDlg(boolean closeAfterDlg)
    {
        closeActivityAfterDlg = closeAfterDlg;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void setFilter(Filter filter) 
    {
        // Takes effect on the next getEntries call, which rebuilds the mask.
        this._filter = filter;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void setEntriesCountConstraint
    		(
    				int minAvailableCheckedEntriesCount,
    				String errorMinEntriesCountReached,
    				String errorMinEntriesCountExceeded,
    				int maxAvailableCheckedEntriesCount,
    				String errorMaxEntriesCountReached,
    				String errorMaxEntriesCountExceeded
    		) 
    		throws IllegalArgumentException 
    {
        // if set invalid count values, get exception
        if (minAvailableCheckedEntriesCount < 0)
        {
            throw new IllegalArgumentException("minAvailableCheckedEntriesCount should be greater or equal then zero.");
        }

        if (maxAvailableCheckedEntriesCount < 0) 
        {
            throw new IllegalArgumentException("maxAvailableCheckedEntriesCount should be greater or equal then zero.");
        }

        if (minAvailableCheckedEntriesCount > maxAvailableCheckedEntriesCount) 
        {
            throw new IllegalArgumentException("minAvailableCheckedEntriesCount should be less or equal then maxAvailableCheckedEntriesCount.");
        }

        // set counts
        _minAvailableCheckedEntriesCount = minAvailableCheckedEntriesCount;
        _errorMinEntriesCountReached = errorMinEntriesCountReached;
        _errorMinEntriesCountExceeded = errorMinEntriesCountExceeded;
        _maxAvailableCheckedEntriesCount = maxAvailableCheckedEntriesCount;
        _errorMaxEntriesCountReached = errorMaxEntriesCountReached;
        _errorMaxEntriesCountExceeded = errorMaxEntriesCountExceeded;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public CharSequence[] getEntries() 
    {
        CharSequence[] entries = super.getEntries();

        if (_filter != null) 
        {
            // Rebuilt on every call, so the mask always matches the current filter.
            _filterMask = new boolean[entries.length];

            ArrayList<CharSequence> filtered = new ArrayList<CharSequence>();

            int i = 0;
            for (CharSequence entry : entries) 
            {
                boolean isVisible = _filter.isEntryVisible(entry);
                _filterMask[i++] = isVisible;

                if (isVisible) 
                {
                    filtered.add(entry);
                }
            }

            _filteredEntriesArrayLength = filtered.size();

            entries = new CharSequence[_filteredEntriesArrayLength];
            filtered.toArray(entries);
        }

        return entries;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public CharSequence[] getEntryValues() 
    {
        CharSequence[] entryValues = super.getEntryValues();

        if (_filterMask != null) 
        {
            CharSequence[] filtered = new CharSequence[_filteredEntriesArrayLength];

            // i walks all raw values and j the kept ones; with mask [true,false,true] and values
            // [a,b,c] the result is [a,c].
            for (int i = 0, j = 0; i < entryValues.length; i++) 
            {
                if (_filterMask[i]) 
                {
                    filtered[j++] = entryValues[i];
                }
            }

            entryValues = filtered;
        }

        return entryValues;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /***
     * Sync the number of items selected with current entries
     */
    @Override
    public void setEntries(CharSequence[] entries)
    {
        super.setEntries(entries);
        // A fresh array sized to the new entries, so every entry starts unchecked.
        _clickedDialogEntryIndices = new boolean[entries.length];
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
    {
        // Called in this order because getEntries refreshes the mask that getEntryValues uses.
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null || entries.length != entryValues.length) 
        {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array "
                    + "which are both the same length");
        }
        
        // Must run before the builder gets the array, so the dialog opens with the stored
        // selection and the matching count.
        restoreCheckedEntries();

        builder.setMultiChoiceItems(entries, _clickedDialogEntryIndices, new DialogInterface.OnMultiChoiceClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean val) 
            {
                // val is true when the user has just checked the item.
                if (val) 
                {
                    // When try to check new item, first need check whether selected items count exceeded
                    if (_checkedEntriesCount < _maxAvailableCheckedEntriesCount) 
                    {
                        // if not exceeded, then increment checked items count and set current item checked
                        // and show message, what min number of items is not reached only if exists corresponding message
                        ++_checkedEntriesCount;
                        _clickedDialogEntryIndices[which] = true;

                        // The check was accepted but the count is still below the minimum, so the
                        // hint is shown.
                        if (_checkedEntriesCount < _minAvailableCheckedEntriesCount) 
                        {
                            if (_errorMinEntriesCountExceeded != null) 
                            {
                                Context context = ((AlertDialog) dialog).getContext();
                                Toast toast = Toast.makeText(context, _errorMinEntriesCountExceeded, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    } 
                    else 
                    {
                        // if exceeded, then need uncheck current item (see next line)
                        // and show message what max number of items reached
                        // and do not change state of checked items
                        Context context = ((AlertDialog) dialog).getContext();
                        ListView listView = ((AlertDialog) dialog).getListView();
                        // Both the array and the list row are reset, so the data and the screen
                        // stay in step.
                        _clickedDialogEntryIndices[which] = false;
                        listView.setItemChecked(which, false);

                        if (_errorMaxEntriesCountReached != null) 
                        {
                            Toast toast = Toast.makeText(context, _errorMaxEntriesCountReached, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                } 
                else 
                {
                    // the first entry can never be unchecked
                	if (which == 0)
                	{
                        Context context = ((AlertDialog) dialog).getContext();
                        ListView listView = ((AlertDialog) dialog).getListView();
                        _clickedDialogEntryIndices[which] = true;
                        listView.setItemChecked(which, true);
                        
                        Toast toast = Toast.makeText(context,  context.getString(R.string.prefs_cant_remove_english), Toast.LENGTH_SHORT);
                        toast.show();
                	}
                    else if (_checkedEntriesCount > _minAvailableCheckedEntriesCount) 
                    {
                        // If not equal, uncheck current item, decrement checked items count
                        // and check - not exceed checked items count whether max number of items
                        // and show message what number of items exceeded only if number of items really exceeded
                        --_checkedEntriesCount;
                        _clickedDialogEntryIndices[which] = false;

                        // Only possible when the stored value already had more checked items than
                        // the maximum.
                        if (_checkedEntriesCount > _maxAvailableCheckedEntriesCount) 
                        {
                            if (_errorMaxEntriesCountExceeded != null) 
                            {
                                Context context = ((AlertDialog) dialog).getContext();
                                Toast toast = Toast.makeText(context, _errorMaxEntriesCountExceeded, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    } 
                    else 
                    {
                        // if that, then need check again current item and show message
                        // what min items count reached
                        Context context = ((AlertDialog) dialog).getContext();
                        ListView listView = ((AlertDialog) dialog).getListView();
                        // The refused uncheck is undone in both the array and the list view.
                        _clickedDialogEntryIndices[which] = true;
                        listView.setItemChecked(which, true);

                        if (_errorMinEntriesCountReached != null) 
                        {
                            Toast toast = Toast.makeText(context, _errorMinEntriesCountReached, Toast.LENGTH_SHORT);
                            toast.show();
                        }                    	
                    }
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public String[] parseStoredValue(CharSequence val) 
    {
        // Null or empty means nothing is checked; otherwise "en,de" gives ["en","de"]. The
        // separator is used as a regular expression by split.
        return ((val == null || "".equals(val)) ? null : ((String) val).split(_separator));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void showDialog(Bundle state)
    {
        super.showDialog(state);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void restoreCheckedEntries() 
    {
        // The filtered values, so index i matches _clickedDialogEntryIndices[i].
        CharSequence[] entryValues = getEntryValues();

        String[] vals = parseStoredValue(getValue());
        if (vals == null)
        {
            // With no stored value every entry is unchecked and the count starts at zero.
            Arrays.fill(_clickedDialogEntryIndices, false);
            _checkedEntriesCount = 0;
        }
        else
        {
            List<String> valuesList = Arrays.asList(vals);

            // when restoring checked entries, you should reset checked number count
            _checkedEntriesCount = 0;

            // and increment it each time restoring checked entry
            for (int i = 0; i < entryValues.length; i++) 
            {
                CharSequence entry = entryValues[i];
                // A stored value counts only when it equals a current entry value exactly; stored
                // values that are no longer in the list are dropped.
                if (valuesList.contains(entry)) 
                {
                    _clickedDialogEntryIndices[i] = true;
                    ++_checkedEntriesCount;
                } 
                else 
                {
                    _clickedDialogEntryIndices[i] = false;
                }
            }

            // after restoring checked entries, show message what I number of checked entries less or more than me available count
            // (if need) if corresponding messages set
            if (_checkedEntriesCount < _minAvailableCheckedEntriesCount) 
            {
                if (_errorMinEntriesCountExceeded != null) 
                {
                    Context context = getContext();
                    Toast toast = Toast.makeText(context, _errorMinEntriesCountExceeded, Toast.LENGTH_LONG);
                    toast.show();
                }
            } 
            else if (_checkedEntriesCount > _maxAvailableCheckedEntriesCount) 
            {
                if (_errorMaxEntriesCountExceeded != null) 
                {
                    Context context = getContext();
                    Toast toast = Toast.makeText(context, _errorMaxEntriesCountExceeded, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDialogClosed(boolean positiveResult) 
    {
        Log.d("ListPreferenceMultiSelect", "onDialogClosed");
    	
        ArrayList<String> values = new ArrayList<String>();

        CharSequence[] entryValues = getEntryValues();
    	
        // A cancelled dialog or a missing value list leaves the stored value unchanged.
        if (positiveResult && entryValues != null) 
        {
            for (int i = 0; i < entryValues.length; i++) 
            {
                if (_clickedDialogEntryIndices[i]) 
                {
                    String val = (String) entryValues[i];
                    values.add(val);
                }
            }

            // The listener receives the list of values, not the joined string; with checked
            // entries 0 and 2 of [en,de,fr] the stored value becomes "en,fr".
            if (callChangeListener(values)) 
            {
                setValue(StringUtils.join(values, _separator));
            }
        }

        // Runs whether or not the dialog was confirmed; the cast requires the preference's context
        // to be an Activity.
        if (closeActivityAfterDlg)
		{
			Log.d("ListPreferenceMultiSelect", "try close");
	        ((Activity)this.getContext()).finish();
		}
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean contains(String straw, String haystack, String _separator) 
    {
        // Splits the stored string and looks for an exact match; contains("de", "en,de", null)
        // falls back to the comma and returns true.
        boolean contains = false;

    	String[] vals = haystack.split(_separator != null ? _separator : DEFAULT__SEPARATOR);
        for (String val: vals) 
        {
            if (val.equals(straw)) 
            {
                contains = true;
                break;
            }  
        }
        return contains;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
}
////////////////////////////////////////////////////////////////////////////////////////////////
