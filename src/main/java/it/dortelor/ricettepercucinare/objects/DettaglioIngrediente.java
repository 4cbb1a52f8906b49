/*
 * Six String fields with plain getters and setters and no checks. The ingredient list screen shows
 * ingrediente as the name, and quantita with unita_misura as the amount.
 */
package it.dortelor.ricettepercucinare.objects;

public class DettaglioIngrediente 
{
	/**
	 * Kept as text. The ingredient list parses it with Integer.valueOf and shows it only when it
	 * is above zero.
	 */
	private String quantita;
	private String unita_misura;
	private String ingrediente;
	private String trattamento;
	private String testo_libero;
	private String foto;
	
	public String getQuantita() {
		return quantita;
	}
	public void setQuantita(String quantita) {
		this.quantita = quantita;
	}
	public String getUnita_misura() {
		return unita_misura;
	}
	public void setUnita_misura(String unita_misura) {
		this.unita_misura = unita_misura;
	}
	public String getIngrediente() {
		return ingrediente;
	}
	public void setIngrediente(String ingrediente) {
		this.ingrediente = ingrediente;
	}
	public String getTrattamento() {
		return trattamento;
	}
	public void setTrattamento(String trattamento) {
		this.trattamento = trattamento;
	}
	public String getTesto_libero() {
		return testo_libero;
	}
	public void setTesto_libero(String testo_libero) {
		this.testo_libero = testo_libero;
	}
	public String getFoto() {
		return foto;
	}
	public void setFoto(String foto) {
		this.foto = foto;
	}
}
