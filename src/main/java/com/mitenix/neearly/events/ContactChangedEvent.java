/*
 * Event object carrying one ContactEntry, which may be null, with a toString that embeds the
 * entry's own toString.
 */
package com.mitenix.neearly.events;

import com.mitenix.neearly.model2.ContactEntry;

public class ContactChangedEvent {

    private ContactEntry contactEntry;

    public ContactChangedEvent(ContactEntry contact) {
        this.contactEntry = contact;
    }

    public ContactEntry getContactEntry() {
        return contactEntry;
    }

    @Override
    public String toString() {
        return "ContactChangedEvent{" +
                "contactEntry=" + contactEntry +
                '}';
    }

}
