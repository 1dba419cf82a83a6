/*
 * Key/value attribute of a store, filled from the "chiave" and "valore" JSON keys, that can travel
 * in a Parcel inside the store it belongs to.
 */
package it.elsavio.ecommerce.eprice.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A key/value attribute of a store, e.g. chiave "ComunicazioniCliente".
 */
public class Attribute implements Parcelable {

    @SerializedName("chiave")
    String chiave;
    @SerializedName("valore")
    String valore;

    /**
     * Rebuilds attributes from a Parcel, for example when a store arrives through an Intent extra.
     */
    public static final Creator<Attribute> CREATOR = new Creator<Attribute>() {
        @Override
        public Attribute createFromParcel(Parcel in) {
            return new Attribute(in);
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other would swap key and value.
     */
    protected Attribute(Parcel in) {
        chiave = in.readString();
        valore = in.readString();
    }

    public String getChiave() {
        return chiave;
    }

    public String getValore() {
        return valore;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chiave);
        dest.writeString(valore);
    }
}
