/*
 * Command-line tool that logs into a REST server through MatrixRestClient and walks every item of
 * the given categories of one project. For each field's text it looks for the search term and,
 * when a replacement is given, rewrites the matches and saves the item. main calls decodeArgs
 * before run. run loads each category into cat, which fieldName and fieldType read while
 * searchInItem walks that category's items. DHF fields hold JSON, so their inner text is unpacked
 * through DhfField and packed back after replacement.
 */
package com.draroto.searchandreplace;

import com.google.gson.Gson;
import com.draroto.client.matrixrestclient.MatrixRestClient;
import com.draroto.client.matrixrestclient.struct.CategoryAndItems;
import com.draroto.client.matrixrestclient.struct.Field;
import com.draroto.client.matrixrestclient.struct.FieldAndValue;
import com.draroto.client.matrixrestclient.struct.ItemAndValue;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.StringUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SearchAndReplace {

    /**
     * Help is caught separately so argument errors print the usage text, prefixed by its message
     * when one is set; any other failure prints its message and stack trace.
     */
    public static void main(String[] args) {
        try {
            SearchAndReplace s = new SearchAndReplace(args);
            s.decodeArgs();
            s.run();
        } catch (Help ex) {
            if (ex.s != null) {
                System.out.println("ERROR: " + ex.s);
                System.out.println();
            }
            System.out.println("USAGE:");
            System.out.println("java -jar SearchAndReplace.jar");
            System.out.println("\t--instance=(name of the instance)");
            System.out.println("\t--user=(user)");
            System.out.println("\t--pwd=(pwd)");
            System.out.println("\t--project=XYZ");
            System.out.println("\t--category=category (REQ, DOC, ....) - you can set enter a comma-separated list");
            System.out.println("\t--search=search term. Put under double quotes if any space inside");
            System.out.println("\t--replace=replace term [optional]. Put under double quotes if any space inside. Only lists the search results if omitted");
            System.out.println("\t--wholeword=1 [optional]. If set to 1, only searchs whole words (search term is not prefixed or suffixed by letters or digits)");
            System.out.println("\t--ignorecase=1 [optional]. If set to 1, ignores cases in searches");
            System.out.println("\t--comment=text [optional]. Comment for the changes in the audit log. By default will be : Search and Replace");
        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private String instance;
    private String user;
    private String pwd;
    private String project;
    private String[] categories;
    private String search;
    private String replace;
    /**
     * Audit-log comment sent with every item update unless --comment overrides it.
     */
    private String comment = "Search and Replace";
    private boolean ignoreCase = false;
    private boolean wholeWord = false;

    private String[] args;
    private MatrixRestClient cli;
    /**
     * Category that run loaded for the category in progress; fieldName and fieldType look up field
     * ids in it, so they only work after run has set it.
     */
    CategoryAndItems cat;

    private void normalizeInstance() {
        if (!instance.contains(".company.example"))
            instance += ".company.example";
        if (!instance.startsWith("https://"))
            instance = "https://" + instance;
    }

    private SearchAndReplace(String[] args) {
        this.args = args;
    }

    /**
     * Reads each argument as key=value, with both sides trimmed, and a repeated key overwrites the
     * earlier value. An argument without '=' or with an unknown key stops at once with Help. After
     * the loop, the required values are checked in order; replace, comment and the two flags are
     * optional.
     */
    private void decodeArgs() throws Help {
        if (args == null) {
            throw new Help();
        }
        for (String arg : args) {
            if (!arg.contains("=")) {
                throw new Help("Wrong argument: " + arg);
            }
            String before = StringUtil.before(arg, "=").trim();
            String after = StringUtil.after(arg, "=").trim();
            switch (before) {
                case "--instance":
                    instance = after;
                    break;
                case "--user":
                    user = after;
                    break;
                case "--pwd":
                    pwd = after;
                    break;
                case "--project":
                    project = after;
                    break;
                case "--category":
                    // Commons split treats adjacent commas as one separator, so empty entries are
                    // dropped: REQ,,DOC gives REQ and DOC.
                    categories = StringUtils.split(after, ",");
                    break;
                case "--search":
                    search = after;
                    break;
                case "--replace":
                    replace = after;
                    break;
                case "--comment":
                    comment = after;
                    break;
                case "--wholeword":
                    // Any value other than exactly 1 leaves the flag off.
                    wholeWord = after.equals("1");
                    break;
                case "--ignorecase":
                    ignoreCase = after.equals("1");
                    break;
                default:
                    throw new Help("Unknown argument: " + arg);
            }
        }
        if (StringUtils.isEmpty(instance)) {
            throw new Help("Missing instance");
        }
        if (StringUtils.isEmpty(user)) {
            throw new Help("Missing user");
        }
        if (StringUtils.isEmpty(pwd)) {
            throw new Help("Missing pwd");
        }
        if (StringUtils.isEmpty(project)) {
            throw new Help("Missing project");
        }
        // Only null is rejected here; --category= with an empty value yields an empty array, and
        // run then visits no category.
        if (categories == null) {
            throw new Help("Missing category");
        }
        if (StringUtils.isEmpty(search)) {
            throw new Help("Missing search");
        }
    }

    /**
     * Order matters: the client needs the normalized URL and credentials before any call, and cat
     * must be replaced before that category's items are searched.
     */
    private void run() throws Exception {
        normalizeInstance();
        cli = new MatrixRestClient(instance + "/rest/1");
        cli.setAuthorization(user, pwd);
        for (String category : categories) {
            System.out.println("Category: " + category);
            cat = cli.getCategory(project, category);
            ArrayList<String> items = cat.folder.getAllItems(true, false);
            if (items != null && !items.isEmpty()) {
                for (String item : items) {
                    searchInItem(item);
                }
            } else {
                System.out.println("\tNo items found");
            }
        }
    }

    private Gson gson = new Gson();

    /**
     * Loads one item, scans every field's text for the search term and rewrites matches when
     * replace is non-empty. Changes from all fields are collected in item.fieldValList and sent in
     * one update per item; an update failure is printed and the caller moves on to the next item.
     */
    private void searchInItem(String itemRef) throws MatrixLibException {
        System.out.println("\t" + itemRef);
        ItemAndValue item = cli.getItem(project, itemRef);
        boolean modItem = false; // we modified at least one field
        if (item.fieldValList.fieldVal != null) {
            for (FieldAndValue field : item.fieldValList.fieldVal) {
                DhfField dhf = null;
                boolean skipField = false;
                String text = field.value;
                // Field ids unknown to the category give the ?id? placeholder, which never equals
                // dhf, so such fields are searched as plain text.
                boolean isDhf = fieldType(field.id).equals("dhf");
                String fieldName = fieldName(field.id);
                if (isDhf) {
                    // The field value is JSON; a null result, as Gson gives for empty text, means
                    // there is nothing to search.
                    dhf = gson.fromJson(text, DhfField.class);
                    if (dhf == null) {
                        skipField = true;
                    } else {
                        switch (dhf.type) {
                            case "richtext":
                            case "textline":
                                text = dhf.fieldValue;
                                fieldName = dhf.name;
                                break;
                            default:
                                skipField = true; // only rich text and text line DHF fields are searched
                                break;
                        }

                    }
                }
                // Kept to print the before and after text once the field has changed.
                String original = text;
                boolean modField = false; // we modified this field
                if (!skipField) {
                    int pos;
                    if (ignoreCase)
                        pos = StringUtils.indexOfIgnoreCase(text, search);
                    else
                        pos = StringUtils.indexOf(text, search);
                    // Each pass handles one match, then searches again from just past it. After a
                    // replacement the position skips the inserted text, so the replacement itself
                    // is never searched. Example: text aaa, search a, replace aa: the match at 0
                    // gives aaaa and the next search starts at 2, finding the original second a.
                    while (pos >= 0) {
                        boolean doIt = true;
                        if (wholeWord) {
                            if (!isWholeWord(text, pos, search)) {
                                doIt = false;
                            }
                        }
                        if (doIt) {
                            System.out.println("\t\tFound pos " + pos + " in " + fieldName);
                            if (StringUtils.isNotEmpty(replace)) {
                                modField = true;
                                // The match is spliced out and replaced, so later positions refer
                                // to the edited text.
                                text = text.substring(0, pos) + replace + text.substring(pos + search.length());
                                pos += replace.length();
                            } else {
                                pos += search.length();
                            }
                        } else {
                            // A match rejected by the whole-word test is skipped by its full
                            // length.
                            pos += search.length();
                        }
                        if (ignoreCase)
                            pos = StringUtils.indexOfIgnoreCase(text, search, pos);
                        else
                            pos = StringUtils.indexOf(text, search, pos);
                    }
                }
                if (modField) {
                    System.out.println("original");
                    System.out.println(original);
                    System.out.println("replacement");
                    System.out.println(text);
                    // DHF fields are written back as re-serialized JSON carrying the new inner
                    // value; other fields take the text directly.
                    if (isDhf) {
                        dhf.fieldValue = text;
                        field.value = gson.toJson(dhf);
                    } else {
                        field.value = text;
                    }
                    modItem = true;
                }
            }
        }
        if (modItem) {
            System.out.print("\t\tReplacing " + itemRef);
            try {
                cli.updateItem(project, itemRef, item.title, comment, item.fieldValList, item.labels);
                System.out.println(": done");
            } catch (Exception ex) {
                System.out.println(": error " + ex.getMessage());
            }
        }
    }

    /**
     * True when the match at pos is bounded on each side by the start or end of the text, or by a
     * character that is neither letter nor digit. Example: searching cat in concat x gives pos 3,
     * preceded by n, so false; in a cat. it is preceded by a space and followed by a dot, so true.
     */
    public static boolean isWholeWord(String text, int pos, String search) {
        if (pos > 0) {
            if (!isOkForWholeWord(text.charAt(pos - 1))) {
                return false;
            }
        }
        // The character after the match is checked only when the match does not end the text.
        if (pos + search.length() < text.length()) {
            if (!isOkForWholeWord(text.charAt(pos + search.length()))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isOkForWholeWord(char c) {
        if (Character.isLetter(c))
            return false;
        if (Character.isDigit(c))
            return false;
        return true; // space, comma, dot, ...
    }

    /**
     * Linear lookup of the field label in the current category; unknown ids give ?id? so the
     * output still names something.
     */
    private String fieldName(int id) {
        for (Field field : cat.fieldList) {
            if (field.id == id)
                return field.label;
        }
        return "?" + id + "?";
    }

    /**
     * Same lookup as fieldName but returns the field type, which searchInItem compares with dhf.
     */
    private String fieldType(int id) {
        for (Field field : cat.fieldList) {
            if (field.id == id)
                return field.fieldType;
        }
        return "?" + id + "?";
    }

    /**
     * Thrown for usage errors; s holds the message, or null when only the usage should be printed.
     * Extending Throwable keeps it apart from the Exception handler in main.
     */
    class Help extends Throwable {
        public Help(String s) {
            this.s = s;
        }

        public Help() {
            this.s = null;
        }

        public String s;
    }
}
