/*
 * Models rows of the contacts table and builds new contacts from MECARD text. fromMecard splits
 * the text after its prefix into semicolon-separated fields and maps the N, EMAIL, TEL, ORG and
 * TITLE keys onto columns. It gives the contact a fresh random oid only once a first or last name
 * was found. The other methods read and write single columns through the inherited string
 * accessors.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import java.util.UUID;

/** A contact of the user's (the event database's contacts table). */
public class Contact extends SyncObject {

    @Override
    public String getTableName() {
        return "contacts";
    }

    /**
     * A new contact (with a new oid) from a MECARD payload such as
     * "MECARD:N:Doe,Jane;EMAIL:jane@example.com;TEL:123;ORG:Acme;;"; null when it names nobody.
     */
    public static Contact fromMecard(String mecard) {
        if (mecard == null || !mecard.startsWith("MECARD:")) {
            return null;
        }
        Contact contact = new Contact();
        for (String field : mecard.substring("MECARD:".length()).split(";")) {
            int colon = field.indexOf(':');
            // A colon at index 0 means an empty key, and -1 means no colon at all; either way the
            // field is skipped.
            if (colon <= 0) {
                continue;
            }
            String value = field.substring(colon + 1).trim();
            // Keys match case-insensitively, and a key not listed here leaves the contact
            // unchanged.
            switch (field.substring(0, colon).toUpperCase()) {
                case "N":
                    // Splits at the first comma only: "Doe,Jane" gives last name Doe and first
                    // name Jane, while "Doe" sets only the last name.
                    String[] names = value.split(",", 2);
                    contact.setString("last_name", names[0].trim());
                    if (names.length > 1) {
                        contact.setString("first_name", names[1].trim());
                    }
                    break;
                case "EMAIL":
                    contact.setString("display_email", value);
                    break;
                case "TEL":
                    contact.setString("phone", value);
                    break;
                case "ORG":
                    contact.setString("company", value);
                    break;
                case "TITLE":
                    contact.setString("title", value);
                    break;
                default:
                    break;
            }
        }
        // Without either name there is no contact, so null is returned before any oid is assigned.
        if (TextUtils.isEmpty(contact.getString("last_name")) && TextUtils.isEmpty(contact.getString("first_name"))) {
            return null;
        }
        contact.setOid(UUID.randomUUID().toString());
        return contact;
    }

    public String getDisplayEmail() {
        return getString("display_email");
    }

    public String getState() {
        return getString("state");
    }

    public void setState(String state) {
        setString("state", state);
    }

    public String fullNameWithSuffix() {
        return fullNameWithSuffixOfColumns();
    }
}
