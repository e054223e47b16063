/*
 * Conversation-list row built from a ContactEntry, with online and typing flags added. The
 * constructor copies the entry's current values, so later changes to that entry do not reach this
 * object. The last message body and date start as "-" and -1 until the setters fill them in.
 */
package com.mitenix.neearly.model2;

public class ConversationListEntry extends ContactEntry {

    private boolean typing;
    private boolean online;

    private String lastMessageBody;
    private long lastMessageDate;

    public ConversationListEntry(ContactEntry entry, boolean online, boolean typing) {
        super(entry.getId(), entry.getUsername(), entry.getContactName(), entry.getAvatar(), entry.getGender(), entry.getAge(), entry.getStatus(), entry.getUnreadMsgs());
        this.typing = typing;
        this.online = online;
        this.lastMessageBody = "-";
        this.lastMessageDate = -1;
    }

    public void setLastMessageDate(long lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public void setLastMessageBody(String lastMessageBody) {
        this.lastMessageBody = lastMessageBody;
    }

    public boolean isTyping() {
        return typing;
    }

    public String getLastMessageBody() {
        return lastMessageBody;
    }

    public long getLastMessageDate() {
        return lastMessageDate;
    }

    @Override
    public String toString() {
        // Lists only the fields declared in this class, not the inherited contact fields.
        return "ConversationListEntry{" +
                "isOnline=" + online +
                ", isTyping=" + typing +
                ", lastMessageBody='" + lastMessageBody + '\'' +
                ", lastMessageDate=" + lastMessageDate +
                '}';
    }

}
