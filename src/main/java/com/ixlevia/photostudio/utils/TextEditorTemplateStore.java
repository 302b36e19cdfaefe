/*
 * Holds the text editor templates in a Hashtable keyed by template id, filled with a fixed default
 * set when the singleton is first requested. getTemplates returns a fresh Vector sorted by id, and
 * getTemplate looks one up directly.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.data.TextEditorTemplate;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TextEditorTemplateStore {
    private Hashtable<Integer, TextEditorTemplate> templates;
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static TextEditorTemplateStore instance;

    private TextEditorTemplateStore() {
        templates = new Hashtable<Integer, TextEditorTemplate>();

        init();
    }

    private void addDefaultTemplates() {
        // Twelve templates with ids 0 to 11 are added, each built with 0 as its second argument.
        addTemplate(new TextEditorTemplate(0, 0));

        addTemplate(new TextEditorTemplate(1, 0));
        addTemplate(new TextEditorTemplate(2, 0));
        addTemplate(new TextEditorTemplate(3, 0));
        addTemplate(new TextEditorTemplate(4, 0));
        addTemplate(new TextEditorTemplate(5, 0));
        addTemplate(new TextEditorTemplate(6, 0));

        addTemplate(new TextEditorTemplate(7, 0));
        addTemplate(new TextEditorTemplate(8, 0));
        addTemplate(new TextEditorTemplate(9, 0));

        addTemplate(new TextEditorTemplate(10, 0));
        addTemplate(new TextEditorTemplate(11, 0));
    }

    public static TextEditorTemplateStore getInstance() {
        if (instance == null)
            instance = new TextEditorTemplateStore();
        return instance;
    }

    protected void addTemplate(TextEditorTemplate template) {
        // A template whose id is already present replaces the earlier one.
        templates.put(template.getId(), template);
    }

    public Vector<Miniature> getTemplates() {
        Comparator<Miniature> comparator = new Comparator<Miniature>() {
            @Override
            public int compare(Miniature left, Miniature right) {
                // Sorts in ascending id order, and with ids 0 to 11 the subtraction cannot
                // overflow.
                return left.getId() - right.getId();
            }
        };
        Vector<Miniature> res = new Vector<>();

        // Hashtable enumeration order is not defined, so the copy is sorted before it is returned.
        Enumeration<TextEditorTemplate> elements = templates.elements();
        while (elements.hasMoreElements()) {
            res.addElement(elements.nextElement());
        }
        Collections.sort(res, comparator);
        // Each call returns a new Vector, so callers can change it without touching the store's
        // table.
        return res;
    }

    public TextEditorTemplate getTemplate(int id) {
        // Unknown ids give null.
        return templates.get(id);
    }

    protected void init() {
        // Called from the constructor, after the table has been created.
        addDefaultTemplates();
    }
}
