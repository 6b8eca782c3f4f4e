package com.rentavel.list;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Entries are stored flat. Each section records only the index of its first entry and runs up to
 * the next section's offset or the end of the list.
 */
public class EntryList<E extends Entry> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	private int mErrorCode = ErrorCode.SUCCESS;
    private Uri mUri = Uri.EMPTY; // current directory where the list entry comes from
	
	/**
	 * Offsets must stay ascending for getSectionSize and getSectionByDataIndex to hold; sort,
	 * applyFilter and clear drop every section.
	 */
	final List<EntrySection> mSections = new ArrayList<EntrySection>();
	
	/**
	 * Constructor of EntryList.
	 */
	public EntryList() {}
	
	/**
	 * Constructor of EntryList.
	 * @param uri The uri of this list.
	 */
	public EntryList(Uri uri) {
	    mUri = uri;
	}
	
	/**
	 * Returns the error code of the data list.
	 * 
	 * @return The status of current data list
	 * @see ErrorCode
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Sets the error code of the data list.
	 * 
	 * <p>By default, the error code is {@link ErrorCode#SUCCESS}.
	 * 
	 * @param errorCode The error code to set
	 * @see ErrorCode
	 */
	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}
	
	void setUri(Uri uri) {
	    mUri = uri;
	}
	
	/**
	 * Gets the directory of this list.
	 * @return The directory of this list.
	 */
	public Uri getUri() {
	    return mUri;
	}
	
	/**
	 * A null uri, an opaque uri (no path), or a path of "/" or "", counts as root.
	 */
	public boolean isRoot() {
	    if (mUri != null) {
	        String path = mUri.getPath();
	        if (path != null && !path.equals("/") && !path.equals("")) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Adds a section.
	 * 
	 * <p>A section is a group of entries which are sorted together to display and 
	 * given a common name. Sections will divide the entries in the list.
	 * 
	 * <p>A section name can be different from the tag of the section and is used internally as 
	 * an identifier; it is the section name that will be displayed on screen.
	 * 
	 * <p>It does not make sense that data will be loaded to a section which has been located 
	 * already. So when adding a new section, the load offset of last section should also be set 
	 * automatically. Members of sections don't need to be sorted.
	 * 
	 * @param name The name of the section.
	 * @param tag The tag of the section.
	 * @return Section index.
	 */
	public int addEntrySection(String name, Object tag) {
		EntrySection sectionInfo = new EntrySection();
		sectionInfo.name = name;
		sectionInfo.tag = tag;
		
		// The first section always starts at 0, so entries already in the list become its members;
		// later sections start at the current end.
		if(mSections.size() == 0) {
			sectionInfo.dataOffset = 0;
		} else {
			// add a section before add data
			sectionInfo.dataOffset = this.size();
		}
		
		mSections.add(sectionInfo);
		
		return mSections.size() - 1;
	}

	/**
	 * Adds a section.
	 * 
	 * <p>A section is a group of entries which are sorted together to display and 
	 * given a common name. Sections will divide the entries in the list.
	 * 
	 * <p>A section name is the same as its tag.
	 * <p>It does not make sense that data will be loaded to a section which has been located 
	 * already. So when adding a new section, the load offset of last section should also be set 
	 * automatically. Members of sections don't need to be sorted.
	 * 
	 * @param name The name and tag of the section.
	 * @return Section index.
	 */
	public int addEntrySection(String name) {
		return addEntrySection(name, name);
	}
	
	/**
	 * Adds an entry to the list.
	 * @param entry The entry to add.
	 * @param section The section index of the added entry.
	 */
	public void addEntry(E entry, int section) {
		
		// Inserts at the end of the section: with section 1 at offset 3 holding 2 entries, the
		// entry lands at index 5.
		add(mSections.get(section).dataOffset + getSectionSize(section), entry);
		
		// Every later section shifts up by one so its offset still points at its own first entry.
		for (int i = section + 1; i < mSections.size(); ++i) {
			mSections.get(i).incrementOffset();
		}
		
		entry.section = section;
	}
	
	public int getSectionCount() {
	    return mSections.size();
	}

	/**
	 * Gets the size of the specific section.
	 * <p>A section size is the number of entry belonging to the section.
	 * @param section The index of this section.
	 * @return The section size.
	 */
	public int getSectionSize(int section) {
		int offset = mSections.get(section).dataOffset;
		int nextSectionOffset = this.size();
		if (section + 1 < mSections.size()) {
			nextSectionOffset = mSections.get(section + 1).dataOffset;
		}
		// E.g. offsets 0 and 3 in a list of 5 give section 0 three entries and section 1 two.
		return nextSectionOffset - offset;
	}

	public int getSectionOffset(int section) {
		return mSections.get(section).dataOffset;
	}

	/**
	 * Gets the section index by data index.
	 * @param dataIndex The index of the entry
	 * @return The index of its section.
	 */
	public int getSectionByDataIndex(int dataIndex) {
		// Returns the last section whose offset is at or below dataIndex, or -1 when there are no
		// sections; of several empty sections sharing an offset, the last one wins.
		int sec = -1;
		int i = 0;
		
		while(i < mSections.size()) {
			if (mSections.get(i).dataOffset > dataIndex) {
				return sec;
			} else {
				sec = i;
			}
			++i;
		}
		
		return sec;
	}

	/**
	 * Get a section by its index.
	 * @param section The index of the section.
	 * @return The section
	 */
	public EntrySection getSection(int section) {
		return mSections.get(section);
	}
	
	/**
	 * Get the entry of the specific index.
	 * 
	 * @param section The index of the section.
	 * @param index The index of the entry within the section.
	 * @return The entry of the specific index.
	 */
	public E getEntry(int section, int index) {
		int dataIndex = mSections.get(section).dataOffset + index;
		return get(dataIndex);
	}
	
	/**
	 * Get the entry of specific index.
	 * @param dataIndex The index of this entry.
	 * @return The entry of the specific index.
	 */
	public E getEntry(int dataIndex) {
		return get(dataIndex);
	}

	@Override
	public void clear() {
		super.clear();
		mSections.clear();
	}
	
	/**
	 * Copy this data to destination.
	 * @param dst The destination EntryList to be copied.
	 */
	public void copyTo(EntryList<? super E> dst) {
		// dst gets the same EntrySection objects, so addEntry on either list moves offsets seen by
		// both.
		dst.clear();
		dst.mSections.clear();
		dst.mUri = mUri;
		dst.mErrorCode = mErrorCode;
		dst.addAll(this);
		dst.mSections.addAll(mSections);
	}
	
	/**
	 * Filter the entries in the data list.
	 * 
	 * <p>After filtering, the data list will eliminate all the non-matching entries.
	 * 
	 * <p>Filtering on EntryList can not be undone because the non-matching entries are eliminated.
	 * 
	 * @param filter The entry filter
	 * @see EntryFilter
	 */
	public void applyFilter(EntryFilter<? super E> filter) {
		// Removing entries would leave every offset wrong, so sections are dropped first.
		mSections.clear();
		
		int i = 0;
		// i advances only when an entry is kept, because remove(i) shifts the next entry into slot
		// i.
		while (i < size()) {
			if (!filter.accept(get(i))) {
				remove(i);
			} else {
				i++;
			}
		}
	}
	
	/**
	 * Sort the data list by comparator. Can be override in sub-classes.
	 * 
	 * <p>The data list can be sorted multiple times by different comparators.
	 * 
	 * <p>On calling sort, all sections will be removed since the entries does not make sense by sections any more.
	 * 
	 * @param comparator The comparator used for sorting
	 */
	@Override
	public void sort(Comparator<? super E> comparator) {
		// Reordering breaks section membership, so sections are dropped as in applyFilter.
		mSections.clear();
		// Collections.sort calls List.sort, which is this method: sort through ArrayList.
		super.sort(comparator);
	}
	
	/**
	 * Sort entries by a comparator.
	 * 
	 * @param entries The entry list that needed to be sorted
	 * @param comparator The comparator involved in sorting
	 */
	public static final <T extends Entry> void sortEntries(List<T> entries, Comparator<? super T> comparator) {
		Collections.sort(entries, comparator);
	}
	
	/**
	 * Translate data list position to adapter list position.
	 * 
	 * @param dataPosition The position in the data list
	 * @return The corresponding position in the adapter list 
	 */
	public int translateListPosition(int dataPosition) {

		// Each header up to and including the entry's own takes one row: with offsets 0 and 3,
		// data 4 maps to row 6. The back entry row is not counted.
		int sectionIndex = getSectionByDataIndex(dataPosition);
		
		if (sectionIndex >= 0) {
			// add offset to skip all the sections before and including it
			dataPosition += sectionIndex + 1;
		}
		
		return dataPosition;
	}
}
