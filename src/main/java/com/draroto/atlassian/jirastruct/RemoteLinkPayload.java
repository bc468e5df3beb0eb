/*
 * Builds the nested remote-link body from flat strings: the outer constructor creates a
 * LinkApplication from the type and name, plus a LinkObject whose own constructor creates its
 * LinkIcon, so one call yields the whole application, object and icon tree.
 */
package com.draroto.atlassian.jirastruct;

public class RemoteLinkPayload {

    public String globalId;
    public LinkApplication application;
    public String relationship;
    public LinkObject object;

    /**
     * Arguments map by position: objectIconUrl16 and objectIconTitle end up as
     * object.icon.url16x16 and object.icon.title, and swapping two string arguments still compiles
     * but misplaces the values.
     */
    public RemoteLinkPayload(String globalId, String applicationType, String applicationName,
            String relationship, String objectUrl, String objectTitle,
            String objectSummary, String objectIconUrl16, String objectIconTitle) {
        super();
        this.globalId = globalId;
        this.application = new LinkApplication(applicationType, applicationName);
        this.relationship = relationship;
        this.object = new LinkObject(objectUrl, objectTitle, objectSummary, objectIconUrl16, objectIconTitle);
    }

    public static class LinkApplication {
        public String type;
        public String name;

        public LinkApplication(String type, String name) {
            super();
            this.type = type;
            this.name = name;
        }
    }

    public static class LinkObject {
        public String url;
        public String title;
        public String summary;
        public LinkIcon icon;

        public LinkObject(String url, String title, String summary,
                String icon16, String iconTitle) {
            super();
            this.url = url;
            this.title = title;
            this.summary = summary;
            this.icon = new LinkIcon(icon16, iconTitle);
        }
    }

    /**
     * Innermost node, created here only through LinkObject's constructor.
     */
    public static class LinkIcon {
        public String url16x16;
        public String title;

        public LinkIcon(String url16x16, String title) {
            super();
            this.url16x16 = url16x16;
            this.title = title;
        }
    }

}
