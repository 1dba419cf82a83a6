/*
 * Gson target for a login reply: each field is filled only from the JSON key named in its
 * annotation, and the class has no setters. Only message and userKey have getters, so the other
 * fields can be read only through package access.
 */
package it.elsavio.ecommerce.eprice.model.login;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("cognome")
    String cognome;
    @SerializedName("cognomeRegLight")
    String cognomeRegLight;
    @SerializedName("enabled")
    Boolean enabled;
    @SerializedName("expires")
    String expires;
    @SerializedName("idNewsLetter")
    String idNewsLetter;
    @SerializedName("idRicarico")
    Long idRicarico;
    @SerializedName("idSito")
    Long idSito;
    @SerializedName("idbv")
    String idbv;
    @SerializedName("message")
    String message;
    @SerializedName("nome")
    String nome;
    @SerializedName("nomeRegLight")
    String nomeRegLight;
    @SerializedName("sblocco")
    String sblocco;
    @SerializedName("sesso")
    String sesso;
    @SerializedName("userId")
    String userId;
    @SerializedName("userKey")
    String userKey;
    @SerializedName("verified")
    Boolean verified;

    public String getMessage() {
        return message;
    }

    public String getUserKey() {
        return userKey;
    }
}
