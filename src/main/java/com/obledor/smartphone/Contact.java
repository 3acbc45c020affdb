/*
 * Holds one contact as five lists of ContactItem entries (names, phones, emails, addresses and
 * others), filled through add methods or replaced through set methods. Derived views join the name
 * values into a full name, pick or reorder address entries by type code, and collect the distinct
 * organisation names found on the name entries. toXML writes every entry, list by list, as a field
 * element, with a projection mode that keeps only name, value and contact ids.
 */
package com.obledor.smartphone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Contact {
    String contactId;
    List<ContactItem> names;
    List<ContactItem> phones;
    List<ContactItem> emails;
    List<ContactItem> address;
    List<ContactItem> others;

    /**
     * Every list starts empty, so getters return null only if a setter was given null.
     */
    public Contact(String id)
    {
        contactId = id;
        names = new ArrayList<ContactItem>();
        phones = new ArrayList<ContactItem>();
        emails = new ArrayList<ContactItem>();
        address = new ArrayList<ContactItem>();
        others = new ArrayList<ContactItem>();
    }

    public List<ContactItem> getNames() {
        return names;
    }

    public void addName(ContactItem item) {
        names.add(item);
    }

    /**
     * The setters keep the caller's list object itself, so later add calls and outside changes
     * both affect that same list.
     */
    public void setNames(List<ContactItem> names) {
        this.names = names;
    }

    /**
     * Empty values are skipped and the rest are joined with single spaces: values "first", "",
     * "last" give "first last". With no name entries the result is an empty string.
     */
    public String getFullName()
    {
        StringBuilder sb = new StringBuilder();
        for (ContactItem item : names) {
            String name = item.getValue();
            if (name.length() > 0) {
                if (sb.length() > 0)
                    sb.append(" ");
                sb.append(name);
            }
        }
        return sb.toString();
    }

    public List<ContactItem> getPhones() {
        return phones;
    }

    public void addPhone(ContactItem item) {
        phones.add(item);
    }

    public void setPhones(List<ContactItem> phones) {
        this.phones = phones;
    }

    public List<ContactItem> getEmails() {
        return emails;
    }

    public void addEmail(ContactItem item) {
        emails.add(item);
    }

    public void setEmails(List<ContactItem> emails) {
        this.emails = emails;
    }

    public List<ContactItem> getAddress() {
        return address;
    }

    public void addAddress(ContactItem item) {
        address.add(item);
    }

    public void setAddress(List<ContactItem> address) {
        this.address = address;
    }

    /**
     * Takes the first entry of type "HomeLabel", else "5009_f", else "5010_f", and returns an
     * empty string when none of them is present.
     */
    public String getBasicAddress() {
        ContactItem item = findAddressItem("HomeLabel");
        if (item != null)
            return item.getValue();
        item = findAddressItem("5009_f");
        if (item != null)
            return item.getValue();
        item = findAddressItem("5010_f");
        if (item != null)
            return item.getValue();
        return "";
    }

    /**
     * Rebuilds the list in a fixed order of six type codes, keeping only the first entry of each.
     * Entries of other types and repeats of a type are not carried into the new list, and an empty
     * list stays empty.
     */
    public void sortAddress() {
        ContactItem item;
        List<ContactItem> newAddress = new ArrayList<ContactItem>();

        item = findAddressItem("5009_f");
        if (item != null)
            newAddress.add(item);
        item = findAddressItem( "5010_f");
        if (item != null)
            newAddress.add(item);
        item = findAddressItem("5005_f");
        if (item != null)
            newAddress.add(item);
        item = findAddressItem("5011_f");
        if (item != null)
            newAddress.add(item);
        item = findAddressItem("5012_f");
        if (item != null)
            newAddress.add(item);
        item = findAddressItem("HomeLabel");
        if (item != null)
            newAddress.add(item);

        address = newAddress;
    }

    /**
     * The type match is exact and case-sensitive; the earliest matching entry is returned, or
     * null.
     */
    private ContactItem findAddressItem(String type) {
        for (ContactItem item : address) {
            if (item.getType().equals(type))
                return item;
        }
        return null;
    }

    public List<ContactItem> getOthers() {
        return others;
    }

    public void addOther(ContactItem item) {
        others.add(item);
    }

    public void setOthers(List<ContactItem> others) {
        this.others = others;
    }

    /**
     * The HashSet removes duplicates across name entries, but the returned order follows the set,
     * not the order of the entries.
     */
    public ArrayList<String> getOrgs()
    {
        ArrayList<String> dest = new ArrayList<String>();
        HashSet<String> orgs = new HashSet<String>();
        for (ContactItem item : names) {
            for (String org : item.getOrgNames())
                orgs.add(org);
        }
        for (String org : orgs)
            dest.add(org);

        return dest;
    }

    /**
     * Lists are written in the order names, phones, emails, address, others. With forProjection
     * true, each field carries only its name, value and contactIds.
     */
    public String toXML(boolean forProjection) {
        StringBuilder sb = new StringBuilder();
        sb.append("<Contact>");
        for (ContactItem item : names) {
            addContactItemToXml(item, sb, forProjection );
        }
        for (ContactItem item : phones) {
            addContactItemToXml(item, sb, forProjection);
        }
        for (ContactItem item : emails) {
            addContactItemToXml(item, sb, forProjection);
        }
        for (ContactItem item : address) {
            addContactItemToXml(item, sb, forProjection);
        }
        for (ContactItem item : others) {
            addContactItemToXml(item, sb, forProjection);
        }
        sb.append("</Contact>");
        return sb.toString();
    }

    private void addContactItemToXml(ContactItem item, StringBuilder sb, boolean forProjection) {
        sb.append("<field>");
        sb.append("<name>");
        sb.append(item.getType());
        sb.append("</name>");
        if ( ! forProjection ) {
            sb.append("<display>");
            sb.append(Utility.encodeBasicXML(item.getName()));
            sb.append("</display>");
            sb.append("<type>");
            sb.append(Utility.encodeBasicXML(item.getDisplayType()));
            sb.append("</type>");
        }
        sb.append("<value>");
        sb.append(Utility.encodeBasicXML(item.getValue()));
        sb.append("</value>");
        sb.append("<contactIds>");
        sb.append(arrayToSepList(item.getContactIds()));
        sb.append("</contactIds>");
        if ( ! forProjection ) {
            sb.append("<orgs>");
            sb.append(Utility.encodeBasicXML(arrayToSepList(item.getOrgNames())));
            sb.append("</orgs>");
        }
        sb.append("</field>");
    }

    /**
     * Joins with ';' and adds no trailing separator, so ["a","b"] gives "a;b". The separator check
     * uses the builder's length, so a leading empty string gets no separator after it: ["","b"]
     * gives "b".
     */
    private String arrayToSepList(ArrayList<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String str : list) {
            if (sb.length() > 0)
                sb.append(";");
            sb.append(str);
        }
        return sb.toString();
    }
}
