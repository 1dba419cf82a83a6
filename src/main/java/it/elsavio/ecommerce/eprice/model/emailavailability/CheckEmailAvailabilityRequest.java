/*
 * Carries the email to check and an idSito value as a plain mutable request body with a getter and
 * setter for each.
 */
package it.elsavio.ecommerce.eprice.model.emailavailability;

public class CheckEmailAvailabilityRequest {

	String email;
	Integer idSito;
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Integer getIdSito() {
		return idSito;
	}
	public void setIdSito(Integer idSito) {
		this.idSito = idSito;
	}
	
}
