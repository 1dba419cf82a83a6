/*
 * A pickup point, either a store or a locker, read from JSON by Gson and passed between Android
 * components as a Parcelable. Most display helpers read only the first entry of the details
 * ("indirizzi"), contatti or attributi list. They fall back to "" or null when that list is null
 * or empty. writeToParcel and the Parcel constructor must handle the fields in the same order.
 * distance is transient, so Gson skips it and it is not parcelled.
 */
package it.elsavio.ecommerce.eprice.model.store;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DetailedStoreModel implements Parcelable {

    /**
     * Expected values of tipologia; isLocker() compares against TYPE_LOCKER, ignoring case.
     */
    public static final String TYPE_STORE = "PickPay";
    public static final String TYPE_LOCKER = "Locker";
    /**
     * Rebuilds instances through the protected Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<DetailedStoreModel> CREATOR = new Parcelable.Creator<DetailedStoreModel>() {
        @Override
        public DetailedStoreModel createFromParcel(Parcel source) {
            return new DetailedStoreModel(source);
        }

        @Override
        public DetailedStoreModel[] newArray(int size) {
            return new DetailedStoreModel[size];
        }
    };
    /**
     * The list fields start null and stay null when the JSON omits them, so every helper below
     * checks for null before calling isEmpty().
     */
    @SerializedName("attributi")
    List<Attribute> attributi = null;
    @SerializedName("contatti")
    List<ContactDetails> contatti = null;
    @SerializedName("indirizzi")
    List<Details> details = null;
    @SerializedName("cartina")
    String cartina;
    @SerializedName("codiceMagazzino")
    String codiceMagazzino;
    @SerializedName("codiceEsterno")
    String codiceEsterno;
    @SerializedName("tipologia")
    String tipologia;
    @SerializedName("idPuntoRitiro")
    String idPuntoRitiro;
    @SerializedName("stato")
    String stato;
    @SerializedName("nome")
    String nome;
    @SerializedName("zona")
    String zona;
    @SerializedName("foto")
    String foto;
    /**
     * Its JSON key is capitalized "Schedule", unlike every other key in this class.
     */
    @SerializedName("Schedule")
    List<Schedule> schedule = null;

    public DetailedStoreModel() {

    }

    /**
     * Reads three typed lists, then nine strings, then schedule, which is exactly the order of
     * writeToParcel; moving one read shifts every later field. A list written as null comes back
     * null. distance is not restored and starts null.
     */
    protected DetailedStoreModel(Parcel in) {
        this.attributi = in.createTypedArrayList(Attribute.CREATOR);
        this.contatti = in.createTypedArrayList(ContactDetails.CREATOR);
        this.details = in.createTypedArrayList(Details.CREATOR);
        this.cartina = in.readString();
        this.codiceMagazzino = in.readString();
        this.codiceEsterno = in.readString();
        this.tipologia = in.readString();
        this.idPuntoRitiro = in.readString();
        this.stato = in.readString();
        this.nome = in.readString();
        this.zona = in.readString();
        this.foto = in.readString();
        this.schedule = in.createTypedArrayList(Schedule.CREATOR);
    }

    /**
     * The constant is the receiver, so a null tipologia gives false instead of throwing; "locker"
     * and "LOCKER" both match.
     */
    public boolean isLocker() {
        return TYPE_LOCKER.equalsIgnoreCase(tipologia);
    }

    /**
     * Never assigned in this class; it starts null and holds whatever outside code stores.
     */
    public transient Double distance;

    /**
     * Returns null unless the first details entry has both coordinates. For example, latitudine
     * 45.0 with longitudine missing gives null, not a LatLng.
     */
    public LatLng getLocation() {
        Double lat = getLatitude();
        Double lon = getLongitude();
        if (lat != null && lon != null) {
            return new LatLng(lat, lon);
        }
        return null;
    }

    /**
     * Like getCity, getBuilding, getProvince and getCap, this returns "" when details is null or
     * empty. Otherwise it returns the first entry's value, which Details has already turned from
     * null into "".
     */
    public String getStreet() {
        return getDetails() != null && !getDetails().isEmpty() ? getDetails().get(0).getIndirizzo() : "";
    }

    public String getCity() {
        return getDetails() != null && !getDetails().isEmpty() ? getDetails().get(0).getCitta() : "";
    }

    public String getBuilding() {
        return getDetails() != null && !getDetails().isEmpty() ? getDetails().get(0).getCivico() : "";
    }

    public String getProvince() {
        return getDetails() != null && !getDetails().isEmpty() ? getDetails().get(0).getProvincia() : "";
    }

    public String getCap() {
        return getDetails() != null && !getDetails().isEmpty() ? getDetails().get(0).getCap() : "";
    }

    /**
     * Builds "indirizzo civico, citta" from the first details entry: indirizzo "A", civico "1" and
     * citta "B" give "A 1, B". With no details it returns "". Details getters replace null with
     * "", so a missing civico gives "A , B", not "null".
     */
    public String getShortAddress() {
        StringBuilder address = new StringBuilder("");

        if (getDetails() != null && !getDetails().isEmpty()) {
            Details details = getDetails().get(0);
            address.append(details.getIndirizzo());
            address.append(" ");
            address.append(details.getCivico());
            address.append(", ");
            address.append(details.getCitta());
        }

        return address.toString();
    }

    /**
     * Two-line form of the first details entry: indirizzo "A", civico "1", cap "C", citta "B" and
     * provincia "P" give "A 1\nC B (P)". With no details it returns "".
     */
    public String getFullAddress() {
        StringBuilder address = new StringBuilder("");

        if (getDetails() != null && !getDetails().isEmpty()) {
            Details details = getDetails().get(0);
            address.append(details.getIndirizzo());
            address.append(" ");
            address.append(details.getCivico());
            address.append("\n");
            address.append(details.getCap());
            address.append(" ");
            address.append(details.getCitta());
            address.append(" ");
            address.append("(");
            address.append(details.getProvincia());
            address.append(")");
        }

        return address.toString();
    }

    /**
     * Returns the first contact's telephone, or "" when contatti is null or empty.
     */
    public String getPhone() {
        return getContatti() != null && !getContatti().isEmpty() ? getContatti().get(0).getTelefono() : "";
    }

    /**
     * Each schedule entry adds "day1 - day2: morning evening ", and the " - day2" part appears
     * only when day2 is not empty. The final trim drops the last trailing space. For example,
     * entries (L, V, m, e) and (S, empty, m, e) give "L - V: m e S: m e". A null or empty schedule
     * gives "".
     */
    public String getFullSchedule() {
        if (getSchedule() != null && !getSchedule().isEmpty()) {
            StringBuilder fullSchedule = new StringBuilder("");

            for (Schedule schedule : getSchedule()) {
                fullSchedule.append(schedule.getDay1Short());
                if (!TextUtils.isEmpty(schedule.getDay2Short())) {
                    fullSchedule.append(" - ");
                    fullSchedule.append(schedule.getDay2Short());
                }
                fullSchedule.append(": ");
                fullSchedule.append(schedule.getMorningHours());
                fullSchedule.append(" ");
                fullSchedule.append(schedule.getEveningHours());
                fullSchedule.append(" ");
            }

            return fullSchedule.toString().trim();
        }

        return "";
    }

    /**
     * Returns the valore of the first attribute whose chiave equals "ComunicazioniCliente",
     * ignoring case; the break stops at that match. It gives "" when nothing matches or the list
     * is null or empty, but a match whose valore is null returns null.
     */
    public String getMessage() {
        String message = "";
        if (getAttributi() != null && !getAttributi().isEmpty()) {
            for (Attribute attribute : getAttributi()) {
                if ("ComunicazioniCliente".equalsIgnoreCase(attribute.getChiave())) {
                    message = attribute.getValore();
                    break;
                }
            }
        }
        return message;
    }

    /**
     * Unlike the address getters, this and getLongitude() return null when details is missing.
     * They also pass a null coordinate from the first entry straight through.
     */
    public Double getLatitude() {
        return details!=null && !details.isEmpty() ? details.get(0).getLatitudine() : null;
    }

    public Double getLongitude() {
        return details!=null && !details.isEmpty() ? details.get(0).getLongitudine() : null;
    }

    public List<Attribute> getAttributi() {
        return attributi;
    }

    public void setAttributi(List<Attribute> attributi) {
        this.attributi = attributi;
    }

    public List<ContactDetails> getContatti() {
        return contatti;
    }

    public void setContatti(List<ContactDetails> contatti) {
        this.contatti = contatti;
    }

    public List<Details> getDetails() {
        return details;
    }

    public void setDetails(List<Details> details) {
        this.details = details;
    }

    public String getCartina() {
        return cartina;
    }

    public void setCartina(String cartina) {
        this.cartina = cartina;
    }

    public String getCodiceMagazzino() {
        return codiceMagazzino;
    }

    public void setCodiceMagazzino(String codiceMagazzino) {
        this.codiceMagazzino = codiceMagazzino;
    }

    public String getCodiceEsterno() {
        return codiceEsterno;
    }

    public void setCodiceEsterno(String codiceEsterno) {
        this.codiceEsterno = codiceEsterno;
    }

    public String getTipologia() {
        return tipologia;
    }

    public void setTipologia(String tipologia) {
        this.tipologia = tipologia;
    }

    public String getIdPuntoRitiro() {
        return idPuntoRitiro;
    }

    public void setIdPuntoRitiro(String idPuntoRitiro) {
        this.idPuntoRitiro = idPuntoRitiro;
    }

    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getZona() {
        return zona;
    }

    public void setZona(String zona) {
        this.zona = zona;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public List<Schedule> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<Schedule> schedule) {
        this.schedule = schedule;
    }

    /**
     * Returns 0 because no special contents are flagged for this parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeTypedList writes each element through its own writeToParcel, and a null list is written
     * so that createTypedArrayList reads it back as null. The write order here is the contract the
     * Parcel constructor follows.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.attributi);
        dest.writeTypedList(this.contatti);
        dest.writeTypedList(this.details);
        dest.writeString(this.cartina);
        dest.writeString(this.codiceMagazzino);
        dest.writeString(this.codiceEsterno);
        dest.writeString(this.tipologia);
        dest.writeString(this.idPuntoRitiro);
        dest.writeString(this.stato);
        dest.writeString(this.nome);
        dest.writeString(this.zona);
        dest.writeString(this.foto);
        dest.writeTypedList(this.schedule);
    }

}
