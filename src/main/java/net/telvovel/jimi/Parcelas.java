/*
 * Plain mutable holder for one installment option. The count is an int, and the amounts,
 * percentages, day counts and markers are strings. Each value is read and written through a getter
 * and setter pair, with no validation, parsing or conversion.
 */
package net.telvovel.jimi;

public class Parcelas {
	
	/**
	 * Defaults to zero, so an instance that is never set reports no installments.
	 */
	private int qtdParcelas=0;
	/**
	 * The numeric values are kept as text and start as "0", so callers must parse them. Nothing
	 * here checks that they hold numbers.
	 */
	private String valorParcela="0";
	private String percentualAdm="0";
	private String percentualAdq="0";
	private String valorCustoAdq="0";
	private String valorCustoAdm="0";
	private String valorMin="0";
	private String qtdDiaRepasseAdm="0";
	private String qtdDiaRepasseAdq="0";
	private String valorCusto="0";
	private String valorRepasseAdm="0";
	private String valorRepasseAdq="0";
	/**
	 * situ and parcela start empty rather than "0", unlike the numeric fields above.
	 */
	private String situ = "";
	private String parcela = "";

	public int getQtdParcelas() {
		return qtdParcelas;
	}
	public void setQtdParcelas(int qtdParcelas) {
		this.qtdParcelas = qtdParcelas;
	}
	public String getValorParcela() {
		return valorParcela;
	}
	/**
	 * Stored exactly as given. A null replaces the "0" default and is later returned as null.
	 */
	public void setValorParcela(String valorParcela) {
		this.valorParcela = valorParcela;
	}
	public String getPercentualAdm() {
		return percentualAdm;
	}
	public void setPercentualAdm(String percentualAdm) {
		this.percentualAdm = percentualAdm;
	}
	public String getPercentualAdq() {
		return percentualAdq;
	}
	public void setPercentualAdq(String percentualAdq) {
		this.percentualAdq = percentualAdq;
	}
	public String getValorCustoAdq() {
		return valorCustoAdq;
	}
	public void setValorCustoAdq(String valorCustoAdq) {
		this.valorCustoAdq = valorCustoAdq;
	}
	public String getValorCustoAdm() {
		return valorCustoAdm;
	}
	public void setValorCustoAdm(String valorCustoAdm) {
		this.valorCustoAdm = valorCustoAdm;
	}
	public String getValorMin() {
		return valorMin;
	}
	public void setValorMin(String valorMin) {
		this.valorMin = valorMin;
	}
	public String getQtdDiaRepasseAdm() {
		return qtdDiaRepasseAdm;
	}
	public void setQtdDiaRepasseAdm(String qtdDiaRepasseAdm) {
		this.qtdDiaRepasseAdm = qtdDiaRepasseAdm;
	}
	public String getQtdDiaRepasseAdq() {
		return qtdDiaRepasseAdq;
	}
	public void setQtdDiaRepasseAdq(String qtdDiaRepasseAdq) {
		this.qtdDiaRepasseAdq = qtdDiaRepasseAdq;
	}
	public String getValorCusto() {
		return valorCusto;
	}
	public void setValorCusto(String valorCusto) {
		this.valorCusto = valorCusto;
	}
	public String getValorRepasseAdm() {
		return valorRepasseAdm;
	}
	public void setValorRepasseAdm(String valorRepasseAdm) {
		this.valorRepasseAdm = valorRepasseAdm;
	}
	public String getValorRepasseAdq() {
		return valorRepasseAdq;
	}
	public void setValorRepasseAdq(String valorRepasseAdq) {
		this.valorRepasseAdq = valorRepasseAdq;
	}
	/**
	 * parcela is a separate string from qtdParcelas, and nothing in this class keeps the two
	 * consistent.
	 */
	public String getParcela() {
		return parcela;
	}
	public void setParcela(String parcela) {
		this.parcela = parcela;
	}
	public String getSitu() {
		return situ;
	}
	/**
	 * Any string is accepted, and an empty string is the initial state.
	 */
	public void setSitu(String situ) {
		this.situ = situ;
	}
	
}
