/*
 * Holds a list of named results and decides from it whether an email exists. emailExists scans
 * Risultati for an entry named emailcheck or checkemail and reads the Exist flag nested under
 * _valore and then myObject.
 */
package it.elsavio.ecommerce.eprice.model.emailavailability;

import java.util.List;

public class CheckEmailAvailabilityResponse {


    List<Risultato> Risultati;

    public List<Risultato> getRisultati() {
		return Risultati;
	}

	public void setRisultati(List<Risultato> risultati) {
		Risultati = risultati;
	}

    /**
     * Returns on the first matching entry only. For [{_nome:"x"}, {_nome:"CheckEmail",
     * Exist:true}], the first entry is skipped and true is returned. A null Exist gives false. A
     * null list, or a list with no matching name, throws, so callers must handle the exception.
     */
    public boolean emailExists() throws Exception {

        if( getRisultati() != null ) {

            for (int i = 0; i < getRisultati().size(); i++) {

                // Null entries are skipped, and names are matched case-insensitively against both
                // spellings.
                if ((getRisultati().get(i) == null) || !("emailcheck".equalsIgnoreCase(getRisultati().get(i).get_nome())||"checkemail".equalsIgnoreCase(getRisultati().get(i).get_nome()))) {
                    continue;
                }

                return getRisultati().get(i).get_valore().getMyObject().getExist() != null ?
                        getRisultati().get(i).get_valore().getMyObject().getExist().booleanValue() : false;
            }
        }
    		throw new Exception();
    	}
    
    public static class Risultato {
        String _nome;
        RisultatoValore _valore;

      public String get_nome() {
          return _nome;
      }

      public void set_nome(String nome) {
          _nome = nome;
      }

      public RisultatoValore get_valore() {
          return _valore;
      }

      public void set_valore(RisultatoValore valore) {
          _valore = valore;
      }
  }
    
    public static class RisultatoValore{
    	RisultatoValoreObject myObject;

		public RisultatoValoreObject getMyObject() {
			return myObject;
		}

		public void setMyObject(RisultatoValoreObject MyObject) {
			this.myObject = MyObject;
		}    

    }
    
    public static class RisultatoValoreObject{
    	String __type;
    	Boolean Exist;
		public String get__type() {
			return __type;
		}
		public void set__type(String __type) {
			this.__type = __type;
		}
		public Boolean getExist() {
			return Exist;
		}
		public void setExist(Boolean exist) {
			Exist = exist;
		}
    	
    	
    }
    
    
    public static class State {
        Integer dateStateValue;

    }


}
