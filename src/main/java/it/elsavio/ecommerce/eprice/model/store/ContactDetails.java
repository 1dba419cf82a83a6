/*
 * Parcelable store contact holding one phone number from the "telefono" JSON key, so it can travel
 * inside a store model passed between screens.
 */
package it.elsavio.ecommerce.eprice.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A store contact; only its phone number is used.
 */
public class ContactDetails implements Parcelable {

    @SerializedName("telefono")
    String telefono;

    /**
     * Rebuilds a contact from a Parcel through the Parcel constructor.
     */
    public static final Creator<ContactDetails> CREATOR = new Creator<ContactDetails>() {
        @Override
        public ContactDetails createFromParcel(Parcel in) {
            return new ContactDetails(in);
        }

        @Override
        public ContactDetails[] newArray(int size) {
            return new ContactDetails[size];
        }
    };

    /**
     * Must read exactly what writeToParcel writes: one string.
     */
    protected ContactDetails(Parcel in) {
        telefono = in.readString();
    }

    public String getTelefono() {
        return telefono;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field written; any field added later has to be written and read in the same
        // order.
        dest.writeString(telefono);
    }
}
