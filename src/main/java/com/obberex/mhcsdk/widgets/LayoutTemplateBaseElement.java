/*
 * Holds the item ID and template type shared by layout template elements, with an enum that maps
 * each template type to its string name.
 */
package com.obberex.mhcsdk.widgets;

public class LayoutTemplateBaseElement {

    String itemID;

    /**
     * Stays Template1 unless setTemplateType is called, as LayoutTemplate2.loadData does.
     */
    TemplateType templateType = TemplateType.Template1;

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType type) {
        templateType = type;
    }

    public enum TemplateType {
        Template1("Template1"),
        Template2("Template2"),
        SingleButtonTemplate("SingleButtonTemplate");

        public final String type;

        private TemplateType(String s) {
            type = s;
        }

        /**
         * Matches names while ignoring case, so "template2" gives Template2; an unknown or null
         * string returns null.
         */
        public static TemplateType fromString(String str) {
            for (TemplateType mType : TemplateType.values()) {
                if (mType.type.equalsIgnoreCase(str)) {return mType;}
            }
            return null;
        }

        public String toString() {
            return this.type;
        }
    }
}
