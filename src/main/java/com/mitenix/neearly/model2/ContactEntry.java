/*
 * Holds one contact: id, username, contact name, avatar, gender, age, a ContactStatus and an
 * unread message count. Only the status and the unread count can change after construction. Java
 * serialization goes through the private readObject and writeObject pair, which write each field
 * in a fixed order in place of the default field format.
 */
package com.mitenix.neearly.model2;

import com.mitenix.neearly.db.ContactStatus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ContactEntry implements Serializable {

    private long id;
    private String username;
    private String contactName;
    private String avatar;
    private char gender;
    private byte age;
    private ContactStatus status;
    private int unreadMsgs;

    public ContactEntry(long id, String username, String contactName, String avatar, char gender, byte age, ContactStatus status, int unreadMsgs) {
        this.id = id;
        this.username = username;
        this.contactName = contactName;
        this.avatar = avatar;
        this.gender = gender;
        this.age = age;
        this.status = status;
        this.unreadMsgs = unreadMsgs;
    }

    /**
     * Must read exactly the order and types that writeObject writes. The status is restored by
     * enum name, so a name not present in ContactStatus makes valueOf throw
     * IllegalArgumentException.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        this.id = in.readLong();
        this.username = in.readUTF();
        this.contactName = in.readUTF();
        this.avatar = in.readUTF();
        this.gender = in.readChar();
        this.age = in.readByte();
        this.status = ContactStatus.valueOf(in.readUTF());
        this.unreadMsgs = in.readInt();
    }

    /**
     * writeUTF throws NullPointerException for a null string and status.name() fails for a null
     * status, so username, contactName, avatar and status must be non-null to serialize. Each
     * string is also limited to 65535 bytes in modified UTF-8.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(id);
        out.writeUTF(username);
        out.writeUTF(contactName);
        out.writeUTF(avatar);
        out.writeChar(gender);
        out.writeByte(age);
        out.writeUTF(status.name());
        out.writeInt(unreadMsgs);
    }

    public long getId() {
        return id;
    }

    public void setUnreadMsgs(int unreadMsgs) {
        this.unreadMsgs = unreadMsgs;
    }

    public void setStatus(ContactStatus status) {
        this.status = status;
    }

    public String getUsername() {
        return username;
    }

    public String getContactName() {
        return contactName;
    }

    public String getAvatar() {
        return avatar;
    }

    public char getGender() {
        return gender;
    }

    public byte getAge() {
        return age;
    }

    public ContactStatus getStatus() {
        return status;
    }

    public int getUnreadMsgs() {
        return unreadMsgs;
    }

    @Override
    public String toString() {
        return "ContactEntry{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", contactName='" + contactName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", gender=" + gender +
                ", age=" + age +
                ", status=" + status +
                ", unreadMsgs=" + unreadMsgs +
                '}';
    }
}
