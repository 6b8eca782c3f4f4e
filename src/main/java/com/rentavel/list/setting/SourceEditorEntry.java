/*
 * Describes one registered editor: its client schema, title and icon resource ids, and the
 * SourceEditor class that createSourceEditor instantiates through its no-argument constructor.
 */
package com.rentavel.list.setting;

import com.rentavel.list.Entry;

public class SourceEditorEntry extends Entry {
    public int titleResId;
    public int iconResId;
    public final String clientSchema;

    private final Class<? extends SourceEditor> editor;

    SourceEditorEntry(String clientSchema, Class<? extends SourceEditor> editor) {
        super("client://" + clientSchema);
        this.clientSchema = clientSchema;
        this.editor = editor;
    }

    /**
     * Returns null if the class cannot be instantiated or its constructor is not accessible.
     */
    public SourceEditor createSourceEditor() {
        SourceEditor sourceEditor = null;
        try {
            sourceEditor = editor.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return sourceEditor;
    }

    @Override
    public String getTitle() {
        // Always null; the entry carries a title resource id instead of text.
        return null;
    }
}
