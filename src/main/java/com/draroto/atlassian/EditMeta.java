/*
 * A Gson-shaped view of edit metadata that maps a selection's display value to the matching entry
 * in fields.customfield_11700.allowedValues. Both lookups walk that list in order and stop at the
 * first entry whose value equals the selection.
 */
package com.draroto.atlassian;

import com.google.gson.Gson;

import java.util.ArrayList;

public class EditMeta {
    private static class EditMetaSupportRequestType {
        public ArrayList<AllowedValues> allowedValues;
    }

    private static class AllowedValues {
        public String value;
        public String id;
    }

    public static class EditMetaFields {
        public EditMetaSupportRequestType customfield_11700;
    }

    public EditMetaFields fields;

    /**
     * Returns the matching entry serialized by Gson, carrying its value and id. It returns null
     * when any level of the path is absent or nothing matches.
     */
    public String getJsonValueFor(String selection) {
        if (fields != null && fields.customfield_11700 != null
                && fields.customfield_11700.allowedValues != null) {
            for (AllowedValues allowed : fields.customfield_11700.allowedValues) {
                if (allowed.value.equals(selection)) {
                    Gson gson = new Gson();
                    return gson.toJson(allowed);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Runs the same search but returns only the id, with null on the same conditions.
     */
    public String getIdFor(String selection) {
        if (fields != null && fields.customfield_11700 != null
                && fields.customfield_11700.allowedValues != null) {
            for (AllowedValues allowed : fields.customfield_11700.allowedValues) {
                if (allowed.value.equals(selection)) {
                    return allowed.id;
                }
            }
            return null;
        }
        return null;
    }

}
