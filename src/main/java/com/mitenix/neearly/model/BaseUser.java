/*
 * User fields shared by MeUser and OtherUser, with custom Java serialization. writeObject and
 * readObject handle the six fields in one fixed order, so a field added here needs both changed
 * together.
 */
package com.mitenix.neearly.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BaseUser implements Serializable {
    public String name;
    public String email;
    public char gender;
    public byte age;
    public Double lat;
    public Double lng;

    public BaseUser(String name, String email, char gender, byte age, Double lat, Double lng) {
        this.name = name;
        this.email = email;
        this.gender = gender;
        this.age = age;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Reads in exactly the order writeObject writes; a mismatch would shift every later field.
     */
    private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
        this.name = aInputStream.readUTF();
        this.email = aInputStream.readUTF();
        this.gender = aInputStream.readChar();
        this.age = aInputStream.readByte();
        this.lat = (Double) aInputStream.readObject();
        this.lng = (Double) aInputStream.readObject();
    }

    /**
     * name and email go through writeUTF, which throws on null, while lat and lng are written as
     * objects so nulls survive.
     */
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        aOutputStream.writeUTF(this.name);
        aOutputStream.writeUTF(this.email);
        aOutputStream.writeChar(this.gender);
        aOutputStream.writeByte(this.age);
        aOutputStream.writeObject(this.lat);
        aOutputStream.writeObject(this.lng);
    }

    @Override
    public String toString() {
        return "User{" +
                "name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", gender=" + gender +
                ", age=" + age +
                ", lat=" + lat +
                ", lng=" + lng +
                '}';
    }
}
