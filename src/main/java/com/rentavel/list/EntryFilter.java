/*
 * Supplies reusable filters that decide which entries a list keeps. One accepts everything, one
 * keeps directories, and one keeps image files by their extension. Implementers answer one
 * question per entry through accept.
 */
package com.rentavel.list;

import com.rentavel.list.utils.UriUtils;

public interface EntryFilter<E extends Entry> {
    
    public static final EntryFilter<Entry> ALL = new EntryFilter<Entry>() {
        @Override
        public boolean accept(Entry entry) {
            return true;
        }
    };
    
    public static final EntryFilter<Entry> DIR = new EntryFilter<Entry>() {
        @Override
        public boolean accept(Entry entry) {
            return entry.isDirectory();
        }
    };
    
    public static final String[] IMG_EXT_NAMES = {"bmp", "jpg", "jpeg", "png"};
    public static final EntryFilter<Entry> IMG = new EntryFilter<Entry>() {
        @Override
        public boolean accept(Entry entry) {
            // IMG compares the title's extension against IMG_EXT_NAMES without regard to case, so
            // "photo.JPG" passes; when getExtensionName returns null the entry is rejected.
            String ext = UriUtils.getExtensionName(entry.getTitle());
            if (ext == null)
                return false;
            
            for (int i = 0; i < IMG_EXT_NAMES.length; i++) {
                if (ext.equalsIgnoreCase(IMG_EXT_NAMES[i])) 
                    return true;
            }
            return false;
        }
    };
    
    boolean accept(E entry);
}
