/*
 * One address entry of a pickup point, filled by Gson and parcelable so DetailedStoreModel can
 * nest it in its own parcel. The getters for civico, cap, provincia, citta and indirizzo turn null
 * into "". The coordinates and the other strings are returned as stored, null included. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package it.elsavio.ecommerce.eprice.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Details implements Parcelable {

    @SerializedName("tipologia")
    String tipologia;
    /**
     * Boxed so a missing coordinate stays null; DetailedStoreModel.getLocation() checks for null
     * before building a LatLng.
     */
    @SerializedName("latitudine")
    Double latitudine;
    @SerializedName("longitudine")
    Double longitudine;
    @SerializedName("civico")
    String civico;
    @SerializedName("cap")
    String cap;
    @SerializedName("provincia")
    String provincia;
    @SerializedName("citta")
    String citta;
    @SerializedName("indirizzo")
    String indirizzo;
    @SerializedName("area")
    String area;
    @SerializedName("zona")
    String zona;
    @SerializedName("regione")
    String regione;
    @SerializedName("nazione")
    String nazione;

    public Details() {
    }

    public String getTipologia() {
        return tipologia;
    }

    public void setTipologia(String tipologia) {
        this.tipologia = tipologia;
    }

    public Double getLatitudine() {
        return latitudine;
    }

    public void setLatitudine(Double latitudine) {
        this.latitudine = latitudine;
    }

    public Double getLongitudine() {
        return longitudine;
    }

    public void setLongitudine(Double longitudine) {
        this.longitudine = longitudine;
    }

    /**
     * Returns "" for null, so address strings built by DetailedStoreModel never contain the text
     * "null". getCap, getProvincia, getCitta and getIndirizzo follow the same rule.
     */
    public String getCivico() {
        return civico != null ? civico : "";
    }

    public void setCivico(String civico) {
        this.civico = civico;
    }

    public String getCap() {
        return cap != null ? cap : "";
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public String getProvincia() {
        return provincia != null ? provincia : "";
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getCitta() {
        return citta != null ? citta : "";
    }

    public void setCitta(String citta) {
        this.citta = citta;
    }

    public String getIndirizzo() {
        return indirizzo != null ? indirizzo : "";
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    /**
     * getArea, getZona, getRegione, getNazione and getTipologia return the stored value, which may
     * be null.
     */
    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getZona() {
        return zona;
    }

    public void setZona(String zona) {
        this.zona = zona;
    }

    public String getRegione() {
        return regione;
    }

    public void setRegione(String regione) {
        this.regione = regione;
    }

    public String getNazione() {
        return nazione;
    }

    public void setNazione(String nazione) {
        this.nazione = nazione;
    }

    /**
     * Reads the coordinates with readValue so a null written by writeValue comes back null;
     * readString likewise returns null for a null string. The order of reads must mirror
     * writeToParcel.
     */
    protected Details(Parcel in) {
        this.tipologia = in.readString();
        this.latitudine = (Double) in.readValue(Double.class.getClassLoader());
        this.longitudine = (Double) in.readValue(Double.class.getClassLoader());
        this.civico = in.readString();
        this.cap = in.readString();
        this.provincia = in.readString();
        this.citta = in.readString();
        this.indirizzo = in.readString();
        this.area = in.readString();
        this.zona = in.readString();
        this.regione = in.readString();
        this.nazione = in.readString();
    }

    /**
     * Used by createTypedArrayList in DetailedStoreModel's Parcel constructor to rebuild each
     * details entry.
     */
    public static final Creator<Details> CREATOR = new Creator<Details>() {
        @Override
        public Details createFromParcel(Parcel in) {
            return new Details(in);
        }

        @Override
        public Details[] newArray(int size) {
            return new Details[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue stores a type tag with each coordinate, so a null latitudine or longitudine
     * survives the round trip. Fields are written in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tipologia);
        dest.writeValue(this.latitudine);
        dest.writeValue(this.longitudine);
        dest.writeString(this.civico);
        dest.writeString(this.cap);
        dest.writeString(this.provincia);
        dest.writeString(this.citta);
        dest.writeString(this.indirizzo);
        dest.writeString(this.area);
        dest.writeString(this.zona);
        dest.writeString(this.regione);
        dest.writeString(this.nazione);
    }
}
