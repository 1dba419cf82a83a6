/*
 * Gson-mapped login request body: each field is written under the JSON key in its annotation, so
 * email goes out as "userMail". The two provider flags are nullable Booleans. The primitive
 * isFacebook() and isGoogle() accessors read null as false, and isNormalLogin() combines them.
 * getFacebook() and getGoogle() return the raw nullable values.
 */
package it.elsavio.ecommerce.eprice.model.login;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    @SerializedName("userMail")
    String email;
    @SerializedName("password")
    String password;
    @SerializedName("cryptId")
    String cryptId;
    @SerializedName("idSito")
    Long idSito;
    @SerializedName("isFacebook")
    Boolean isFacebook;
    @SerializedName("isGoogle")
    Boolean isGoogle;

    /**
     * Leaves every field null until setters or Gson fill it.
     */
    public LoginRequest() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCryptId() {
        return cryptId;
    }

    public void setCryptId(String cryptId) {
        this.cryptId = cryptId;
    }

    public Long getIdSito() {
        return idSito;
    }

    public void setIdSito(Long idSito) {
        this.idSito = idSito;
    }

    public Boolean getFacebook() {
        return isFacebook;
    }

    /**
     * Null-safe unboxing: a missing flag counts as false, so this never throws on unboxing.
     * isGoogle() follows the same rule.
     */
    public boolean isFacebook(){
        return isFacebook!=null ? isFacebook : false;
    }

    public boolean isGoogle(){
        return isGoogle!=null ? isGoogle : false;
    }

    /**
     * True when neither flag is true, which includes the case where both are null.
     */
    public boolean isNormalLogin(){
        return !isFacebook() && !isGoogle();
    }


    public void setFacebook(Boolean facebook) {
        isFacebook = facebook;
    }

    public Boolean getGoogle() {
        return isGoogle;
    }

    public void setGoogle(Boolean google) {
        isGoogle = google;
    }


    /**
     * Stores each argument as given; null flags stay null and read as false through isFacebook()
     * and isGoogle().
     */
    public LoginRequest(String email, String password, String cryptId, Long idSito, Boolean isFacebook, Boolean isGoogle) {
        this.email = email;
        this.password = password;
        this.cryptId = cryptId;
        this.idSito = idSito;
        this.isFacebook = isFacebook;
        this.isGoogle = isGoogle;
    }

}
